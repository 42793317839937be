package com.torrofen.printhand.mail;

/**
 * A mail message as the store hands it over: a MIME part with its own header.
 */
public abstract class Message extends MimePart {
}
