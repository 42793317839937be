package com.torrofen.printservice.snmp;

/** An SNMPv1 PDU: request id, error status, error index and the variable bindings. */
public class SnmpPdu extends SnmpSequence {

	public SnmpPdu(byte type, int requestId, int errorStatus, int errorIndex, SnmpSequence varBinds) {
		super(type);
		add(new SnmpInteger(requestId));
		add(new SnmpInteger(errorStatus));
		add(new SnmpInteger(errorIndex));
		add(varBinds);
	}

	SnmpPdu(SnmpSequence decoded) throws SNMPBadValueException {
		// The decoded tag is kept because it tells which PDU type this is.
		super(decoded.getTag());
		// Only the request id and the bindings are type-checked here. getErrorStatus casts item 1
		// and throws if it isn't an SnmpInteger.
		if (decoded.size() != 4 || !(decoded.get(0) instanceof SnmpInteger) || !(decoded.get(3) instanceof SnmpSequence)) {
			throw new SNMPBadValueException("bad SNMP PDU");
		}
		for (int i = 0; i < 4; i++) {
			add(decoded.get(i));
		}
	}

	public int getRequestId() {
		// The long value is narrowed to 32 bits.
		return (int) ((SnmpInteger) get(0)).getValue();
	}

	public int getErrorStatus() {
		return (int) ((SnmpInteger) get(1)).getValue();
	}

	public SnmpSequence getVarBinds() {
		return (SnmpSequence) get(3);
	}
}
