/*
 * Holds one SANE option value both as text and as the little-endian bytes exchanged with the
 * native scanner layer. The byte constructor decodes raw bytes into the id string, and the String
 * constructor encodes an id string into bytes. For strings, the display name is swapped for a
 * localized resource when SaneNative.localStrings has it. compareTo orders values by type code
 * first, then by value.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.core.scan.SaneNative;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;

class SaneOptionValue extends IScannerOptionValue {

	/**
	 * Type code from the SANE constants listed below; it picks the decode, encode and compare
	 * branch.
	 */
	int type;
	
	String id;

	String name;

	/**
	 * Little-endian buffer: four bytes for bool, int and fixed values, zero-terminated UTF-8 for
	 * strings.
	 */
	ByteBuffer data;
	
	/* #define SANE_TYPE_BOOL       0 */
	/* #define SANE_TYPE_INT        1 */
	/* #define SANE_TYPE_FIXED      2 */
	/* #define SANE_TYPE_STRING     3 */
	
	SaneOptionValue(int type, byte[] byte_value) {
		this.type = type;
		this.data = ByteBuffer.wrap(byte_value);
		this.data.order(ByteOrder.LITTLE_ENDIAN);
		// id is the decoded text; name starts equal to it and changes only if a localized string
		// is found.
		this.id = getValue(type, byte_value);
		this.name = this.id;
		
		if (type == 3) {
			if (this.name == null)
				this.name = "";
				// Only name is localized; id keeps the raw native string, which is what gets
				// encoded and compared.
				Integer str_id = SaneNative.localStrings.get(this.name);
				if (str_id != null) {
					this.name = SaneNative.getAppContext().getResources().getString(str_id.intValue());
			}
		}
	}
		
	SaneOptionValue(int type, String valueId) {
		this.type = type;
		this.id = valueId;
		this.name = this.id;
		
		if (type == 3) {
			if (this.name == null)
				this.name = "";
				Integer str_id = SaneNative.localStrings.get(this.name);
				if (str_id != null) {
					this.name = SaneNative.getAppContext().getResources().getString(str_id.intValue());
			}
		}
		
		switch (type) {
		case 0:
			if (this.data == null) {
				this.data = ByteBuffer.allocate(Integer.SIZE/8);
				this.data.order(ByteOrder.LITTLE_ENDIAN);
				}
			// Only the exact text "true" stores 1; any other id stores 0.
			this.data.putInt(0, this.id.equals("true") ? 1 : 0);
			break;
		case 1:
			int intvalue = Integer.parseInt(this.id);
			this.data = ByteBuffer.allocate(Integer.SIZE/8);
			this.data.order(ByteOrder.LITTLE_ENDIAN);
			this.data.putInt(0, intvalue);
			break;		
		case 2:
			// Accepts a comma as the decimal separator, which getValue's locale-dependent %f can
			// produce. Values are 16.16 fixed point: "1,5" becomes 1.5 * 65536 = 98304.
			float floatValue = Float.parseFloat(this.id.replace(",","."));
			int newvalue = (int)(floatValue*Math.pow(2, 16));
			this.data = ByteBuffer.allocate(Integer.SIZE/8);
			this.data.order(ByteOrder.LITTLE_ENDIAN);
			this.data.putInt(0, newvalue);
			break;
		case 3:
			byte[] strbuf = null;
			try {
				strbuf = this.id.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (strbuf != null) {
				// room for the encoded bytes plus the terminating zero
				byte[] newbuf = new byte[strbuf.length+1];
				for (int i=0;i<strbuf.length;i++) {
					newbuf[i] = strbuf[i];
				}
				newbuf[strbuf.length] = 0;
			
				this.data = ByteBuffer.wrap(newbuf);
			}
			else {
				this.data = null;
			}
			break;
		default:
			break;
		}
	} 

	public int getInt() {
		return data.getInt(0);
	}
	
	/**
	 * Reads the first four bytes as 16.16 fixed point, so 98304 / 65536.0 = 1.5.
	 */
	public static double getFixed(ByteBuffer data) {
		int d = data.getInt(0);
		return d/65536.0;
	}
	
    /**
     * Decodes as UTF-8 up to the first zero byte, or the whole array if there is none.
     */
    private static String bufToString(byte[] array) {
        int nullIndex = 0;
        
        while (nullIndex < array.length && array[nullIndex] != 0) nullIndex++;
        
        return new String(array, 0, nullIndex, Charset.forName("UTF-8"));
    }	
	
	private static String getValue(int type, byte[] data) {
		ByteBuffer	buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		String s;
		
		switch (type)
		{
		case 0:
			s = buf.getInt(0) == 0 ? "false" : "true";
			break;
		case 1:
			// The relative getInt on a freshly wrapped buffer also reads from index 0.
			s = String.format("%d", buf.getInt());
			break;
		case 2:
			s = String.format(Locale.getDefault(), "%f", getFixed(buf));
			break;
		case 3:
			s = bufToString(data);
			break;
		// Unknown type codes give a null id.
		default:
			s = null;
			break;
		}
		return s;
	}
		
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int compareTo(IPrinterOptionValue other) {
		SaneOptionValue another = (SaneOptionValue) other;
		// Values of different types are ordered by type code alone.
		int res = type-another.type;
		if (res == 0) {
			// This length difference survives only for int and fixed values. For ints, equal
			// lengths fall through to the numeric difference, so "9" sorts before "10".
			res = this.id.length() - another.id.length();
			switch (this.type) {
			case 0:
				int a = this.data.getInt(0);
				int b = another.data.getInt(0);
				res = a-b;
				break;
			case 1:
				if ((res == 0) && (this.data.capacity() == Integer.SIZE/8)) {
					res = data.getInt(0) - another.data.getInt(0);
				}
				break;
			case 2:
				if (res == 0) {
					// The difference is scaled by 100 and truncated, so values closer than 0.01
					// compare equal: 1.505 against 1.5 gives 0.
					res = (int)((getFixed(this.data) - getFixed(another.data))*100);
				}
				break;
			case 3:
				res = this.getId().compareTo(another.id);
				break;
			default:
				res = 0;
				break;
			}
		}
		return res;
	}

	@Override
	public byte[] getBytes() {
		// Returns the buffer's backing array, not a copy, so writing into it changes this value.
		return data.array();
	}
}
