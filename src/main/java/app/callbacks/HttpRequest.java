/*
 * Holds the parts of an outgoing HTTP request: target URL, method, headers, query parameters and
 * an optional body stream. Query parameters keep insertion order and are turned into an encoded
 * query string on demand. The body is held as a stream that setBody replaces and releaseBody
 * closes.
 */
package app.callbacks;

import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    private URL url = null;
    private HttpMethod method = null;
    private InputStream body = null;
    private Map<String, String> headers = null;
    private boolean enabled = true;
    private Map<String, String> queryParams;


    public HttpRequest() {
        headers = new HashMap<>();
        queryParams = new LinkedHashMap<>();
    }

    public HttpRequest(URL url, HttpMethod method, Map<String,String> queryParams) {
        this();

        this.url = url;
        this.method = method;
        setMethod(method);

        // Replaces the empty ordered map made by the no-argument constructor, so the caller's map,
        // possibly null, is used as given.
        this.queryParams = queryParams;
    }


    public void setUrl(URL url) {
        this.url = url;
    }
    public void setQueryParams(Map<String,String> queryParams) {
        this.queryParams = queryParams;
    }
    public Map<String,String> getQueryParams() {
        return queryParams;
    }

    public String getQueryString() {
        if(queryParams == null)
            return null;
        Iterator it = queryParams.entrySet().iterator();
        Uri.Builder builder = new Uri.Builder();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
           builder.appendQueryParameter((String)pair.getKey(), (String)pair.getValue());
        }
        String queryString = builder.build().toString();
        // The builder renders only a query, prefixed with a question mark, so the first character
        // is dropped: {q=cat, n=2} becomes "?q=cat&n=2" and then "q=cat&n=2".
        if(!queryString.isEmpty())
            queryString = queryString.substring(1);
        return queryString;
    }


    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }


    public URL getUrl () {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public InputStream getBody() {
        return body;
    }

    public void addQueryParam(String key, String value) {
        if(queryParams == null)
            queryParams = new LinkedHashMap<>();
        // The first value wins: adding a=1 then a=2 keeps 1, though a key mapped to null can still
        // be overwritten.
        if (queryParams.get(key) == null)
           queryParams.put(key,value);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setBody(byte[] data) {
        // A null array leaves the current body in place; otherwise the old stream is closed
        // quietly before being replaced.
        if(data != null) {
            IOUtils.closeQuietly(body);
            body = new ByteArrayInputStream(data);
        }
    }

    public void releaseBody() {
        IOUtils.closeQuietly(body);
        body = null;
    }
}
