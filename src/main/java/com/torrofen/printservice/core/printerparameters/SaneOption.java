package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.core.scan.SaneNative;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One option of a SANE scanner: its descriptor and constraints (filled by the native side through
 * setOptionDescriptor and setConstraint), and its current values, read from and written to the
 * device by option number. As an Option its values are the constraint values the user may pick.
 */
public class SaneOption implements Option, com.torrofen.printservice.core.scan.ScanDevice {

	/**
	 * Action codes passed to SaneNative.controlOption.
	 */
	private static final int GET_VALUE = 0;
	private static final int SET_VALUE = 1;

	public static final int CONSTRAINT_NONE = 0;
	public static final int CONSTRAINT_RANGE = 1;
	public static final int CONSTRAINT_WORD_LIST = 2;
	public static final int CONSTRAINT_STRING_LIST = 3;

	private static final int CAP_SOFT_SELECT = 1;

	private int nOption;
	private String id = "";
	private String title = "";
	private String desc = "";
	private byte type;
	private byte unit;
	private int size;
	private int cap;
	private byte constraintType;
	private List<ParameterValue2> constraints = new ArrayList<ParameterValue2>();
	private final List<String> constraintExceptions = new ArrayList<String>();

	private final List<ParameterValue2> data = new ArrayList<ParameterValue2>();

	public void setOptionDescriptor(String name, String title, String desc, byte type, byte unit, int size, int cap,
			byte constraintType, int constraintCount) {
		String localTitle = title;
		if (name != null) {
			id = name;
			// A name with an entry in SaneNative.localStrings takes its title from that app
			// string, replacing the title the device sent.
			Integer strId = SaneNative.localStrings.get(id);
			if (strId != null) {
				localTitle = SaneNative.getAppContext().getResources().getString(strId);
			}
		} else {
			id = "";
		}
		this.title = localTitle == null ? "" : localTitle;
		this.desc = desc == null ? "" : desc;
		this.type = type;
		this.unit = unit;
		this.size = size;
		this.cap = cap;
		this.constraintType = constraintType;
		// Each new descriptor starts an empty list, and constraintCount only presizes it.
		// setConstraint appends values in call order; its index is not used to place them.
		this.constraints = new ArrayList<ParameterValue2>(constraintCount);
	}

	/**
	 * Adds a constraint value: a string of size bytes plus its terminator, or one 4-byte word. For
	 * a range the values come as max, min and quant.
	 */
	public void setConstraint(int index, byte[] value) {
		int bufSize = 0;
		// SANE value types are 0 bool, 1 int, 2 fixed and 3 string. A string gets size bytes plus
		// its terminator; any other type gets an empty buffer.
		if (type == 3) {
			bufSize = size + 1;
		} else if (type == 0 || type == 1 || type == 2) {
			bufSize = 4;
		}
		byte[] buf = new byte[bufSize];
		// Longer input is cut to the buffer, and shorter input leaves the rest zero. For example a
		// string option of size 8 keeps at most 9 bytes.
		System.arraycopy(value, 0, buf, 0, Math.min(bufSize, value.length));
		constraints.add(new ParameterValue2(type, buf));
	}

	/**
	 * Reads the descriptor of option n of the open device into opt.
	 */
	public int initOption(int handle, int n, SaneOption opt) {
		opt.nOption = n;
		return SaneNative.optionDescription(handle, n, opt);
	}

	@Override
	public String getId() {
		return id;
	}

	public String getID() {
		return id;
	}

	@Override
	public String getName() {
		return title;
	}

	public String getDescription() {
		return desc;
	}

	public int getType() {
		return type;
	}

	public int getUnit() {
		return unit;
	}

	public int getConstraint_type() {
		return constraintType;
	}

	public int getConstraintCount() {
		return constraints.size();
	}

	public Parameter getConstraint(int index) {
		return constraints.get(index);
	}

	/**
	 * A constraint value the device lists but that is not offered (for example a resolution the
	 * scanner cannot deliver over the network).
	 */
	public void addConstraintException(String valueId) {
		constraintExceptions.add(valueId);
	}

	/**
	 * The smallest value a range allows (its min), or the smallest of a word list.
	 */
	public Parameter getMinConstraintValue() {
		if (constraintType == CONSTRAINT_RANGE) {
			// The constraints of a range arrive as max, min, quant, so index 1 is the min.
			return constraints.get(1);
		}
		Parameter min = null;
		for (Parameter value : getValuesList()) {
			// Ids compare as numbers with a comma read as the decimal point, so "7,5" counts as
			// 7.5. An empty list returns null.
			if (min == null || Double.parseDouble(value.getId().replace(",", ".")) < Double.parseDouble(min.getId().replace(",", "."))) {
				min = value;
			}
		}
		return min;
	}

	private boolean hasValue() {
		return type == 0 || type == 1 || type == 2 || type == 3;
	}

	private boolean isSettable() {
		return (cap & CAP_SOFT_SELECT) != 0;
	}

	/**
	 * The values the user may choose: the listed constraint values without the excepted ones.
	 */
	@Override
	public List<Parameter> getValuesList() {
		List<Parameter> values = new ArrayList<Parameter>();
		// A range or an unconstrained option offers no list and returns an empty one.
		if (constraintType == CONSTRAINT_WORD_LIST || constraintType == CONSTRAINT_STRING_LIST) {
			for (ParameterValue2 value : constraints) {
				if (!constraintExceptions.contains(value.getId())) {
					values.add(value);
				}
			}
		}
		return values;
	}

	/**
	 * The current value (the first one read), or null before a value was read.
	 */
	@Override
	public Parameter getValue() {
		// Types 4 and 5 (button and group) never hold a value.
		if (!hasValue() || data.isEmpty()) {
			return null;
		}
		return data.get(0);
	}

	public Parameter getValue(int index) {
		if (!hasValue() || index >= data.size()) {
			return null;
		}
		return data.get(index);
	}

	public Parameter getScannerOptionValue() {
		// Unlike getValue this does not check for a value, so it fails when nothing has been read
		// yet.
		return data.get(0);
	}

	/**
	 * Reads the current value from the device; returns the SANE status (0 is success).
	 */
	public int readValue(int handle) {
		int ret = 1;
		// Buttons and groups have nothing to read; 1 is returned as a non-success status.
		if (type == 4 || type == 5) {
			return ret;
		}
		byte[] buf;
		switch (type) {
		case 0:
			// A bool reads one native word; int, fixed and string read the descriptor size.
			buf = new byte[SaneNative.wordSize()];
			break;
		case 1:
		case 2:
		case 3:
			buf = new byte[size];
			break;
		default:
			return ret;
		}
		ret = SaneNative.controlOption(handle, nOption, GET_VALUE, buf);
		if (ret == 0) {
			// The old values are replaced only on success; after a failed read they stay.
			data.clear();
			if (type == 0 || type == 3) {
				data.add(new ParameterValue2(type, buf));
			} else {
				// Int and fixed options can be arrays of 4-byte words. For example size 12 gives
				// three values, each its own entry.
				for (int i = 0; i < size / 4; i++) {
					byte[] word = new byte[4];
					System.arraycopy(buf, i * 4, word, 0, 4);
					data.add(new ParameterValue2(type, word));
				}
			}
		}
		return ret;
	}

	/**
	 * Writes the current values to the device; returns the SANE status.
	 */
	public int commitValue(int handle) throws SaneNative.SaneException {
		int ret = 1;
		// An option the software cannot select is not written and returns 1.
		if (isSettable()) {
			if (!hasValue() || data.isEmpty()) {
				throw new SaneNative.SaneException();
			}
			ByteBuffer buf = ByteBuffer.allocate(size);
			// The values are sent back to back in data order within size bytes.
			for (ParameterValue2 value : data) {
				buf.put(value.getBytes());
			}
			ret = SaneNative.controlOption(handle, nOption, SET_VALUE, buf.array());
		}
		return ret;
	}

	/**
	 * Sets the current value by id: for a list option it must be one of the listed values. An
	 * option the software cannot select refuses with an exception.
	 */
	public boolean SetValue(String valueId) throws UnsupportedEncodingException, SaneNative.SaneException {
		if (!isSettable()) {
			throw new SaneNative.SaneException();
		}
		ParameterValue2 value = null;
		if (constraintType == CONSTRAINT_WORD_LIST || constraintType == CONSTRAINT_STRING_LIST) {
			for (ParameterValue2 constraint : constraints) {
				if (valueId.equals(constraint.getId())) {
					value = constraint;
					break;
				}
			}
			if (value == null) {
				return false;
			}
			// size follows the chosen value, so the buffer commitValue allocates fits it exactly.
			size = value.getBytes().length;
		} else {
			// Without a list the value is built from the id text itself.
			value = new ParameterValue2(type, valueId);
		}
		if (data.isEmpty()) {
			data.add(value);
		} else {
			// Only the first value is replaced; any further array entries read earlier stay.
			data.set(0, value);
		}
		return true;
	}
}
