/*
 * Finds printers on a business print server over SOAP and reports them to a BusinessListener.
 * run() checks the network, then starts one worker thread: nearby search, registration or login.
 * Each worker first fetches the server config, which also swaps a pending access code for a
 * service URL. It switches to HTTPS when the server allows SSL, then sends its own request and
 * ends with listener.onComplete. The workers share and overwrite serviceUrl, client, token, user
 * and printers. The client must be rebuilt whenever serviceUrl changes, so later requests reach
 * the new address.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.torrofen.printservice.BusinessListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.BusinessAddress;
import com.torrofen.printservice.util.SoapClient;
import com.torrofen.printservice.util.SoapRequest;
import com.torrofen.printservice.util.UserInfo;

import app.common.XmlParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusinessPrinterSearch extends DiscoverThread {

	/**
	 * Static, so every instance reads and writes the same URL; each SoapClient built in this class
	 * takes its value at construction time.
	 */
	public static String serviceUrl = "";
	private SharedPreferences prefs;
	private String clientName;
	BusinessListener listener;
	private String token;
	protected SoapClient client;
	private UserInfo user;
	private Vector<Printer> printers;
	public String login;
	public String password;
	private String latitude;
	private String longitude;
	/**
	 * Holds a code typed in place of a server URL; it stays non-null until resolveAccessCode
	 * exchanges it.
	 */
	private String accessCode;
	
	private boolean registering = false;
	private boolean nearby = false;
	/**
	 * Keys become element names under the user element of UserRegister, except groupId, which is
	 * sent separately and then removed.
	 */
	private Map registrationFields;
	
	/**
	 * Login constructor. clientName gets the app version appended, e.g. "Client" with version
	 * "3.0" becomes "Client 3.0". setServerUrl must run before the SoapClient is built, because
	 * the client takes serviceUrl.
	 */
	public BusinessPrinterSearch(Context context, int timeout, SharedPreferences prefs, String clientName, String login, String password, String url, boolean code, BusinessListener listener) {
		super(context, timeout, "business", null);
		this.prefs = prefs;
		this.clientName = clientName + " " + getAppVersion();
		this.listener = listener;
		printers = new Vector<Printer>();
		this.login = login;
		this.password = password;
		setServerUrl(url, code);
		client = new SoapClient(serviceUrl, "PS4Android 10.6.7");
	}
	
	/**
	 * Config-only constructor: it starts ConfigFetchThread at once and leaves prefs, printers and
	 * the credentials unset.
	 */
	public BusinessPrinterSearch(Context context, int timeout, String url, boolean code, BusinessListener listener) {
		super(context, timeout, "business", null);
		setServerUrl(url, code);
		this.listener = listener;
		client = new SoapClient(serviceUrl, "PS4Android 10.6.7");
		new ConfigFetchThread().start();
	}

	// register
	public BusinessPrinterSearch(Context context, int timeout, SharedPreferences prefs, String clientName, 
			String login, String password, String url, boolean code,
			String email, String groupId, String nick, String phone, String country, String zip, String address, String state, String city,
			BusinessListener listener) {
		super(context, timeout, "business", null);
		// The login is sent as "name", while the email is kept as the login field.
		registrationFields = new HashMap();
		registrationFields.put("name", login);
		registrationFields.put("password", password);
		registrationFields.put("nick", nick);
		registrationFields.put("mail", email);
		registrationFields.put("phone", phone);
		registrationFields.put("country", country);
		registrationFields.put("zip", zip);
		registrationFields.put("address", address);
		registrationFields.put("state", state);
		registrationFields.put("city", city);
		registrationFields.put("groupId", groupId);
		
		registering = true;
		
		this.prefs = prefs;
		this.clientName = clientName + " " + getAppVersion();
		this.listener = listener;
		printers = new Vector<Printer>();
		this.login = email;
		this.password = password;
		// Unlike setServerUrl, the value is not checked here: with code true the whole string is
		// taken as an access code, otherwise it is used as the URL unchanged.
		if (code) {
			accessCode = url;
			serviceUrl = "https://server.example/paService.asmx";
		} else {
			serviceUrl = url;
		}
		client = new SoapClient(serviceUrl, "PS4Android 10.6.7");
	}

	private void setServerUrl(String url, boolean code) {
		if (url == null) url = "https://server.example/paService.asmx";
		else url = url.toLowerCase();
		if (url.equals("")) {
			serviceUrl = "https://server.example/paService.asmx";
		} else {
			if (isValidUrl(url)) {
				if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
				// A URL already ending in /paservice.asmx is left as is, so the suffix is never
				// doubled.
				if (!url.toLowerCase().endsWith("/paservice.asmx")) url = url + "/paservice.asmx";
				serviceUrl = url;
			}
			else {
				accessCode = url;
				serviceUrl = "https://server.example/paService.asmx";
			}
		}
		if (code) {
			serviceUrl = serviceUrl.replace("http://", "https://");
		}
	}
	
	/**
	 * Passes the parsed config map to onDiagnostics; on failure the stack trace is only printed
	 * and the listener hears nothing.
	 */
	class ConfigFetchThread extends Thread {
		@Override
		public void run() {
			try {
				listener.onDiagnostics(fetchServerConfig());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Clears user and printers, then resolves any access code first, so GetServerConfig goes to
	 * the resolved server. Throws with the server's message text when success is not "true".
	 */
	private Map fetchServerConfig() throws Exception {
		user = null;
		printers = null;
		Map map = new LinkedHashMap();
		
		resolveAccessCode();
		
		SoapRequest request = new SoapRequest("GetServerConfig", "Param", "data");
		request.getBody().setAttribute("echo", "favorites");

		Element data = client.send(request).getBody();
		if (!"true".equals(data.getAttribute("success"))) {
			throw new Exception("Error: " + XmlParser.getChildText(data, "message"));
		}
		
		map = parseServerConfig(data);

		return map;
	}
	
	/**
	 * The result holds the allow-registration and allow-ssl Booleans first, then one group id to
	 * name pair per group element; LinkedHashMap keeps that order. Each flag stays false unless
	 * some property with that name has text "true" in any case.
	 */
	private Map parseServerConfig(Element data) {
		Map map = new LinkedHashMap();
		
		NodeList properties = data.getElementsByTagName("property");
		boolean registrationAllowed = false;
		boolean sslAllowed = false;
		for (int i = 0; i < properties.getLength(); i++) {
			Node property = properties.item(i);
			if (property.getAttributes().getNamedItem("name").getNodeValue().equals("allow-registration")) {
				if (property.getTextContent().equalsIgnoreCase("true")) {
					registrationAllowed = true;
				} 
			}
			if (property.getAttributes().getNamedItem("name").getNodeValue().equals("allow-ssl")) {
				if (property.getTextContent().equalsIgnoreCase("true")) {
					sslAllowed = true;
				} 
			}
		}
		NodeList groups = data.getElementsByTagName("group");
		map.put("allow-registration", registrationAllowed);
		map.put("allow-ssl", sslAllowed);
		for (int i = 0, count = groups.getLength(); i < count; i++) {
			Element group = (Element) groups.item(i);
			map.put(group.getAttribute("id"), group.getAttribute("name"));
		}
		return map;
	}

	/**
	 * Runs in two phases. A config failure reports DISCOVER_ERROR and returns at once; a
	 * registration failure is stored in error and reported at the end.
	 */
	class RegisterThread extends Thread {
		
		@Override
		public void run() {
			user = null;
			printers = null;
			OperationStage resultCode = OperationStage.OK;
			String error = null;
			try {
				Map map = fetchServerConfig();
				// parseServerConfig always puts allow-ssl, so the cast finds a Boolean. The client
				// is rebuilt so that later requests use the rewritten URL.
				if ((Boolean)map.get("allow-ssl")) {
					serviceUrl = serviceUrl.replace("http://", "https://");
					client = new SoapClient(serviceUrl, "PS4Android 10.6.7");
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = OperationStage.DISCOVER_ERROR;
				PrintResult businessError = PrintResult.ERROR_BUSINESS_PRINTERS;
				businessError.setMessage(e.getMessage());
				resultCode.setResult(businessError);
				listener.onComplete(resultCode);
				return;
			}

			try {
				// After a successful fetchServerConfig, accessCode is already null, so this sends
				// nothing unless the field was set again.
				resolveAccessCode();

				SoapRequest request = new SoapRequest("UserRegister", "Param", "data");
				Element body = request.getBody();
				body.setAttribute("echo", "favorites");
				Element user = XmlParser.addChild(body, "user");
				// group is a sibling of user under the body and is removed from the map, so the
				// loop below does not also add it under user; premium-key is sent empty.
				XmlParser.addTextChild(body, "group", String.valueOf(registrationFields.get("groupId")));
				registrationFields.remove("groupId");
				XmlParser.addChild(body, "premium-key");
				// HashMap gives no fixed key order, so the order of the children under user may
				// vary.
				Object[] elements = registrationFields.keySet().toArray();
				for (Object key : elements) {
					String k = String.valueOf(key);
					String v = String.valueOf(registrationFields.get(key));
					XmlParser.addTextChild(user, k, v);
				}

				Element data = client.send(request).getBody();
				if (!"true".equals(data.getAttribute("success"))) {
					error = "Error: " + XmlParser.getChildText(data, "message");
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
			}
			if (error != null) {
				resultCode = OperationStage.DISCOVER_ERROR;
				PrintResult businessError = PrintResult.ERROR_BUSINESS_PRINTERS;
				businessError.setMessage(error);
				resultCode.setResult(businessError);
			}
			listener.onComplete(resultCode);
		}
	}

	/**
	 * On success, handleLoginResponse builds printers and calls printerFound; printerFound is then
	 * called again below with the same vector, before onComplete(OK).
	 */
	class LoginThread extends Thread {
		
		@Override
		public void run() {
			user = null;
			printers = null;
			OperationStage resultCode = OperationStage.OK;
			String error = null;
			try {
				Map map = fetchServerConfig();
				if ((Boolean)map.get("allow-ssl")) {
					serviceUrl = serviceUrl.replace("http://", "https://");
					client = new SoapClient(serviceUrl, "PS4Android 10.6.7");
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = OperationStage.DISCOVER_ERROR;
				PrintResult businessError = PrintResult.ERROR_BUSINESS_PRINTERS;
				businessError.setMessage(e.getMessage());
				resultCode.setResult(businessError);
				listener.onComplete(resultCode);
				return;
			}

			try {
				resolveAccessCode();

				SoapRequest request = new SoapRequest("Login", "Param", "data");
				Element body = request.getBody();
				body.setAttribute("echo", "favorites");
				XmlParser.addTextChild(body, "login", login);
				XmlParser.addTextChild(body, "password", password);

				Element data = client.send(request).getBody();
				if ("true".equals(data.getAttribute("success"))) {
					handleLoginResponse(data);
				} else {
					error = "Error: " + XmlParser.getChildText(data, "message");
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
			}
			if (error != null) {
				resultCode = OperationStage.DISCOVER_ERROR;
				PrintResult businessError = PrintResult.ERROR_BUSINESS_PRINTERS;
				businessError.setMessage(error);
				resultCode.setResult(businessError);
			} else {
				listener.printerFound(printers);
			}
			listener.onComplete(resultCode);
		}

		/**
		 * Stores the token and echoes it through onMessage, reads the user element, and builds one
		 * printer per printer element. Offline printers are skipped. Each online printer gets a
		 * BusinessAddress carrying the URL, client name, token and its own element. The token and
		 * login are then saved; apply writes them in the background.
		 */
		private void handleLoginResponse(Element data) {
			token = XmlParser.getChildText(data, "token");
			listener.onMessage(token);
			user = new UserInfo();
			user.readFromElement(XmlParser.findChild(data, "user"));
			printers = new Vector<Printer>();
			NodeList nlPrinters = data.getElementsByTagName("printer");
			for (int i = 0, count = nlPrinters.getLength(); i < count; i++) {
				com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(8);
				Element e = (Element) nlPrinters.item(i);
				printer.loadFromXml(user, e);
				if (!printer.online) continue;
				
				printer.addTransport(new BusinessAddress(printer.getPreferredId(), serviceUrl, clientName, token, e));
				printers.add(printer);
			}
			listener.printerFound(printers);
			// save to prefs
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("token", token);
			edit.putString("login", user.login);
			edit.apply();
		}
	}

	/**
	 * With no token held, it first gets one through a bare UserRegister request, then asks
	 * GetNearbyPrinters using the token and the coordinates. If that registration fails, error is
	 * set, but the nearby request is still sent, and a later failure overwrites the message.
	 */
	class NearbyPrintersThread extends Thread {
		
		@Override
		public void run() {
			user = null;
			printers = null;
			OperationStage resultCode = OperationStage.OK;
			String error = null;
			try {
				Map map = fetchServerConfig();
				if ((Boolean)map.get("allow-ssl")) {
					serviceUrl = serviceUrl.replace("http://", "https://");
					client = new SoapClient(serviceUrl, "PS4Android 10.6.7");
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = OperationStage.DISCOVER_ERROR;
				PrintResult businessError = PrintResult.ERROR_BUSINESS_PRINTERS;
				businessError.setMessage(e.getMessage());
				resultCode.setResult(businessError);
				listener.onComplete(resultCode);
				return;
			}

			try {
				resolveAccessCode();

				if (token == null) {
					// request register
					SoapRequest request = new SoapRequest("UserRegister", "Param", "data");

					Element data = client.send(request).getBody();
					if ("true".equals(data.getAttribute("success"))) {
						token = XmlParser.getChildText(data, "token");
						listener.onMessage(token);
					} else {
						error = "Error: " + XmlParser.getChildText(data, "message");
					}

				}
				
				try {

					SoapRequest request = new SoapRequest("GetNearbyPrinters", "Param", "data");
					Element body = request.getBody();
					XmlParser.addTextChild(body, "token", token);
					XmlParser.addTextChild(body, "latitude", latitude);
					XmlParser.addTextChild(body, "longitude", longitude);

					Element data = client.send(request).getBody();
					if ("true".equals(data.getAttribute("success"))) {
						handleNearbyResponse(data);
					} else {
						error = "Error: " + XmlParser.getChildText(data, "message");
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = e.getMessage();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				error = e.getMessage();
			}			
			if (error != null) {
				resultCode = OperationStage.DISCOVER_ERROR;
				PrintResult businessError = PrintResult.ERROR_BUSINESS_PRINTERS;
				businessError.setMessage(error);
				resultCode.setResult(businessError);
			} else {
				listener.printerFound(printers);
			}
			listener.onComplete(resultCode);
		}

		/**
		 * The response is read against a fresh, empty UserInfo, and only the token is saved to
		 * prefs.
		 */
		private void handleNearbyResponse(Element data) {
			user = new UserInfo();
			printers = new Vector<Printer>();
			NodeList nlPrinters = data.getElementsByTagName("printer");
			for (int i = 0, count = nlPrinters.getLength(); i < count; i++) {
				com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(8);
				Element e = (Element) nlPrinters.item(i);
				printer.loadFromXml(user, e);
				if (!printer.online) continue;
				
				printer.addTransport(new BusinessAddress(printer.getPreferredId(), serviceUrl, clientName, token, e));
				printers.add(printer);
			}
			// save to prefs
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("token", token);
			edit.apply();
		}
	}
	
	/**
	 * super.run() runs first. nearby takes precedence over registering; without a network, no
	 * thread starts and DISCOVER_ERROR with ERROR_ETHERNET is reported straight away.
	 */
	@Override
	public void run() {
		super.run();
		if (PrintersManager.isNetworkAvailable()) {
			if (nearby) {
				new BusinessPrinterSearch.NearbyPrintersThread().start();
			} else 	if (registering) {
				new BusinessPrinterSearch.RegisterThread().start();
			} else {
				new BusinessPrinterSearch.LoginThread().start();
			}
		} else {
			OperationStage resultCode = OperationStage.DISCOVER_ERROR;
			resultCode.setResult(PrintResult.ERROR_ETHERNET);
			listener.onComplete(resultCode);
		}
	}
	
	/**
	 * The whole string must match Android's WEB_URL pattern; a find() match is not enough, so a
	 * value with spaces fails.
	 */
	public static boolean isValidUrl(String url) {
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(url);
		if (m.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns this package's versionName; on failure it reports the error and returns "", leaving
	 * clientName with a trailing space.
	 */
	private String getAppVersion() {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportError(e);
			version = "";
		}
		return version;
	}

	// Exchanges a pending access code for the service URL it stands for.
	private void resolveAccessCode() throws Exception {
		if (accessCode != null) {
			SoapRequest request = new SoapRequest("GetAccessCode", "Param", "data");
			Element body = request.getBody();
			body.setAttribute("echo", "favorites");
			XmlParser.addTextChild(body, "access-code", accessCode);
			Element data = client.send(request).getBody();
			BusinessPrinterSearch.serviceUrl = XmlParser.findChild(data, "access-code-value").getFirstChild().getNodeValue() + "paService.asmx";
			accessCode = null;
			client = new SoapClient(serviceUrl, "PS4Android 10.6.7");				
		}
	}

}
