package com.torrofen.cloudapi.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The IHttpTransport form of a Connection: params are form fields, request properties headers.
 */
public class ConnectionTransport implements IHttpTransport {

    /**
     * One connection per transport; disconnect releases it.
     */
    private final Connection connection;

    public ConnectionTransport(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void addParam(String key, String value) {
        // Params become form fields of the request body.
        connection.addFormField(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addHeader(key, value);
    }

    @Override
    public void setTimeout(int timeout) {
        connection.setTimeout(timeout);
    }

    @Override
    public void get(String url) throws IOException {
        connection.get(url);
    }

    @Override
    public void post(String url) throws IOException {
        connection.post(url);
    }

    @Override
    public void setRequestBytes(byte[] bytes) {
        connection.setBody(bytes);
    }

    @Override
    public void getResponse() {
        // Sends the request; response code, body and stream are read after this.
        connection.execute();
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public InputStream getInputStream() {
        return connection.getInputStream();
    }

    @Override
    public void disconnect() {
        connection.release();
    }

    @Override
    public int getResponseCode() {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseData() {
        return connection.getResponseBody();
    }

    @Override
    public String getResponseMessage() {
        return connection.getResponseMessage();
    }
}
