package com.torrofen.printservice.ipp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An IPP/1.1 request or response (RFC 8010): version, operation or status code, request id and the
 * attribute groups. Values are kept as text; integers and enums (tags 0x21, 0x23) as decimal text.
 */
public class IppMessage {

	public static final short OP_PRINT_JOB = 0x0002;
	public static final short OP_GET_PRINTER_ATTRIBUTES = 0x000B;

	static final byte TAG_OPERATION = 0x01;
	static final byte TAG_JOB = 0x02;
	static final byte TAG_END = 0x03;
	static final byte TAG_PRINTER = 0x04;

	private static int nextRequestId = 1;

	/** The operation of a request, or the status code of a response. */
	public short code;
	public int requestId;
	public List<IppAttribute> operation_attributes = new ArrayList<IppAttribute>();
	public List<IppAttribute> job_attributes = new ArrayList<IppAttribute>();
	public List<IppAttribute> printer_attributes = new ArrayList<IppAttribute>();

	/**
	 * Ids start at 1 and rise per message; decode() also draws one before replacing it with the
	 * received id.
	 */
	public IppMessage(short operation) {
		this.code = operation;
		synchronized (IppMessage.class) {
			this.requestId = nextRequestId++;
		}
	}

	public byte[] encode() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Version 1.1: major byte, then minor byte.
		out.writeByte(1);
		out.writeByte(1);
		out.writeShort(code);
		out.writeInt(requestId);
		writeGroup(out, TAG_OPERATION, operation_attributes);
		writeGroup(out, TAG_JOB, job_attributes);
		writeGroup(out, TAG_PRINTER, printer_attributes);
		out.writeByte(TAG_END);
		out.flush();
		return bytes.toByteArray();
	}

	private static void writeGroup(DataOutputStream out, byte groupTag, List<IppAttribute> attributes) throws IOException {
		// A group with no attributes is omitted entirely, tag included.
		if (attributes.isEmpty()) {
			return;
		}
		out.writeByte(groupTag);
		for (IppAttribute attribute : attributes) {
			out.writeByte(attribute.tag);
			byte[] name = attribute.name.getBytes(StandardCharsets.UTF_8);
			out.writeShort(name.length);
			out.write(name);
			byte[] value;
			// Integer (0x21) and enum (0x23) go out as 4 bytes big-endian, e.g. "3" is 00 00 00
			// 03; a non-numeric value throws NumberFormatException.
			if (attribute.tag == 0x21 || attribute.tag == 0x23) {
				value = new byte[4];
				int number = Integer.parseInt(attribute.value);
				value[0] = (byte) (number >> 24);
				value[1] = (byte) (number >> 16);
				value[2] = (byte) (number >> 8);
				value[3] = (byte) number;
			} else if (attribute.tag == 0x22) {
				// Boolean (0x22) is one byte, 1 for "true" (any case), else 0.
				value = new byte[]{(byte) (Boolean.parseBoolean(attribute.value) ? 1 : 0)};
			} else {
				value = attribute.value.getBytes(StandardCharsets.UTF_8);
			}
			out.writeShort(value.length);
			out.write(value);
		}
	}

	/** Decodes a message; an attribute with an empty name is a further value of the one before. */
	public static IppMessage decode(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Version bytes are read and ignored.
		in.readUnsignedByte();
		in.readUnsignedByte();
		// For a response this code is the status, not an operation.
		IppMessage message = new IppMessage(in.readShort());
		message.requestId = in.readInt();
		List<IppAttribute> group = message.operation_attributes;
		String lastName = null;
		while (true) {
			int tag = in.read();
			if (tag < 0) {
				throw new EOFException("IPP message without end-of-attributes");
			}
			if (tag == TAG_END) {
				break;
			}
			// Tags below 0x10 are delimiters; an unknown group tag sends its attributes into a
			// list that is then dropped.
			if (tag < 0x10) {
				group = tag == TAG_JOB ? message.job_attributes : tag == TAG_PRINTER ? message.printer_attributes
						: tag == TAG_OPERATION ? message.operation_attributes : new ArrayList<IppAttribute>();
				continue;
			}
			byte[] name = new byte[in.readUnsignedShort()];
			in.readFully(name);
			byte[] value = new byte[in.readUnsignedShort()];
			in.readFully(value);
			// An empty name continues the previous attribute, so a multi-valued attribute becomes
			// several entries with the same name.
			String attributeName = name.length == 0 ? lastName : new String(name, StandardCharsets.UTF_8);
			lastName = attributeName;
			String text;
			if ((tag == 0x21 || tag == 0x23) && value.length == 4) {
				// Signed big-endian, e.g. FF FF FF FF gives "-1"; other lengths fall through to
				// text.
				text = String.valueOf(((value[0] & 0xff) << 24) | ((value[1] & 0xff) << 16) | ((value[2] & 0xff) << 8) | (value[3] & 0xff));
			} else if (tag == 0x22 && value.length == 1) {
				text = String.valueOf(value[0] != 0);
			} else {
				text = new String(value, StandardCharsets.UTF_8);
			}
			group.add(new IppAttribute((byte) tag, attributeName, text));
		}
		return message;
	}
}
