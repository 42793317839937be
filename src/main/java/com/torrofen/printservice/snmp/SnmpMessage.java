package com.torrofen.printservice.snmp;

/** An SNMP message: version (0 = SNMPv1), community and the PDU. */
public class SnmpMessage extends SnmpSequence {

	public SnmpMessage(int version, String community, SnmpPdu pdu) {
		add(new SnmpInteger(version));
		add(new OctetString(community));
		add(pdu);
	}

	/** From a decoded message sequence. */
	public SnmpMessage(SnmpObject decoded) throws SNMPBadValueException {
		// A message must be a three-item sequence whose last item is a sequence. The PDU's own
		// shape is checked by SnmpPdu.
		if (!(decoded instanceof SnmpSequence) || ((SnmpSequence) decoded).size() != 3
				|| !(((SnmpSequence) decoded).get(2) instanceof SnmpSequence)) {
			throw new SNMPBadValueException("not an SNMP message");
		}
		SnmpSequence sequence = (SnmpSequence) decoded;
		add(sequence.get(0));
		add(sequence.get(1));
		add(new SnmpPdu((SnmpSequence) sequence.get(2)));
	}

	/**
	 * Both constructors put an SnmpPdu third, so this cast holds.
	 */
	public SnmpPdu getPdu() {
		return (SnmpPdu) get(2);
	}
}
