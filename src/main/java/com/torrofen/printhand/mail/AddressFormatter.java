/*
 * Represents one e-mail address with an optional personal name and turns address lists into
 * display and header text. parse runs mime4j's address parser over a list, flattens groups into
 * mailboxes and wraps each mailbox; when parsing fails, the whole input becomes a single address.
 * toString and toDisplayString quote the name where needed for reading, while formatted and
 * toHeaderString let mime4j encode it for a header. Two instances are equal when their addresses
 * are equal, whatever their names.
 */
package com.torrofen.printhand.mail;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.james.mime4j.MimeException;

public class AddressFormatter {

	/**
	 * Shared zero-length result, also passed to toArray as the array type.
	 */
	private static final AddressFormatter[] EMPTY_ARRAY = new AddressFormatter[0];
	
	String personal;
	String address;
	
    /**
     * Unquoted string must consist of characters other than these: ()[]\.,;:@"
     */
    private static final Pattern unquotedPattern = Pattern.compile("^(?:[a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~]|\\s)+$");

	/**
	 * With rfc822 set, the first token from Rfc822Tokenizer supplies the address and, if it has
	 * one, the name, which then takes precedence over the personal argument. With no tokens, both
	 * fields stay null.
	 */
	private AddressFormatter(String address, String personal, boolean rfc822) {
		if (rfc822) {
			Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
			if (tokens.length > 0) {
				Rfc822Token token = tokens[0];
				this.address = token.getAddress();
				if (token.getName()==null || token.getName().length()==0) {
					this.personal = personal==null ? null : personal.trim();
				} else {
					this.personal = token.getName();
				}
			}
		} else {
			this.address = address;
			this.personal = personal;
		}
	}

    /**
     * Quote a phrase, unless unquoted version is okay
     */
	private String quoteIfNeeded(String phrase) {
		// John Smith matches and stays bare, while Smith, John holds a comma and becomes "Smith,
		// John".
		if (unquotedPattern.matcher(phrase).matches()) {
			return phrase;
		}
		return quote(phrase);
	}
	
    /**
     * A phrase that already starts and ends with a double quote is returned unchanged.
     */
    private String quote(String phrase) {
        if (phrase == null) {
            return null;
        } else if (phrase.matches("^\".*\"$")) {
            // Already quoted
            return phrase;
        }
        return "\"" + phrase + "\"";
    }

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AddressFormatter) {
			return getAddress().equals(((AddressFormatter)o).getAddress());
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return getAddress().hashCode();
	}
	
	@Override
	public String toString() {
		// With no name, the bare address is returned; with the name Ann, the result is Ann
		// followed by the address in angle brackets.
		if (personal==null || personal.length()==0) {
			return address;
		} else {
			return quoteIfNeeded(personal) + " <" + address + '>';
		}
	}

	public static AddressFormatter[] parse(String string) {
		// Null and empty input share EMPTY_ARRAY instead of allocating a new array.
		if (string==null || string.length()==0) {
			return EMPTY_ARRAY;
		}
		List<AddressFormatter> formatters = new ArrayList<AddressFormatter>();
		
        try {
            org.apache.james.mime4j.dom.address.MailboxList addrs = org.apache.james.mime4j.field.address.DefaultAddressParser.DEFAULT.parseAddressList(string).flatten();
            int len = addrs.size();
            for (int i = 0; i < len; i++) {
                org.apache.james.mime4j.dom.address.Mailbox addr = addrs.get(i);
                if (addr instanceof org.apache.james.mime4j.dom.address.Mailbox) {
                	// The address is rebuilt from local part, '@' and domain, and the display name
                	// is passed in as is.
                	AddressFormatter formatter = new AddressFormatter(addr.getLocalPart() + '@' + addr.getDomain(), addr.getName(), false);
                	formatters.add(formatter);
                }
            }
        } catch (MimeException e) {
        	// If parsing fails, the whole input is kept as the address, with no personal name.
        	formatters.add(new AddressFormatter(string, null, false));
        }
        
        return formatters.toArray(EMPTY_ARRAY);
	}

	public static String toDisplayString(AddressFormatter[] addresses) {
        // Null in gives null out and an empty array gives an empty string; entries are joined with
        // a comma and a space.
        if (addresses==null) {
        	return null;
        }
		StringBuilder out = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            out.append(addresses[i].toString());
            if (i < addresses.length - 1) {
            	out.append(", ");
            }
        }
        return out.toString();
	}

	public String formatted() {
		if (personal==null || personal.length()==0) {
			return address;
		} else {
			// mime4j's EncoderUtil prepares the display name for a header, quoting or encoding it
			// as needed.
			return org.apache.james.mime4j.codec.EncoderUtil.encodeAddressDisplayName(personal) + " <" + address + '>';
		}
	}

	/** The addresses as the conversation header shows them; "" for none. */
	public static String formatAddresses(AddressFormatter[] addresses) {
		String text = toDisplayString(addresses);
		return text == null ? "" : text;
	}

	/** The To, Cc or Bcc list as the conversation header shows it; "" for none. */
	public static String formatRecipients(AddressFormatter[] addresses) {
		return formatAddresses(addresses);
	}

	/** The first sender as a message list shows it: the name, else the address; "" for none. */
	public static String format(AddressFormatter[] addresses) {
		if (addresses == null || addresses.length == 0) {
			return "";
		}
		AddressFormatter first = addresses[0];
		if (first.personal != null && first.personal.length() > 0) {
			return first.personal;
		}
		return first.address == null ? "" : first.address;
	}

	/**
	 * Joins like toDisplayString, but with a bare comma and the header form of each entry.
	 */
	public static String toHeaderString(AddressFormatter[] addresses) {
        if (addresses==null) {
        	return null;
        }
		StringBuilder out = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            out.append(addresses[i].formatted());
            if (i < addresses.length - 1) {
            	out.append(',');
            }
        }
        return out.toString();
	}
	
}
