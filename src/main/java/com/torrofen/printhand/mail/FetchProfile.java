package com.torrofen.printhand.mail;

import java.util.ArrayList;

/**
 * What a fetch brings of each message: the flags, the envelope, the MIME structure, the body.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {

	/**
	 * Duplicates are harmless, since Folder.fetch only asks contains.
	 */
	public enum Item {
		FLAGS,
		ENVELOPE,
		STRUCTURE,
		/** The body, as much as a message list needs. */
		BODY_SANE,
		BODY
	}
}
