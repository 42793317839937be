/*
 * Describes one option of a scanner device and moves its value between Java and the native layer
 * through SaneNative. initOption stores the option's index and asks SaneNative.optionDescription
 * to fill the object. setOptionDescriptor and setConstraint take the descriptor and its allowed
 * values, and setConstraint needs setOptionDescriptor first, since that call creates the
 * constraint list. readValue fetches the current value into the data list as SaneOptionValue
 * objects, SetValue changes only that local list, and commitValue and setAuto are the calls that
 * reach the device. getAllOptions reads option 0's value as the option count and builds every
 * other option from it.
 */
package com.torrofen.printservice.scan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SaneOption {

	protected static boolean libLoaded = false;

	/**
	 * Action codes passed to SaneNative.controlOption: read the value, write it, or let the device
	 * choose it.
	 */
	private static class SaneAction {
		public static final int GET_VALUE = 0;
		public static final int SET_VALUE = 1;
		public static final int SET_AUTO = 2;
	}

	public static class ConstraintType {
		public static final int NONE = 0;
		public static final int RANGE = 1;
		public static final int WORD_LIST = 2;
		public static final int STRING_LIST = 3;
	}

	/**
	 * Positions of max, min and step in the constraints list of a RANGE option; setConstraint
	 * appends in call order, so range entries must arrive as max, min, step.
	 */
	public static class ConstrtRangeIndex {
		public static final int MAX = 0;
		public static final int MIN = 1;
		public static final int QUANT= 2;
	}

	/**
	 * Bit flags combined in cap; the is... methods each test a single bit, so cap 33 means
	 * settable but inactive.
	 */
	public static class Capability {
		public static final int SOFT_SELECT = 1;
		public static final int HARD_SELECT = 2;
		public static final int SOFT_DETECT = 4;
		public static final int EMULATED = 8;
		public static final int AUTOMATIC = 16;
		public static final int INACTIVE = 32;
		public static final int ADVANCED = 64;
	}

	public static class Unit {
		public static final int NONE = 0;
		public static final int PIXEL = 1;
		public static final int BIT = 2;
		public static final int MM = 3;
		public static final int DPI = 4;
		public static final int PERCENT = 5;
		public static final int MICROSECOND = 6;
	}

	/**
	 * Device-side option index, set by initOption and used by the controlOption calls in
	 * readValue, commitValue and setAuto.
	 */
	private int nOption;
	private String id;
	private String title;
	private String desc;
	/**
	 * Value type code: 0 boolean word, 1 integer, 2 fixed point, 3 zero-terminated string, as
	 * SaneOptionValue encodes them; readValue reads no value for 4 or 5.
	 */
	private byte type;
	private byte unit;
	/**
	 * Byte length of the value on the device; SetValue resets it to the chosen list entry's
	 * length.
	 */
	private int size;
	private int cap;
	protected byte constraint_type;
	/**
	 * Stays null when the descriptor reports no constraints, so setConstraint, getConstraintCount
	 * and the min/max getters need a nonzero constraint_count.
	 */
	List<IScannerOptionValue> constraints;

	/**
	 * Current value: one entry for types 0 and 3, one per 4-byte word for types 1 and 2.
	 */
	List<IScannerOptionValue> data = new ArrayList<IScannerOptionValue>();

	/**
	 * When the option name has an entry in SaneNative.localStrings, the title is replaced by that
	 * Android string resource; otherwise Title is kept. A null name leaves id empty and skips the
	 * lookup.
	 */
	public void setOptionDescriptor( String Name, String Title, String Desc,
			byte Type, byte Unit, int Size, int Cap, byte Constraint_type,
			int constraint_count )
	{
		String localTitle = Title;
		if( Name != null )
		{
			id = new String(Name);
			Integer str_id = SaneNative.localStrings.get(id);
			if(str_id != null)
			{
				localTitle = SaneNative.getAppContext().getResources().getString(str_id);
			}
		}
		else
			id = "";
		title = new String(localTitle);
		desc = new String(Desc);
		type = Type;
		unit = Unit;
		size = Size;
		cap = Cap;
		constraint_type = Constraint_type;
		if( constraint_count != 0 )
			constraints = new ArrayList<IScannerOptionValue>();
	}

	/**
	 * Copies the leading bytes of data into a new array: size + 1 for strings, to include the
	 * terminating zero, and 4 for types 0 to 2, so data must be at least that long. Other types
	 * add an empty value. The index argument is not used; entries are appended in call order.
	 */
	public void setConstraint( int index, byte[] data )
	{
		int bufSize = 0;
		if( type == 3 )
			bufSize = size + 1;
		else
			if( type == 1 || type == 2
					|| type == 0 )
				bufSize = 4;
		byte[] buf = new byte[bufSize];
		for( int i=0; i<bufSize; i++ )
			buf[i] = data[i];
		constraints.add(new SaneOptionValue(type,buf));
	}

	/**
	 * Records n before the native call so later reads and writes address the same option; the
	 * return value is SaneNative.optionDescription's result.
	 */
	public static int initOption( int nDevice, int n, SaneOption opt )
	{
		opt.nOption = n;
		return SaneNative.optionDescription( nDevice, n, opt );
	}

	public int getValuesCount()
	{
		return data.size();
	}

	public boolean hasValue()
	{
		return ( type == 0 ) || ( type == 2 )
				|| ( type == 1 )
				|| ( type == 3 );
	}

	/**
	 * Returns null for option types without a value and throws SaneException when index is past
	 * the values read so far.
	 */
	public IScannerOptionValue getValue( int index ) throws SaneNative.SaneException {
		SaneOptionValue value = null;
		if( hasValue() )
		{
			if( index < data.size())
				value = (SaneOptionValue) data.get( index );
			else
				throw new SaneNative.SaneException();
		}
		return value;
	}

	/**
	 * Same as getValue(0): null for types without a value, SaneException when nothing has been
	 * read yet.
	 */
	public IScannerOptionValue getValue() throws SaneNative.SaneException {
		IScannerOptionValue value = null;
		if( hasValue() )
		{
			if( data.size() > 0 )
				value = ( IScannerOptionValue ) data.get( 0 );
			else throw new SaneNative.SaneException();
		}
		return value;
	}

	/**
	 * Option 0 is read first and its value parsed as the total option count, including option 0
	 * itself; a count of 5 yields options 1 to 4. Returns null when option 0 cannot be read or its
	 * value is not an integer. Values of the other options are not read here.
	 */
	public static ArrayList<SaneOption> getAllOptions(int nDevice)
	{
		ArrayList<SaneOption> opts = null;
		SaneOption firstOpt = new SaneOption();
		initOption(nDevice, 0, firstOpt);
		if (firstOpt != null && firstOpt.readValue(nDevice) == 0) {
			int optsCount = 0;
			try {
				optsCount = Integer.parseInt(firstOpt.getValue().getId());
			} catch (Exception e) {
				return opts;
			}
			opts = new ArrayList<SaneOption>(optsCount - 1);
			for (int i = 0; i < optsCount - 1; i++) {
				SaneOption newOpt = new SaneOption();
				initOption(nDevice, i + 1, newOpt);
				opts.add(newOpt);
			}
		}
		return opts;
	}

	/**
	 * Returns 0 on success, 1 without any native call for types other than 0 to 3, or the native
	 * error code; on failure data keeps its earlier contents.
	 */
	public int readValue( int nDevice )
	{
		int ret = 1;
		if( type != 5 &&
				type != 4 )
		{
			byte[] buf = null;
			switch( type )
			{
				case 0:
					// Type 0 is sized by SaneNative.wordSize() rather than by size.
					buf = new byte[SaneNative.wordSize()];
					break;
				case 1:
				case 2:
				case 3:
					buf = new byte[size];
					for( int i=0; i<size; i++)
						buf[i] = 0;
					break;
				default:
					return ret;
			}
			ret = SaneNative.controlOption( nDevice, nOption,
					SaneAction.GET_VALUE, buf );
			if( ret == 0 )
				switch( type )
				{
					case 0:
					case 3:
						// Earlier reads are dropped so the newest read is the only value, and
						// getValue() returns index 0.
						data.clear();
						data.add( 0, new SaneOptionValue( type, buf ) );
						break;
					case 1:
					case 2:
						// Each word gets its own tmp array, and earlier reads are dropped. For
						// example, size 8 adds two values holding bytes 0 to 3 and 4 to 7.
						data.clear();
						for( int i = 0; i < size/4; i++ )
						{
							byte[] tmp = new byte[4];
							for( int j = 0; j < 4; j++ )
								tmp[j] = buf[i*4+j];
							data.add( i,  new SaneOptionValue( type, tmp ) );
						}
						break;
				}
		}
		return ret;
	}

	/**
	 * Concatenates the bytes of every entry in data into one buffer of size bytes and writes it
	 * with SET_VALUE. Returns 1 without writing when the option is not settable, and throws
	 * SaneException when there is no value to send. Entries totalling more than size bytes make
	 * ByteBuffer.put throw; fewer leave trailing zeros.
	 */
	public int commitValue( int nDevice )  throws SaneNative.SaneException {
		int ret = 1;
		if( isSettable() )
		{
			if( ! hasValue() || ( data.size() == 0 ) )
				throw new SaneNative.SaneException();

			ByteBuffer buf = ByteBuffer.allocate( size );
			for( IScannerOptionValue op : data )
			{
				byte[] b = op.getBytes();
				buf.put( b );
			}
			ret = SaneNative.controlOption( nDevice, nOption,
					SaneAction.SET_VALUE, buf.array() );
		}
		return ret;
	}

	/**
	 * Unlike getValue(), checks neither type nor count, so an empty data list throws
	 * IndexOutOfBoundsException.
	 */
	public IScannerOptionValue getScannerOptionValue() {
		return data.get(0);
	}

	/**
	 * Checks a value given as text against the constraint. Lists compare it with each entry's
	 * display name, so a localized name matches while the raw id may not. Ranges apply only to
	 * types 1 and 2, and any other case returns false. Text that does not parse throws
	 * NumberFormatException.
	 */
	boolean isValueInRange(String value) {
		switch (constraint_type) {
		case ConstraintType.NONE:
			return true;

		case ConstraintType.STRING_LIST:
		case ConstraintType.WORD_LIST:
			for (IScannerOptionValue val : constraints) {
				if (val.getName().equals(value)) {
					return true;
				}
			}
			break;

		case ConstraintType.RANGE:
			// Example: min 50, max 600, quant 25 accepts 75, since (75 - 50) % 25 is 0, and
			// rejects 80.
			if (type == 1) {
				int intv = Integer.valueOf(value);
				int max = Integer.valueOf(constraints.get(ConstrtRangeIndex.MAX).getName());
				int min = Integer.valueOf(constraints.get(ConstrtRangeIndex.MIN).getName());
				int quant = Integer.valueOf(constraints.get(ConstrtRangeIndex.QUANT).getName());
				if (intv >= min && intv <= max) {
					// A value passes only when it lies on a step counted from min; a quant of 0
					// means no step.
					if (quant == 0 || (intv-min)%quant == 0) {
						return true;
					}
				}
			} else if (type == 2) {
				// Fixed-point values are scaled by 65536 and truncated so the step test uses whole
				// numbers: with min 0.5 and quant 0.25, 1.0 gives (65536 - 32768) % 16384 = 0 and
				// passes.
				long longv = (long)(Float.valueOf(value) * 65536);
				long max = (long)(Float.valueOf(constraints.get(ConstrtRangeIndex.MAX).getName()) * 65536);
				long min = (long)(Float.valueOf(constraints.get(ConstrtRangeIndex.MIN).getName()) * 65536);
				long quant = (long)(Float.valueOf(constraints.get(ConstrtRangeIndex.QUANT).getName()) * 65536);
				if (longv >= min && longv <= max) {
					if (quant == 0 || (longv-min)%quant == 0) {
						return true;
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Changes only the local value; commitValue must follow to reach the device. For list
	 * constraints the entry whose id equals valueId replaces value 0 and size becomes its byte
	 * length, which keeps commitValue's buffer exact; no match returns false and leaves data
	 * unchanged. For NONE and RANGE the text is encoded as a new value with no range test. Throws
	 * SaneException when the option is not settable.
	 */
	public boolean SetValue(String valueId) throws UnsupportedEncodingException, SaneNative.SaneException {
		boolean ret = false;
		if (isSettable()) {
			switch (constraint_type) {
			case ConstraintType.STRING_LIST:
			case ConstraintType.WORD_LIST:
				for (IScannerOptionValue value : constraints) {
					if (valueId.equals(value.getId())) {
						data.set(0, value);
						size = data.get(0).getBytes().length;
						ret = true;
						break;
					}
				}
				break;

			case ConstraintType.NONE:
			case ConstraintType.RANGE:
				data.set( 0, new SaneOptionValue( type, valueId ) );
				ret = true;
				break;
			}
		} else {
			throw new SaneNative.SaneException();
		}
		return ret;
	}

	/**
	 * Asks the device to pick the value itself; no buffer is sent and data is not updated, so
	 * readValue is needed to see the result.
	 */
	public int setAuto( int nDevice )
	{
		return SaneNative.controlOption( nDevice, nOption,
				SaneAction.SET_AUTO, null );
	}

	/**
	 * Option names in the form getID() returns, following the SANE standard option names.
	 */
	public static class WellKnown{
		public static final String SCAN_RESOLUTION = "resolution";
		public static final String SCAN_X_RESOLUTION = "x-resolution";
		public static final String SCAN_Y_RESOLUTION = "y-resolution";
		public static final String SCAN_BR_X = "br-x";
		public static final String SCAN_BR_Y = "br-y";
		public static final String SCAN_TL_X = "tl-x";
		public static final String SCAN_TL_Y = "tl-y";
		public static final String SCAN_MODE = "mode";
		public static final String PREVIEW = "preview";
		public static final String HALFTONE = "halftoning";
		public static final String HALFTONE_PATTERN = "halftone-pattern";
		public static final String HALFTONE_DIMENSION = "halftone-size";
		public static final String CUSTOM_GAMMA = "custom-gamma";
		public static final String ANALOG_GAMMA = "analog-gamma";
		public static final String ANALOG_GAMMA_R = "analog-gamma-r";
		public static final String ANALOG_GAMMA_G = "analog-gamma-g";
		public static final String ANALOG_GAMMA_B = "analog-gamma-b";
		public static final String ANALOG_GAMMA_BIND = "analog-gamma-bind";
		public static final String SCAN_SPEED = "speed";
		public static final String BACKTRACK = "backtrack";
		public static final String LAMP_OFF_AT_EXIT = "lamp-off-at-exit";
		public static final String BRIGHTNESS = "brightness";
		public static final String CONTRAST = "contrast";
		public static final String GAMMA_VECTOR = "gamma-table";
		public static final String GAMMA_VECTOR_R = "red-gamma-table";
		public static final String GAMMA_VECTOR_G = "green-gamma-table";
		public static final String GAMMA_VECTOR_B = "blue-gamma-table";
		public static final String BLACK_LEVEL = "black-level";
		public static final String WHITE_LEVEL = "white-level";
		public static final String WHITE_LEVEL_R = "white-level-r";
		public static final String WHITE_LEVEL_G = "white-level-g";
		public static final String WHITE_LEVEL_B = "white-level-b";
		public static final String SHADOW = "shadow";
		public static final String SHADOW_R = "shadow-r";
		public static final String SHADOW_G = "shadow-g";
		public static final String SHADOW_B = "shadow-b";
		public static final String HIGHLIGHT = "highlight";
		public static final String HIGHLIGHT_R = "highlight-r";
		public static final String HIGHLIGHT_G = "highlight-g";
		public static final String HIGHLIGHT_B = "highlight-b";
		public static final String RESOLUTION_BIND = "resolution-bind";
		public static final String SELECT_EXPOSURE_TIME = "select-exposure-time";
		public static final String SELECT_LAMP_DENSITY = "select-lamp-density";
		public static final String BIT_DEPTH = "depth";
		public static final String DOR = "double-res";
		public static final String WARMUP = "warmup";
		public static final String FILE = "filename";
		public static final String RGB_BIND = "rgb-bind";
		public static final String QUALITY_CAL = "quality-cal";
		public static final String HUE = "hue";
		public static final String SATURATION = "saturation";
		public static final String PAGE_WIDTH = "page-width";
		public static final String PAGE_HEIGHT = "page-height";
		public static final String GRAY_PREVIEW = "preview-in-gray";
		public static final String NEGATIVE = "negative";
		public static final String THRESHOLD = "threshold";
		public static final String SCAN_EXPOS_TIME = "scan-exposure-time";
		public static final String SCAN_EXPOS_TIME_R = "scan-exposure-time-r";
		public static final String SCAN_EXPOS_TIME_G = "scan-exposure-time-g";
		public static final String SCAN_EXPOS_TIME_B = "scan-exposure-time-b";
		public static final String CAL_EXPOS_TIME =	"cal-exposure-time";
		public static final String CAL_EXPOS_TIME_R = "cal-exposure-time-r";
		public static final String CAL_EXPOS_TIME_G = "cal-exposure-time-g";
		public static final String CAL_EXPOS_TIME_B = "cal-exposure-time-b";
		public static final String SCAN_LAMP_DEN = "scan-lamp-density";
		public static final String CAL_LAMP_DEN = "cal-lamp-density";
		public static final String SCAN_SOURCE = "source";
		public static final String GRAIN_SIZE = "grain";
	}

	/**
	 * Mode strings a SCAN_MODE option may offer.
	 */
	public static class TypicalValues{
		public static final String SCAN_MODE_LINEART = "Lineart";
		public static final String SCAN_MODE_GRAY = "Gray";
		public static final String SCAN_MODE_HALFTONE = "Halftone";
		public static final String SCAN_MODE_COLOR = "Color";
		public static final String SCAN_MODE_COLOR_LINEART = "Color Lineart";
		public static final String SCAN_MODE_COLOR_HALFTONE = "Color Halftone";
	}

	public boolean isSettable()
	{
	  // Only SOFT_SELECT counts; an option that is HARD_SELECT alone is not settable from
	  // software.
	  return (cap & Capability.SOFT_SELECT ) != 0;
	}

	public boolean isActive()
	{
	  // Inverted test: the option is active when the INACTIVE bit is clear.
	  return (cap & Capability.INACTIVE) == 0;
	}

	public boolean isEmulated()
	{
	  return (cap & Capability.EMULATED ) != 0;
	}

	public boolean isAutomatic()
	{
	  return (cap & Capability.AUTOMATIC) != 0;
	}

	public boolean isAdvanced()
	{
	  return (cap & Capability.ADVANCED) != 0;
	}

	public String getID() { return id; }
	public String getTitle() { return title; }
	public String getDesc() { return desc; }
	public byte getType() { return type; }
	public byte getUnit() { return unit; }
	public int getSize() { return size; }
	public int getCap() { return cap; }
	public byte getConstraint_type() { return constraint_type; }
	/**
	 * Fails with NullPointerException for options without constraints, whose list is null.
	 */
	public int getConstraintCount() { return constraints.size(); }
	public IScannerOptionValue getConstraint( int index )
	{
		return constraints.get( index );
	}
	/**
	 * For RANGE returns the stored min entry; for lists, the smallest entry under
	 * SaneOptionValue.compareTo.
	 */
	public IScannerOptionValue getMinConstraintValue() {
		return ( constraint_type == ConstraintType.RANGE )? constraints.get(ConstrtRangeIndex.MIN):
					Collections.min(constraints);
	}
	public IScannerOptionValue getMaxConstraintValue() {
		return ( constraint_type == ConstraintType.RANGE )? constraints.get(ConstrtRangeIndex.MAX):
					Collections.max(constraints);
	}
}
