package com.torrofen.printservice;

/**
 * The string ids that the drivers read under this name; the same ids as ResourceIds.
 */
public final class StringResources {

	/**
	 * Only the ids listed here can be read under this name.
	 */
	public static final int error_oom = ResourceIds.error_oom;
	public static final int paper_4x6 = ResourceIds.paper_4x6;
	public static final int parameter_paper = ResourceIds.parameter_paper;
	public static final int parameter_printoutmode = ResourceIds.parameter_printoutmode;
	public static final int printoutmode_normal = ResourceIds.printoutmode_normal;

}
