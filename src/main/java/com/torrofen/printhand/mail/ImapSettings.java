package com.torrofen.printhand.mail;

import com.torrofen.printhand.mail.store.ImapStore;

/**
 * Declares what an IMAP store is set up with: host, port, security, auth type and credentials,
 * plus path prefix and delimiter values that have setters as well as getters, and a compression
 * check per type.
 */
public interface ImapSettings {

    public String getHost();

    public int getPort();

    public int getConnectionSecurity();

    public ImapStore.AuthType getAuthType();

    public String getUsername();

    public String getPassword();

    public String getCombinedPrefix();

    public void setCombinedPrefix(String prefix);

    public String getPathPrefix();

    public void setPathPrefix(String prefix);

    public void setPathDelimeter(String delimeter);

    public String getPathDelimeter();

    public boolean useCompression(int type);
}
