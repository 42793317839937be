/*
 * HTTP request abstraction. Callers set a timeout, headers and a form or raw body, call post or
 * get, then execute to read the status and body, and release at the end. BoxAuthorizer uses it in
 * that order.
 */
package com.torrofen.cloudapi.http;

import java.io.IOException;
import java.io.InputStream;

public interface Connection {
    void setTimeout(int timeout);

    void addHeader(String name, String value);

    InputStream getInputStream();

    int getResponseCode();

    void execute();

    String getResponseBody();

    String getResponseMessage();

    int getContentLength();

    void addFormField(String name, String value);

    void setBody(byte[] body);

    void post(String url) throws IOException;

    void get(String url) throws IOException;

    void release();
}
