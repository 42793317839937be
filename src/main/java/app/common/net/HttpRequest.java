/*
 * Wraps a single HttpURLConnection to build, send and read one HTTP request at a time. Callers set
 * options such as timeout, headers, form params, a body or body file and a user agent, then call
 * get, post or send, which opens the connection if none exists, applies the non-null options,
 * writes either the form params or the body, and connects. fetchResponse, or complete, then fills
 * the response fields and stream, and getResponseBody reads and caches the text. disconnect drops
 * the connection and calls reset, which clears only per-request body and response state. Checked
 * IOExceptions leave as unchecked throws through sneakyThrow.
 */
package app.common.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class HttpRequest {



    /**
     * send passes name() to setRequestMethod, so each constant must be a valid HTTP verb; only
     * POST makes send read bodyFile.
     */
    public enum HttpMethod {
        POST,
        GET,
        PUT,
        DELETE
    }

    //request properties
    protected ArrayList<HttpHeader> headers;
    /**
     * Created on the first addParam and may hold repeated names; when non-empty, send writes these
     * instead of body.
     */
    protected ArrayList<BasicNameValuePair> params;
    /**
     * Milliseconds, used for both the connect and the read timeout, so the default allows 30 s for
     * each.
     */
    protected int timeout = 30000;
    /**
     * A null here and in the other boxed options means the connection default is kept; send
     * applies only non-null values.
     */
    protected Boolean doInput = null;
    protected Boolean doOutput = null;
    protected String userAgent = null;
    protected Boolean instanceFollowRedirects = null;
    protected Integer fixedLengthStreamingMode = null;
    protected byte[] body = null;
    protected File bodyFile = null;
    protected Context context = null;

    // response
    protected int responseCode = 0;
    protected String responseBody = null;
    protected String responseMessage = null;
    protected int contentLength = 0;
    protected String contentEncoding;
    protected String contentType;
    protected InputStream responseStream = null;

    // counter of instances
    protected static int instanceCount = 0;

    public HttpRequest(Context context) {
        this.context = context;
        instanceCount++;
    }


    public final void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final int getContentLength() {
        return contentLength;
    }

    public final String getContentType() {
        return contentType;
    }

    public final InputStream getInputStream() {
        return responseStream;
    }

    /**
     * Requires a connection opened by send first. A ProtocolException from changing the method is
     * rethrown unchecked.
     */
    public OutputStream getOutputStream() {
        try {
            if(!"POST".equalsIgnoreCase(connection.getRequestMethod()))
                connection.setRequestMethod("POST");
            return connection.getOutputStream();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Does nothing without a connection. If a call throws, the fields read before it stay set and
     * the later ones keep their previous values. When no response code was obtained, the stack
     * trace is printed and the exception is rethrown; otherwise the error stream becomes the
     * response stream.
     */
    public void fetchResponse() {
        log("get response");
        if (connection != null) {
            try {
                // getResponseCode goes first because it sends the request and reads the status;
                // with a 404, responseCode becomes 404, getInputStream then throws, and the catch
                // switches to the error stream.
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
                contentLength = connection.getContentLength();
                contentEncoding = connection.getContentEncoding();
                contentType = connection.getContentType();
                responseStream = connection.getInputStream();
            } catch (Exception e) {
                // A status line that is not valid HTTP makes getResponseCode return -1, which is
                // not 0, so that case also takes the error-stream path.
                if (responseCode == 0) {
                    e.printStackTrace();
                    throw sneakyThrow(e);
                }
                responseStream = connection.getErrorStream();
            } finally {
                log("Response from server " + responseCode + " " + responseMessage + "; contentEncoding: " + contentEncoding + "; contentType: " + contentType + ";  contentLength: " + contentLength);
            }
        }
    }

    /**
     * Subclasses may override this hook; here it only reads the response.
     */
    public void complete() {
        fetchResponse();
    }

    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * The stream is consumed once, closed, and the text is cached. Line breaks are kept as
     * received. The default charset is used to decode.
     */
    public final String getResponseBody() {
        if (responseBody != null) {
            return responseBody;
        }

        // Null when no response was fetched or the error stream was null.
        if (responseStream == null) {
            return null;
        }

        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(responseStream));
            char[] buffer = new char[4096];
            int count;
            // Reads 4096-char chunks until read returns -1.
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Nothing is cached on failure, so a later call tries the stream again.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        responseBody = builder.toString();
        return responseBody;
    }

    public final String getResponseMessage() {
        return responseMessage;
    }

    /**
     * An explicit user agent wins; otherwise, for package com.example.app at version 1.2, the
     * result is Android_PrintService_com.example.app_1.2.
     */
    public final String getUserAgent() {

        if (userAgent != null) {
            return userAgent;
        }

        if (context == null) {
            return null;
        }

        return "Android_PrintService_" + context.getApplicationInfo().packageName + "_" + getAppVersion();
    }

    /**
     * Returns null only without a context and "" when the package lookup throws.
     */
    protected final String getAppVersion() {
        String res = "";
        if (context == null) {
            return null;
        }
        try {
            res = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }


    public boolean isNotFound() {
        return responseCode == 404;
    }

    /**
     * A code of 0 also counts as success, which covers a request whose response was never fetched.
     */
    public boolean isSuccess() {
        return responseCode == 200 || responseCode == 0;
    }



    public boolean isSuccessful() {
        return isSuccess();
    }

    /**
     * For params (a,"1") and (b,"x y") the body is a=1&b=x+y, since URLEncoder writes a space as
     * '+'. The text is ASCII after encoding, so getBytes yields the same bytes in any
     * ASCII-compatible default charset.
     */
    protected void writeFormParams() {

        try {
            // Set before writing because the request properties cannot change once the output
            // stream is open; this replaces any Content-Type given through addHeader.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            StringBuilder formParams = new StringBuilder();
            boolean first = true;
            if (params != null) {
                for (BasicNameValuePair nvp : params) {
                    if (!first)
                        formParams.append('&');
                    else
                        first = false;
                    formParams.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
                    formParams.append('=');
                    formParams.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
                }
            }
            writeBody(formParams.toString().getBytes());
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

    }

    // the value is only unboxed, not stored
    public final void setUnusedValue(Integer value) {
        value.intValue();
    }

    public final void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    /**
     * Only sends; the response still has to be read with fetchResponse or complete.
     */
    public final void post(String url) {
        send(url, HttpMethod.POST);
    }

    /**
     * Replaces any earlier body, though a bodyFile still overrides it on POST.
     */
    public final void setBodyText(String bodyText) throws UnsupportedEncodingException {
        this.body = bodyText.getBytes("UTF-8");
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setInstanceFollowRedirects(Boolean instanceFollowRedirects) {
        this.instanceFollowRedirects = instanceFollowRedirects;
    }

    /**
     * Names match case-sensitively and only the first value for a name is kept:
     * addHeader("Accept","a") then addHeader("Accept","b") leaves "a".
     */
    public final void addHeader(String name, String value) {
        if (headers == null) {
            headers = new ArrayList<HttpRequest.HttpHeader>();
        }
        HttpHeader header = new HttpHeader(name, value);
        if (!this.headers.contains(header)) {
            headers.add(header);
        }
    }

    /**
     * The byte count written by send must match this length.
     */
    public void setFixedLengthStreamingMode(int fixedLengthStreamingMode) {
        this.fixedLengthStreamingMode = fixedLengthStreamingMode;
    }


    public final void setBodyFile(File bodyFile) {
        this.bodyFile = bodyFile;
    }

    public final void setBody(byte[] bytes) {
        this.body = bytes;
    }

    public final void addParam(String name, String value) {
        if (params == null) {
            params = new ArrayList<BasicNameValuePair>();
        }
        params.add(new BasicNameValuePair(name, value));
    }

    /**
     * Headers, params, timeout, doInput, doOutput and user agent are kept, so they carry over to
     * the next request.
     */
    public void reset() {
        body = null;
        bodyFile = null;
        responseCode = 0;
        contentLength = 0;
        responseMessage = null;
        responseStream = null;
        contentEncoding = null;
        contentType = null;
        responseBody = null;
        fixedLengthStreamingMode = null;
        instanceFollowRedirects = null;
    }

    public final void get(String url) {
        send(url, HttpMethod.GET);
    }


    /**
     * All properties are set before any body is written because opening the output stream
     * connects. An existing connection is reused and url is then ignored, so disconnect is needed
     * before a different URL.
     */
    protected void send(String url, HttpMethod method) {
        log(HttpRequest.class.getSimpleName() + " " + method.toString() + ": " + url);
        try {
            if (connection == null) {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (doInput != null) {
                log("doInput: " + doInput);
                connection.setDoInput(doInput);
            }
            if (doOutput != null) {
                log("doOutput: " + doOutput);
                connection.setDoOutput(doOutput);
            }
            if (headers != null) {
                for (HttpRequest.HttpHeader header : headers) {
                    log("Header: " + header.name + " = " + header.value);
                    connection.addRequestProperty(header.name, header.value);
                }
            }
            connection.setRequestMethod(method.name());
            if (getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", getUserAgent());
            }
            if (instanceFollowRedirects != null) {
                log("instanceFollowRedirects: " + instanceFollowRedirects);
                connection.setInstanceFollowRedirects(instanceFollowRedirects);
            }
            if (fixedLengthStreamingMode != null) {
                log("fixedLengthStreamingMod: " + fixedLengthStreamingMode);
                connection.setFixedLengthStreamingMode(fixedLengthStreamingMode);
            }
            // For GET, PUT and DELETE the file is ignored and any body set directly is used.
            if (bodyFile != null) {
                if (method.equals(HttpMethod.POST)) {
                    body = HttpRequest.readFileBytes(bodyFile);
                }
            }
            // Non-empty params win, and body is then not written at all.
            if (params != null && params.size() > 0) {
                for (BasicNameValuePair pair : params) {
                    log(pair.getName() + "=" + pair.getValue());

                }
                // Forced on because writing needs output enabled, overriding a doOutput of false.
                connection.setDoOutput(true);
                writeFormParams();
            } else if (body != null) {
                log("Write request bytes " + body.length);
                connection.setDoOutput(true);
                writeBody(body);
            }
            // Opens the connection for requests without a body; it does not read the response.
            connection.connect();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }


    // raw bytes
    public static byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longLength = f.length();
            int length = (int) longLength;
            // A 3 GB file has length 3221225472, which casts to a negative int, so the two differ
            // and the call throws.
            if (length != longLength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            // Runs even when readFully throws at an unexpected end of file.
            f.close();
        }
    }

    /**
     * The stream is neither flushed nor closed here; the request finishes when fetchResponse reads
     * the response.
     */
    protected void writeBody(byte[] body) throws IOException {
        connection.getOutputStream().write(body);
    }

    /**
     * reset then clears the response fields, so the response body should be read before this call.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        reset();
        log("connection has been closed");
    }


    // logging is disabled
    protected final void log(String msg) {
    }


    // no-op
    public final void onFlagChanged(Boolean flag) {

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Null until send opens it and again after disconnect; send, writeBody, writeFormParams,
     * getOutputStream and fetchResponse all use it.
     */
    private HttpURLConnection connection = null;

    /**
     * equals and hashCode use only name, which is how addHeader detects duplicates regardless of
     * value.
     */
    static class HttpHeader {
        public String name;
        public String value;

        public HttpHeader(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Gives 31 for a null name, otherwise 31 plus the name's hash.
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            HttpHeader other = (HttpHeader) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }


    }


}
