package com.torrofen.printhand.mail;

/**
 * Receives progress for each message as it starts and finishes, then one call with the total.
 */
public interface MessageRetrievalListener {
    void messageStarted(String num, int number, int ofTotal);

    void messageFinished(Message message, int number, int ofTotal);

    void messagesFinished(int total);
}
