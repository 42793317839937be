/*
 * Carries the result of one HTTP exchange: status code, URL, headers, body bytes and transferred
 * byte count, plus a cancelled flag and any error. Network tasks fill it through the setters, some
 * of them package-private, and callers read it afterwards.
 */
package app.callbacks;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    protected ByteBuffer data = null;
    protected int statusCode = 0;
    protected URL url = null;
    protected Map<String, List<String>> responseHeaders = null;
    protected int bytesTransferred = 0;
    void setExpectedLength(int len) {

    }

    private boolean cancelled = false;
    private Exception error = null;

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }


    public byte[] getData() {

        if(this.data != null) {
            // Returns the whole backing array of the buffer, ignoring its position and limit. A
            // buffer without an accessible array, such as a read-only or direct one, makes array()
            // throw.
            return this.data.array();
        }
        else {
            return null;
        }
    }

    public String getDataString() {
        String result = null;
        if(this.data != null) {
            try {
                // Decodes the whole backing array as UTF-8; without data the result is null.
                result = new String(this.data.array(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If the charset lookup fails, the error is logged and null is returned.
                com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger.log(com.adobe.creativesdk.foundation.internal.utils.logging.Level.ERROR,
                        HttpResponse.class.getName(), "Error during getDataString operation", e);
            }
        }
        return result;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return this.responseHeaders;
    }

    public Exception getError() {
        return error;
    }

    public int getStatusCode(){
        return statusCode;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setError(Exception error) {
        this.error = error;

    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponseHeaders(Map<String, List<String>> headers) {
        this.responseHeaders = headers;
    }



    public int getBytesTransferred() {
        return bytesTransferred;
    }

    void setBytesTransferred(int bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }
}
