/*
 * Transport variant that loads the GDHttpClient class by name and drives it through reflection, so
 * this class compiles without that library on the classpath. getResponse creates the client and
 * passes it to makeRequest. makeRequest sets connection and socket timeouts on the client's
 * parameters and looks up its execute method. Exceptions from the reflective calls are printed and
 * not rethrown.
 */
package com.torrofen.printservice.secure;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * HTTP transport
 *
 */
public class HttpTransportGD extends HttpTransportClientBase {

	/**
	 * Holds the instance built in getResponse; it is typed Object because its class is reached
	 * only by reflection.
	 */
	private Object httpclient;
	private Object httpRequest;

	/**
	 * 
	 * @param context
	 */
	public HttpTransportGD(Context context) {
		super(context);
	}

	public void getResponse() {
		super.getResponse();

        try {
            // check that the Good Dynamics web client is available
            Class cGDHttpClient = Class.forName("com.good.gd.net.GDHttpClient");
            // Needs a public no-argument constructor. If the class is absent,
            // ClassNotFoundException lands in the catch below and makeRequest is not called.
            httpclient = cGDHttpClient.getConstructor().newInstance();

            // perform request
            makeRequest(httpclient);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Because the argument is typed Object, getResponse's call resolves to this overload rather
     * than the inherited makeRequest(HttpClient).
     */
    public void makeRequest(Object httpclient) throws IOException {

        try {
            Class cGDHttpClient = Class.forName("com.good.gd.net.GDHttpClient");
            Method gmGDHttpParams = cGDHttpClient.getMethod("getParams");
            Object params = gmGDHttpParams.invoke(httpclient);

            // setParameter is resolved on BasicHttpParams. The object returned by getParams must
            // be that class or a subclass, otherwise invoke throws IllegalArgumentException, which
            // the final catch handles.
            Class cBasicHttpParams = Class.forName("com.good.gd.apache.http.params.BasicHttpParams");
            Method gmSetParameter = cBasicHttpParams.getMethod("setParameter", String.class, Object.class);
            // timeout is boxed to Integer. These keys are the string values of the
            // CoreConnectionPNames constants that the Apache-based base class uses.
            gmSetParameter.invoke(params, "http.connection.timeout", timeout);
            gmSetParameter.invoke(params, "http.socket.timeout", timeout);

            Class cHttpUriRequest = Class.forName("com.good.gd.apache.http.client.methods.HttpUriRequest");
            Class cHttpClient = Class.forName("com.good.gd.apache.http.client.HttpClient");
            cHttpClient.getMethod("execute", cHttpUriRequest);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void disconnect() {
		super.disconnect();
	}

}
