package com.torrofen.printservice.bjnp;

/**
 * A Canon BJNP packet: a 16-byte header ("BJNP", device type, command code, error code, sequence
 * number, session id, payload length; big-endian) followed by the payload.
 */
public class BJNPCommand {

	public static final int HEADER_LENGTH = 16;

	public int dev_type;
	public int cmd_code;
	public int error_code;
	public int seq_no;
	public int session_id;
	public byte[] data;

	public byte[] toPacket() {
		// Null data makes a header-only packet with a payload length of 0.
		int length = data == null ? 0 : data.length;
		byte[] packet = new byte[HEADER_LENGTH + length];
		packet[0] = 'B';
		packet[1] = 'J';
		packet[2] = 'N';
		packet[3] = 'P';
		packet[4] = (byte) dev_type;
		packet[5] = (byte) cmd_code;
		// Only the low 16 bits of error_code, seq_no and session_id, and the low 8 bits of
		// dev_type and cmd_code, are sent.
		packet[6] = (byte) (error_code >> 8);
		packet[7] = (byte) error_code;
		packet[8] = (byte) (seq_no >> 8);
		packet[9] = (byte) seq_no;
		packet[10] = (byte) (session_id >> 8);
		packet[11] = (byte) session_id;
		// Big-endian length, e.g. 784 bytes of job details gives 00 00 03 10.
		packet[12] = (byte) (length >> 24);
		packet[13] = (byte) (length >> 16);
		packet[14] = (byte) (length >> 8);
		packet[15] = (byte) length;
		if (length > 0) {
			System.arraycopy(data, 0, packet, HEADER_LENGTH, length);
		}
		return packet;
	}

	/** Reads the header at off; null when the bytes there are no BJNP packet. */
	public static BJNPCommand fromPacket(byte[] packet, int off) {
		// Too few bytes for a header, or no BJNP magic, gives null.
		if (packet.length - off < HEADER_LENGTH || packet[off] != 'B' || packet[off + 1] != 'J'
				|| packet[off + 2] != 'N' || packet[off + 3] != 'P') {
			return null;
		}
		BJNPCommand command = new BJNPCommand();
		// Masking with 0xff reads the bytes unsigned, so 0xF0 gives 240, not -16.
		command.dev_type = packet[off + 4] & 0xff;
		command.cmd_code = packet[off + 5] & 0xff;
		command.error_code = u16(packet, off + 6);
		command.seq_no = u16(packet, off + 8);
		command.session_id = u16(packet, off + 10);
		int length = ((packet[off + 12] & 0xff) << 24) | ((packet[off + 13] & 0xff) << 16) | u16(packet, off + 14);
		// A length beyond the bytes present is cut to what arrived; a length with the top bit set
		// is negative and gives empty data.
		int available = Math.min(length, packet.length - off - HEADER_LENGTH);
		command.data = new byte[Math.max(available, 0)];
		System.arraycopy(packet, off + HEADER_LENGTH, command.data, 0, command.data.length);
		return command;
	}

	/**
	 * Big-endian unsigned 16 bits, e.g. 0x03 0x10 gives 784.
	 */
	static int u16(byte[] b, int off) {
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}
}
