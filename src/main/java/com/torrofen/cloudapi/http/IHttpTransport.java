/*
 * Abstracts one HTTP exchange: parameters, headers, timeout and body are set, a GET or POST is
 * issued by URL, and then the response code, message, text, length and body stream are read before
 * the connection is released.
 */
package com.torrofen.cloudapi.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public interface IHttpTransport {

    void addParam(String key, String value);
    void addRequestProperty(String key, String value);
    void setTimeout(int timeout);
    void get(String url) throws IOException;
    void post(String url) throws IOException;
    void setRequestBytes(byte[] bytes);
    void getResponse() throws InterruptedIOException;
    int getContentLength();
    InputStream getInputStream();
    void disconnect();
    int getResponseCode();
    String getResponseData();
    String getResponseMessage();

}
