package com.torrofen.printservice.snmp;

/** Decodes one BER value (with everything inside it) from a byte array. */
public class BerDecoder {

	/** A decoded value and the number of bytes it took. */
	public static class Result {
		public final SnmpObject contents;
		public final int length;

		Result(SnmpObject contents, int length) {
			this.contents = contents;
			this.length = length;
		}
	}

	public static Result decode(byte[] data, int offset) throws SNMPBadValueException {
		try {
			int pos = offset;
			byte tag = data[pos++];
			// The first length byte is the short form (0 to 127) unless its top bit is set. Then
			// its low seven bits count the length bytes that follow, big-endian, so 0x82 0x01 0x00
			// gives 256.
			int length = data[pos++] & 0xff;
			if ((length & 0x80) != 0) {
				int bytes = length & 0x7f;
				// A count of zero is the indefinite form, which is not read here. More than four
				// bytes would not fit an int.
				if (bytes == 0 || bytes > 4) {
					throw new SNMPBadValueException("unsupported BER length");
				}
				length = 0;
				for (int i = 0; i < bytes; i++) {
					length = (length << 8) | (data[pos++] & 0xff);
				}
			}
			// Four length bytes can overflow into a negative int, so the sign is checked along
			// with the bounds.
			if (length < 0 || pos + length > data.length) {
				throw new SNMPBadValueException("BER value runs past the data");
			}
			byte[] contents = new byte[length];
			System.arraycopy(data, pos, contents, 0, length);
			int total = pos + length - offset;
			// Bit 0x20 marks a constructed value. Its contents are decoded as a run of values
			// until they are used up.
			if ((tag & 0x20) != 0) {
				SnmpSequence sequence = new SnmpSequence(tag);
				int inner = 0;
				while (inner < length) {
					Result item = decode(contents, inner);
					sequence.add(item.contents);
					inner += item.length;
				}
				return new Result(sequence, total);
			}
			switch (tag) {
				case 0x02:
				case 0x41:
				case 0x42:
				case 0x43:
				case 0x46: {
					// Only INTEGER (0x02) is sign-extended, so a single 0xFF byte decodes to -1.
					// The application types are read unsigned.
					long value = length > 0 && contents[0] < 0 && tag == 0x02 ? -1 : 0;
					for (byte b : contents) {
						value = (value << 8) | (b & 0xff);
					}
					return new Result(new SnmpInteger(tag, value), total);
				}
				case 0x05:
				case (byte) 0x80:
				case (byte) 0x81:
				case (byte) 0x82:
					return new Result(new NullValue(), total);
				case 0x06:
					return new Result(new ObjectIdentifier(contents), total);
				default:
					return new Result(new OctetString(tag, contents), total);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SNMPBadValueException("truncated BER data");
		}
	}
}
