package com.torrofen.printservice.snmp;

/** A variable binding: the sequence of an object identifier and its value. */
public class VarBind extends SnmpSequence {

	/**
	 * Encodes as SEQUENCE { name, value }. A get request passes a NullValue as the value.
	 */
	public VarBind(ObjectIdentifier oid, SnmpObject value) {
		add(oid);
		add(value);
	}
}
