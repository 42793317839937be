package com.rensalix.n5library.printer;

/**
 * The printer operation an answer from the service refers to (its opcode).
 */
public enum PrtActions {
	NOP(0);

	private final int value;

	PrtActions(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Null for an opcode that no action has.
	 */
	public static PrtActions getByValue(int value) {
		// Linear search over all actions. With only NOP defined, any opcode other than 0 gives
		// null.
		for (PrtActions action : values()) {
			if (action.value == value) {
				return action;
			}
		}
		return null;
	}
}
