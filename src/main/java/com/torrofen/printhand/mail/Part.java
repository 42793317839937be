package com.torrofen.printhand.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Describes one MIME part of a mail message: its type and size, headers that can be set, added,
 * removed or read back as an array because addHeader lets one name hold several values, a body
 * that can be replaced, and writeTo to serialize the whole part to a stream.
 */
public interface Part {

    public String getMimeType() throws MessagingException;

    public int getSize();

    /**
     * Tells whether this part has the given MIME type.
     */
    public boolean isMimeType(String mimeType) throws MessagingException;

    public void setHeader(String name, String value) throws MessagingException;

    public void addHeader(String name, String value) throws MessagingException;

    public void removeHeader(String name) throws MessagingException;

    public String[] getHeader(String name) throws MessagingException;

    public String getContentType() throws MessagingException;

    public String getContentId() throws MessagingException;

    public String getDisposition() throws MessagingException;

    public void setBody(Body body) throws MessagingException;

    public Body getBody();

    public void writeTo(OutputStream out) throws IOException, MessagingException;

}
