package com.torrofen.printhand.mail;

/**
 * The flags a mail server keeps on a message; they travel by constant name.
 */
public enum Flag {
	/**
	 * Renaming a constant changes the name it travels by.
	 */
	DELETED,
	SEEN,
	ANSWERED,
	FLAGGED,
	DRAFT,
	RECENT
}
