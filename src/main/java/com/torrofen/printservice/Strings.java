package com.torrofen.printservice;

/**
 * The string ids that the drivers read under this name; the same ids as ResourceIds.
 */
public final class Strings {

	/**
	 * Only these ids can be read under this name; another id needs its own field here, copied from
	 * ResourceIds.
	 */
	public static final int error_oom = ResourceIds.error_oom;
	public static final int paper_2x3 = ResourceIds.paper_2x3;
	public static final int paper_3inch = ResourceIds.paper_3inch;
	public static final int paper_3inch_x_11 = ResourceIds.paper_3inch_x_11;
	public static final int paper_3inch_x_24 = ResourceIds.paper_3inch_x_24;
	public static final int paper_3x12 = ResourceIds.paper_3x12;
	public static final int paper_3x4 = ResourceIds.paper_3x4;
	public static final int paper_4x6 = ResourceIds.paper_4x6;
	public static final int paper_58x60mm = ResourceIds.paper_58x60mm;
	public static final int paper_roll_custom = ResourceIds.paper_roll_custom;
	public static final int parameter_paper = ResourceIds.parameter_paper;
	public static final int parameter_printoutmode = ResourceIds.parameter_printoutmode;
	public static final int printoutmode_normal = ResourceIds.printoutmode_normal;

}
