/*
 * Connection backed by HttpURLConnection. It gathers the timeout, headers, form fields or a raw
 * body, and sends them when post or get is called. execute then captures the status, message,
 * length and response stream. The underlying connection is opened on the first send and kept in a
 * field. getResponseBody reads the stream once and caches the text. reset clears the response
 * state and the raw body but keeps the headers, form fields and timeout.
 */
package com.torrofen.cloudapi.http;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class HttpConnection implements Connection {

    private enum HttpMethod {
        POST, GET, PUT, DELETE
    }

    /**
     * Opened by the first sendRequest and reused by later sends on this instance.
     */
    private HttpURLConnection connection = null;

    private int timeout = 30000;
    private byte[] body = null;
    private int responseCode = 0;
    private String responseBody = null;
    private String responseMessage = null;
    private InputStream responseStream = null;
    private int contentLength = 0;
    protected ArrayList<Pair<String, String>> formFields;
    private Collection<Pair<String, String>> headers;


    /**
     * Encodes each field as name=value with URLEncoder and joins them with '&'. For example,
     * ("a","1 2") and ("b","x&y") give "a=1+2&b=x%26y". It sets the form Content-Type itself, and
     * writes an empty body when there are no fields.
     */
    private void writeFormBody() throws IOException {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder paramsBuilder = new StringBuilder();

        if (formFields != null) {
            boolean first = true;
            for (Pair<String, String> field : formFields) {
                if (!first) {
                    paramsBuilder.append('&');
                }
                paramsBuilder
                        .append(URLEncoder.encode(field.first, "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(field.second, "UTF-8"));
                first = false;
            }

        }
        connection.getOutputStream().write(paramsBuilder.toString().getBytes());
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new ArrayList<>();
        }
        Pair<String, String> header = android.util.Pair.create(name, value);
        // Pair equality compares both name and value. An identical header is therefore added only
        // once, but the same name with a different value is kept as a second entry.
        if (!headers.contains(header)) {
            headers.add(header);
        }
    }

    @Override
    public InputStream getInputStream() {
        return responseStream;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Reading the response code is what performs the request. The code, message and length are
     * stored before getInputStream, which throws for error statuses. In that case responseStream
     * stays null while responseCode still holds the status. Exceptions are printed only when no
     * code was received.
     */
    @Override
    public void execute() {
        if (connection != null) {
            try {
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
                contentLength = connection.getContentLength();
                responseStream = connection.getInputStream();
            } catch (SocketTimeoutException e) {
                // A timeout is a failed response and is handled like other errors.
                if (responseCode == 0) {
                    e.printStackTrace();
                }
            } catch (InterruptedIOException e) {
                // Other interrupted I/O is rethrown unchanged through sneakyThrow, because execute
                // declares no checked exceptions. Timeouts never reach this catch, since
                // SocketTimeoutException is a subclass handled by the earlier catch.
                throw HttpConnection.<RuntimeException>sneakyThrow(e);
            } catch (Exception e) {
                if (responseCode == 0) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drains responseStream once with a 4096-char buffer and the platform default charset, then
     * caches the text so later calls return the cache. Returns null if execute stored no stream.
     * On a read error, it returns whatever text was read before the error.
     */
    @Override
    public String getResponseBody() {
        if (responseBody == null) {
            if (responseStream == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(responseStream));
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            responseBody = builder.toString();
        }
        return responseBody;
    }

    @Override
    public String getResponseMessage() {
        return responseMessage;
    }

    @Override
    public int getContentLength() {
        return contentLength;
    }

    @Override
    public void addFormField(String name, String value) {
        if (formFields == null) {
            formFields = new ArrayList<>();
        }
        formFields.add(
                android.util.Pair.create(name, value)
        );
    }

    @Override
    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public void post(String url) throws IOException {
        sendRequest(url, HttpMethod.POST);
    }

    @Override
    public final void get(String url) throws IOException {
        sendRequest(url, HttpMethod.GET);
    }

    @Override
    public void release() {
        reset();
    }

    public void reset() {
        body = null;
        responseCode = 0;
        contentLength = 0;
        responseMessage = null;
        responseStream = null;
        responseBody = null;
    }

    /**
     * The timeout applies to both connect and read, and headers and method are set again on each
     * send. Form fields take precedence, so the raw body is ignored whenever any field is present.
     * With neither, nothing is written to the output.
     */
    private void sendRequest(String url, HttpMethod method) throws IOException {
        if (connection == null) {
            connection = (HttpURLConnection) new URL(url).openConnection();
        }

        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        if (headers != null) {
            for (android.util.Pair<String, String> header : headers) {
                connection.addRequestProperty(header.first, header.second);
            }
        }

        connection.setRequestMethod(method.name());

        if (formFields != null && formFields.size() > 0) {
            connection.setDoOutput(true);
            writeFormBody();
        } else if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }

        connection.connect();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the unchecked cast does nothing
        // and the original checked exception is thrown. The RuntimeException return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
