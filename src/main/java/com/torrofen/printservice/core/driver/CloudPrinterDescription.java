package com.torrofen.printservice.core.driver;

import java.util.ArrayList;

/**
 * The cloud print service's answer about one printer, as CloudPrintDriver reads it with
 * JsonUtils: the printer list of the "printer" request, each printer with its capabilities in the
 * cloud device description form (printer.media_size / color / duplex, each with its options).
 * Field names are the JSON keys.
 */
public class CloudPrinterDescription {

	/**
	 * Every value is held as a string, including success, the micron sizes and is_default.
	 */
	public static class GPrinterList {
		public String success;
		public ArrayList<GPrinter> printers;
	}

	public static class GPrinter {
		public String id;
		public String name;
		public String description;
		public String displayName;
		public String capsFormat;
		public Capabilities capabilities;
	}

	public static class Capabilities {
		public String version;
		public PrinterCapabilities printer;
	}

	public static class PrinterCapabilities {
		/**
		 * These lower-case names are JSON keys, so renaming a field stops it from being read.
		 */
		public MediaSize media_size;
		public Color color;
		public Duplex duplex;
	}

	public static class MediaSize {
		public ArrayList<MediaSizeOption> option;
	}

	public static class Color {
		public ArrayList<ColorOption> option;
	}

	public static class Duplex {
		public ArrayList<DuplexOption> option;
	}

	public static class MediaSizeOption {
		public String name;
		public String width_microns;
		public String height_microns;
		public String vendor_id;
		public String custom_display_name;
		public String is_default;
	}

	public static class ColorOption {
		public String type;
		public String vendor_id;
		public String custom_display_name;
		public String is_default;
	}

	public static class DuplexOption {
		public String type;
		public String is_default;
	}

}
