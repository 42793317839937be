/*
 * Runs a license check on its own thread that gathers several values into one XML body: the app's
 * package name, version, device ID and campaign ID, the public keys of this app's signing
 * certificates and of several other named packages if they are installed, and the given token. run
 * builds that body through makeElement, makeSignatures and getSignature. It then attaches the body
 * to a POST request with 15-second timeouts and, on status 200, keeps only the digits of the first
 * reply line. Every exception is printed and passed to UEH.reportThrowable instead of propagating.
 */
package com.torrofen.printhand.licensing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ValidateInApp extends Thread{
	/**
	 * Sent as the token element of the request body; set once by the constructor.
	 */
	private String token;
	
	public ValidateInApp(String token)
	{
		this.token = token;
	}

	public void run()
	{
		HttpParams httpParams = new BasicHttpParams();
		// Connect and socket-read timeouts are both 15000 ms, so a stalled connection ends after
		// 15 seconds with an exception handled by the catch below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);		

		HttpClient client = new DefaultHttpClient(httpParams);

		String EMPTY = "";
		StringBuilder builder = null;
		
		try {
			HttpPost httpPost = null;
			// For packages that are not installed, getSignature returns an empty array, so their
			// elements are absent. com.android.protips is queried with system set, so a
			// system-flagged copy contributes an empty value.
			StringEntity entity = new StringEntity(
					
				"<data xmlns=\"\">" + 						  
				makeElement("package", PrintHand.getContext().getPackageName(), null) 		
				+ makeElement("version", getVersion(), null) 		
				+ makeElement("devId", PrintHand.getDeviceID(), null) 
				+ makeElement("company", PrintHand.getCampaignID(), null)
				+ makeSignatures("signature", getSignature("com.torrofen.printhand", false))
				
				+ makeSignatures("freedom", getSignature("cc.cz.madkite.freedom", false))
				
				+ makeSignatures("freedom", getSignature("cc.madkite.freedom", false))
				+ makeSignatures("blackmart", getSignature("org.blackmart.market", false))
				+ makeSignatures("luckypatcher", getSignature("com.android.protips", true))
				+ makeSignatures("luckypatcher", getSignature("com.dimonvideo.luckypatcher", false))
				+ makeElement("token", token, null)
				+ "</data>", "utf-8");
			httpPost.setEntity(entity);		

			// read content
			BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
			builder = new StringBuilder();
			for (String line = null; (line = in.readLine()) != null;) {
			    builder.append(line);
			}
			in.close();
			
			System.out.println("!!! entity length " + builder.length());
			
			
			HttpResponse httpResponse = client.execute(httpPost);

			int statusCode = httpResponse.getStatusLine().getStatusCode(); 

			if (statusCode == 200) { 
				HttpEntity response = httpResponse.getEntity();
				
				// read content
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(response.getContent()));
				// Only the first line of the reply is read.
				EMPTY = buffReader.readLine();
				System.out.println("!!! ValidateInApp readline " + EMPTY);
				buffReader.close();
				
				// keep only the digits of the response
				char charArray[] = EMPTY.toCharArray();
				EMPTY = "";
				// Example: a reply of "ok:42" becomes "42"; a reply of zero or one character
				// returns here without filtering.
				if (charArray.length > 1){
					for (int i = 0; i < charArray.length; i++){
						if (charArray[i] >= '0' && charArray[i] <= '9'){
							EMPTY = EMPTY + charArray[i];
						}
					}
				} else return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			UEH.reportThrowable(ex);
		} 
	}
	
	/**
	 * Wraps entries in elements named nodeName; an empty array, as getSignature returns for a
	 * missing package, yields an empty string.
	 */
	private String makeSignatures(String nodeName, String[] data){
		String result = "";
		for (int i = 0; i < data.length; i++) {

			result = makeElement(nodeName, data[i], null);
		}
		return result;
	}
	
	/**
	 * Returns one string per signing certificate of the package: each signature's bytes are parsed
	 * as X.509 and the public key's toString is kept. If the package is absent, the lookup throws,
	 * the error is reported, and an empty array is returned.
	 */
	private String[] getSignature(String packageName, boolean system) {
		ArrayList<String> signatures = new ArrayList<String>();
		try {
			String certName = "";
			PackageInfo pi = PrintHand.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
				for (Signature sign : pi.signatures) {
					InputStream input = new ByteArrayInputStream(sign.toByteArray());
					CertificateFactory cf = CertificateFactory.getInstance("X509");
					X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
					// when system is set, only apps without the system flag report their key
					if (system && (pi.applicationInfo.flags & 1) != 1) {
						certName = cert.getPublicKey().toString();
					}
					if (!system) {
						certName = cert.getPublicKey().toString();
					}
					// certName starts empty and carries over between iterations, so when system is
					// set and the app has the system flag, each certificate adds an empty string.
					signatures.add(certName);
				}
			}
		} catch (Exception ex) {
			if (!ex.getMessage().contains(packageName)) {
				System.out.println("!!! FAKE PACKAGE NAME ");
			}
			ex.printStackTrace();
			UEH.reportThrowable(ex);
		}
		return signatures.toArray(new String[signatures.size()]);
	}
	
	/**
	 * Builds "<name attrs>value</name>" by concatenation, for example ("token", "abc", null) gives
	 * "<token>abc</token>"; the value is inserted as given.
	 */
	private String makeElement(String nodeName, String nodeValue, String attributes) {
		String result = "<" + nodeName;
		if (attributes != null && attributes != "") {
			result += " " + attributes;
		}
		result += ">" + nodeValue + "</" + nodeName + ">";
		return result;
	}
	
	/**
	 * Returns this app's versionName, or an empty string if the package lookup fails.
	 */
	private String getVersion() {
		String result = "";
		try {
			PackageInfo pi = PrintHand.getContext().getPackageManager().getPackageInfo(PrintHand.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
			result = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
		return result;
	}
}
