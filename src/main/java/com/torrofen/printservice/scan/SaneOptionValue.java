/*
 * Holds one option value both as little-endian bytes and as text, converting in whichever
 * direction the constructor is given: bytes are decoded to an id string, text is encoded to bytes.
 * The id is the raw value, while name is what is shown; for strings, name is replaced by an
 * Android resource when SaneNative.localStrings has the id.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.IPrinterOptionValue;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

class SaneOptionValue extends IScannerOptionValue {
	ByteBuffer data;
	String id;
	String name;
	int type;
	
	/**
	 * The buffer wraps byte_value without copying, so getBytes returns the caller's array.
	 */
	SaneOptionValue( int type, byte[] byte_value )
	{
		this.type = type;
		data = ByteBuffer.wrap( byte_value );
		data.order( ByteOrder.LITTLE_ENDIAN );
		id = getValue( type, byte_value );
		name = id;
		if( type == 3 )
		{
			if(name == null)
			{
				name = "";
			}
			Integer	str_id = SaneNative.localStrings.get(name);
			if(str_id != null)
			{
				name = SaneNative.getAppContext().getResources().getString(str_id);
			}
		}				
	}
	
	SaneOptionValue( int type, String valueId )
	{
		this.type = type;
		id = valueId;
		name = id;
		if( type == 3 )
		{
			if(name == null)
			{
				name = "";
			}
			Integer	str_id = SaneNative.localStrings.get(name);
			if(str_id != null)
			{
				name = SaneNative.getAppContext().getResources().getString(str_id);
			}
		}
		// Types 0 to 2 become one 4-byte word; text must parse for types 1 and 2 or a
		// NumberFormatException escapes. Other types leave data null.
		switch( type )
		{
			case 0:
				if( data == null )
				{
					data = ByteBuffer.allocate( 4 );
					data.order( ByteOrder.LITTLE_ENDIAN );
				}
				data.putInt( 0, id.equals("true")	? 1 : 0 ); 
				break;
			case 1:
				int intvalue = Integer.parseInt( id );
				data = ByteBuffer.allocate( 4 );
				data.order( ByteOrder.LITTLE_ENDIAN );
				data.putInt( 0, intvalue );
				break;
			case 2:
				float floatValue = Float.parseFloat( id.replace( ",", "." ) );
				// Fixed point: the float is scaled by 65536. For example, 2.25 is stored as
				// 147456. A comma, as getValue writes in some locales, is read as the point.
				int newvalue = (int)(floatValue*65536);
				data = ByteBuffer.allocate( 4 );
				data.order( ByteOrder.LITTLE_ENDIAN );
				data.putInt( 0, newvalue );
				break;
			case 3:
				byte[] strbuf = null;
				try {
					strbuf = id.getBytes( "UTF-8" );
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if( strbuf != null )
				{
					// room for the UTF-8 bytes plus the terminating zero
					byte[] newbuf = new byte[strbuf.length + 1];
					for( int i=0; i< strbuf.length; i++ )
						newbuf[i] = strbuf[i];
					newbuf[strbuf.length] = 0;
					data = ByteBuffer.wrap( newbuf );
				}
				else
					data = null;
				break;
		}
	}

	public int getInt()
	{
		return data.getInt( 0 );
	}

	/**
	 * Undoes the 65536 scaling: 147456 reads back as 2.25.
	 */
	public static double getFixed( ByteBuffer data )
	{
		int d = data.getInt( 0 );
		return (double)d/65536.f;
	}

	private static String bufToString( byte[] array )
	{
		// stop at the first NUL byte or at the end of the buffer
		int i;
		for( i=0; i<array.length && array[i] != 0; i++);
		try {
			return new String( array, 0, i, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String getValue( int type, byte[] data )
	{
		String s;
		ByteBuffer buf = ByteBuffer.wrap( data );
		buf.order( ByteOrder.LITTLE_ENDIAN );
		switch( type )
		{
			case 0:
				s = ( buf.getInt( 0 ) == 0 )? "false" : "true"; 
				break;
			case 1:
				s = String.format( "%d", buf.getInt() );
				break;
			case 2:
				// Six decimals in the default locale, so 2.25 becomes 2.250000 or 2,250000.
				s = String.format(Locale.getDefault(), "%f", getFixed( buf ) );
				break;
			case 3:
				s = bufToString( data );
				break;
			default:
				s = null;
				break;
		}
		return s;
	}
	
	@Override
	public String getId()
	{
		return id;
	}
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Orders by type first. Integer and fixed ids compare by length before value, and the int
	 * comparison runs only for equal-length ids in a 4-byte buffer. Fixed values multiply the
	 * difference by 100 and truncate, so values closer than 0.01 compare equal. Strings compare
	 * their ids lexically. other must be a SaneOptionValue.
	 */
	@Override
	public int compareTo( IPrinterOptionValue other ) {
		SaneOptionValue another = (SaneOptionValue)other;
		int res = type - another.type;
        if( res == 0 )
        {
        	res = id.length() - another.id.length();
        	switch( type )
    		{
    			case 0:
    				int first = data.getInt( 0 );
    				int second = another.data.getInt( 0 );
    				res = first - second;
    				break;
    			case 1:
    				if( ( res == 0 ) && ( data.capacity() == Integer.SIZE / Byte.SIZE ) )
    					res = data.getInt( 0 ) - another.data.getInt( 0 );
    				break;
    			case 2:
    				if( res == 0 )
    				{
    					res = (int)((getFixed( data ) - getFixed( another.data ))*100 );
    				}
    				break;
    			case 3:
    				res = this.getId().compareTo( another.id );
    				break;
    			default:
					res = 0;
					break;
    		}
        }
		return res;
	}
    
	/**
	 * Returns the backing array itself, so changes to it change this value.
	 */
	@Override
	public byte[] getBytes() {
		return data.array();
	}
}
