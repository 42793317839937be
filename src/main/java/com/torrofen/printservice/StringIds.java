package com.torrofen.printservice;

/**
 * The string ids that the drivers read under this name; the same ids as ResourceIds.
 */
public final class StringIds {

	/**
	 * Each field takes its value from ResourceIds, so both classes always give the same id.
	 */
	public static final int error_oom = ResourceIds.error_oom;
	public static final int paper_3x3 = ResourceIds.paper_3x3;
	public static final int paper_3x4 = ResourceIds.paper_3x4;
	public static final int paper_3x6 = ResourceIds.paper_3x6;
	public static final int parameter_paper = ResourceIds.parameter_paper;
	public static final int parameter_printoutmode = ResourceIds.parameter_printoutmode;
	public static final int printoutmode_normal = ResourceIds.printoutmode_normal;

}
