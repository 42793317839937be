/*
 * Logs a user into, or registers one on, a remote SOAP print server and reports that user's online
 * printers through an IDiscoverBusinessCallback. Each constructor works out the endpoint and
 * stores it in the static connectionString, which all instances share, then builds a SoapService
 * for it. run checks the network interfaces and starts either SignUpThread or LoginThread. Each
 * thread first calls getServerConfig, which resolves any access key, and switches to https when
 * the server sets allow-ssl; only then does it send its own request. The third constructor only
 * fetches the server config and hands it to groupsReceived.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.torrofen.printhandutils.XmlUtil;
import com.torrofen.printservice.IDiscoverBusinessCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeBusiness;
import com.torrofen.printservice.util.SoapEnvelope;
import com.torrofen.printservice.util.SoapService;
import com.torrofen.printservice.util.User;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Allows to locate remote printers as well as to log into or sign up on the
 * business server
 *
 */
public class DiscoverBusiness extends Discover {

    /**
     * Endpoint used by parseServer when the server string is empty.
     */
    public static final String defaultConnectionString = "http://server.vendor.example/paService.asmx";
    /**
     * Endpoint used when an access key is given instead of a URL; parseAccessKey later asks this
     * server for the real endpoint and replaces connectionString.
     */
    public static final String defaultDemoConnectionString = "http://demo.vendor.example/paService.asmx";

    /**
     * Set only by the sign-up constructor; run uses it to choose SignUpThread over LoginThread.
     */
    private boolean signUp = false;
    /**
     * Every entry except groupId becomes a child element of user in the UserRegister request,
     * named by its key.
     */
    private Map signUpParameters;

    private String login;
    private String password;
    /**
     * Static, so a new instance or a running thread of any instance overwrites the endpoint seen
     * by all the others.
     */
    public static String connectionString = "";
    /**
     * A non-null value means the endpoint is not resolved yet; parseAccessKey clears it once the
     * endpoint is known.
     */
    private String accessKey;
    IDiscoverBusinessCallback discoverBusinessCallback;
    protected SoapService psService;
    private User user;
    private Vector<IPrinter> printers;
    /**
     * Token from the Login response; it is handed to each TransportTypeBusiness and saved in
     * prefs.
     */
    private String token;

    private SharedPreferences prefs;
    private String userAgent;
    /**
     * Passed to every SoapService built here; parseServer sets it for plain-http endpoints when
     * SSL was not requested.
     */
    private boolean disableSslValidation = false;

    /**
     * Constructor
     *
     * @param context                   application's context
     * @param timeout                   timeout for discover
     * @param prefs                     shared preferences
     * @param userAgent                 user agent, the application version is appended to it
     * @param login                     username
     * @param password                  password
     * @param server                    server address or access key (default server is used if server=="")
     * @param use_ssl                   if true then connection to server must be secured via SSL
     * @param discoverBusinessCallback  callback object
     */
    public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String userAgent, String login, String password, String server, boolean use_ssl, IDiscoverBusinessCallback discoverBusinessCallback) {
        super(context, timeout, "business", null);
        this.prefs = prefs;
        this.userAgent = userAgent+" "+getVersion();
        this.discoverBusinessCallback = discoverBusinessCallback;
        printers = new Vector<IPrinter>();
        this.login = login;
        this.password = password;
        parseServer(server, use_ssl);
        // SoapService takes the URL and SSL setting when it is built, so it must come after
        // parseServer, and any later change to connectionString needs a new SoapService.
        psService = new SoapService(connectionString, "PS4Android 10.6.7", disableSslValidation);
    }

    /**
     * Sign-up constructor. With validKey the server argument is taken as an access key resolved
     * through the demo endpoint; otherwise it is used as the endpoint exactly as given, without
     * the normalisation in parseServer.
     */
    public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String userAgent, String login, String password, String server, boolean validKey, String email, String userroup, String nick, String phone, String country, String zip, String address, String state, String city, IDiscoverBusinessCallback discoverBusinessCallback, boolean disableSslValidation) {
        super(context, timeout, "business", null);

        signUpParameters = new HashMap();
        signUpParameters.put("name", login);
        signUpParameters.put("password", password);
        signUpParameters.put("nick", nick);
        signUpParameters.put("mail", email);
        signUpParameters.put("phone", phone);
        signUpParameters.put("country", country);
        signUpParameters.put("zip", zip);
        signUpParameters.put("address", address);
        signUpParameters.put("state", state);
        signUpParameters.put("city", city);
        signUpParameters.put("groupId", userroup);
        signUp = true;

        this.prefs = prefs;
        this.userAgent = userAgent+" "+getVersion();
        this.discoverBusinessCallback = discoverBusinessCallback;
        printers = new Vector<IPrinter>();
        // The login for later requests is the email, while the name field of the registration is
        // the login argument.
        this.login = email;
        this.password = password;
        if (validKey) {
            this.accessKey = server;
            connectionString = defaultDemoConnectionString;
        } else {
            connectionString = server;
        }
        this.disableSslValidation = disableSslValidation;
        psService = new SoapService(connectionString, "PS4Android 10.6.7", disableSslValidation);
    }

    /**
     * Config-only constructor: it sets no prefs, login or printer list and starts GetServerConfig
     * at once instead of waiting for run.
     */
    public DiscoverBusiness(Context context, int timeout, String server, boolean use_ssl, IDiscoverBusinessCallback discoverBusinessCallback) {
        super(context, timeout, "business", null);
        parseServer(server, use_ssl);
        this.discoverBusinessCallback = discoverBusinessCallback;
        psService = new SoapService(connectionString, "PS4Android 10.6.7", disableSslValidation);
        GetServerConfig getServerConfig = new GetServerConfig();
        getServerConfig.start();
    }

    public static boolean isUrlValid(String server) {
        Matcher matcher = Patterns.WEB_URL.matcher(server);
        // matches() requires the whole string to fit Android's WEB_URL pattern, not just a part of
        // it.
        return matcher.matches();
    }

    private void parseServer(String server, boolean use_ssl) {
        server = server.toLowerCase();
        if (server.equals("")) {
            connectionString = defaultConnectionString;
        } else if (isUrlValid(server)) {
            if (!server.startsWith("http://") && !server.startsWith("https://")) {
                server = "http://" + server;
            }
            if (!server.endsWith("/paservice.asmx")) {
                connectionString = server + "/paservice.asmx";
            } else {
                connectionString = server;
            }
        } else {
            // if not standard web server then access key provided
            accessKey = server;
            connectionString = defaultDemoConnectionString;
        }
        // Example: an empty server with use_ssl false gives the default http endpoint and turns
        // off SSL validation.
        if (!use_ssl && !connectionString.startsWith("https://")) {
            disableSslValidation = true;
        }
        if (use_ssl) {
            // With use_ssl, the https form applies to the default, the demo and user-given
            // endpoints alike.
            connectionString = connectionString.replace("http://", "https://");
        }
    }

    @Override
    public void run() {
        // The base class work runs first; the server threads are started only afterwards.
        super.run();
        if (PrintersManager.checkEthernetInterfaces()) {
            if (signUp) {
                SignUpThread signUpThread = new SignUpThread();
                signUpThread.start();
            } else {
                LoginThread loginThread = new LoginThread();
                loginThread.start();
            }
        } else {
            // Without a network interface no thread starts and the callback gets DISCOVER_ERROR
            // typed ERROR_ETHERNET at once.
            Result result = Result.DISCOVER_ERROR;
            ResultType resultType = ResultType.ERROR_ETHERNET;
            result.setType(resultType);
            discoverBusinessCallback.finish(result);
        }
    }

    class GetServerConfig extends Thread {

        @Override
        public void run() {
            try {
                // The map holds the Boolean flags allow-registration and allow-ssl followed by
                // group id to name pairs; on any exception groupsReceived is not called and the
                // error is only printed.
                discoverBusinessCallback.groupsReceived(getServerConfig());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Raise threads which login users on remote server and read their printers
     *
     */
    class LoginThread extends Thread {

        /**
         * Reads the token, the user and the printers from a successful Login reply. Only printers
         * flagged online are kept, each with a TransportTypeBusiness built from its first id, the
         * current endpoint, the token and its own XML element. The list goes to printerFound and
         * the token and login are committed to prefs.
         */
        private void login_ok(Element dat) {
            token = XmlUtil.getFirstNodeValue(dat, "token");
            discoverBusinessCallback.refreshToken(token);
            user = new User();
            user.readFromXml(XmlUtil.getFirstElement(dat, "user"));
            // A fresh Vector replaces the list, so the callback is given a new object for each
            // login.
            printers = new Vector<IPrinter>();
            NodeList nl = dat.getElementsByTagName("printer");
            int z = nl.getLength();
            Printer printer;
            for (int i = 0; i < z; i++) {
                printer = new Printer(8);
                Element el = (Element) nl.item(i);
                printer.readFromXml(user, el);
                if (printer.online) {
                    printer.addTransportType(new TransportTypeBusiness((String) printer.getId().toArray()[0], connectionString, disableSslValidation, userAgent, token, el));
                    printers.add(printer);
                }
            }
            discoverBusinessCallback.printerFound(printers);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", token);
            editor.putString("login", user.login);
            editor.commit();
        }

        @Override
        public void run() {
            // Cleared first so a failed login leaves no user or printers from an earlier run.
            user = null;
            printers = null;
            Result result = Result.OK;
            String last_error = null;
            try {
                // getConfigOk always stores allow-ssl, so the cast finds a Boolean; when it is
                // true the endpoint becomes https and the SoapService is rebuilt, because the old
                // one keeps its URL.
                if ((Boolean) getServerConfig().get("allow-ssl")) {
                    connectionString = connectionString.replace("http://", "https://");
                    psService = new SoapService(connectionString, "PS4Android 10.6.7", disableSslValidation);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A config failure ends the thread with the exception's message and no Login is
                // sent.
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(e.getMessage());
                result.setType(resultType);
                discoverBusinessCallback.finish(result);
                return;
            }
            try {
                // Normally does nothing here, because getServerConfig has already resolved the
                // access key and cleared it.
                parseAccessKey();
                SoapEnvelope rq = new SoapEnvelope("Login", "Param", "data");
                Element dat = rq.getDataRoot();
                dat.setAttribute("echo", "favorites");
                XmlUtil.appendElement(dat, "login", login);
                XmlUtil.appendElement(dat, "password", password);

                SoapEnvelope rs = psService.doAction(rq);
                dat = rs.getDataRoot();
                // Only the literal attribute "true" counts as success; a missing attribute takes
                // the error path with the server's message.
                if ("true".equals(dat.getAttribute("success"))) {
                    login_ok(dat);
                } else {
                    last_error = "Error: " + XmlUtil.getFirstNodeValue(dat, "message");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                last_error = ex.getMessage();
            }
            if (last_error != null) {
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(last_error);
                result.setType(resultType);
            } else {
                // After login_ok, printerFound is called a second time here with the same list.
                discoverBusinessCallback.printerFound(printers);
            }
            // Each path through run ends in exactly one call to finish.
            discoverBusinessCallback.finish(result);
        }
    }

    /**
     * Raise threads which register a new user on remote server
     *
     */
    class SignUpThread extends Thread {

        @Override
        public void run() {
            // Same steps as LoginThread, but a successful UserRegister only reports OK and neither
            // logs in nor lists printers.
            user = null;
            printers = null;
            Result result = Result.OK;
            String last_error = null;
            try {
                if ((Boolean) getServerConfig().get("allow-ssl")) {
                    connectionString = connectionString.replace("http://", "https://");
                    psService = new SoapService(connectionString, "PS4Android 10.6.7", disableSslValidation);
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(e.getMessage());
                result.setType(resultType);
                discoverBusinessCallback.finish(result);
                return;
            }
            try {
                parseAccessKey();
                SoapEnvelope rq = new SoapEnvelope("UserRegister", "Param", "data");
                Element dat = rq.getDataRoot();
                dat.setAttribute("echo", "favorites");

                Element user = XmlUtil.appendElement(dat, "user");

                // groupId is written as a sibling of user and then removed from the map, so the
                // loop below does not repeat it under user.
                XmlUtil.appendElement(dat, "group", String.valueOf(signUpParameters.get("groupId")));
                signUpParameters.remove("groupId");
                // An empty premium-key element is always sent.
                XmlUtil.appendElement(dat, "premium-key");

                // signUpParameters is a HashMap, so the order of the user children is not fixed.
                for (Object key : signUpParameters.keySet()) {
                    XmlUtil.appendElement(user, String.valueOf(key), String.valueOf(signUpParameters.get(key)));
                }

                SoapEnvelope rs = psService.doAction(rq);
                dat = rs.getDataRoot();
                if (!"true".equals(dat.getAttribute("success"))) {
                    last_error = "Error: " + XmlUtil.getFirstNodeValue(dat, "message");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                last_error = ex.getMessage();
            }
            if (last_error != null) {
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(last_error);
                result.setType(resultType);
            }
            discoverBusinessCallback.finish(result);
        }
    }

    /**
     * Builds an ordered map: the two flags first, then each group in document order. Example:
     * properties allow-ssl "TRUE" and allow-registration "false" with group id 3 named Staff give
     * {allow-registration=false, allow-ssl=true, 3=Staff}. A flag is true only if its text is
     * "true" in any case; a repeated group id keeps its first position but takes the last name.
     */
    private Map getConfigOk(Element dat) {
        Map groups = new LinkedHashMap();
        boolean allowReg = false;
        boolean allowSsl = false;
        
        // getElementsByTagName searches all descendants, so property and group elements count at
        // any depth.
        NodeList properties = dat.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Node property = properties.item(i);
            // A property with no name attribute makes getNamedItem return null, and the exception
            // leaves through getServerConfig.
            if (property.getAttributes().getNamedItem("name").getNodeValue().equals("allow-registration")
                    && property.getTextContent().equalsIgnoreCase("true")){
                allowReg = true;
            }
            if (property.getAttributes().getNamedItem("name").getNodeValue().equals("allow-ssl")
                    && property.getTextContent().equalsIgnoreCase("true")){
                allowSsl = true;
            }
        }

        NodeList nl = dat.getElementsByTagName("group");
        groups.put("allow-registration", allowReg);
        groups.put("allow-ssl", allowSsl);
        int z = nl.getLength();
        for (int i = 0; i < z; i++) {
            Element el = (Element) nl.item(i);
            String id = el.getAttribute("id");
            String name = el.getAttribute("name");
            groups.put(id, name);
        }
        return groups;
    }

    // reads server properties (registration, SSL) and the list of user groups
    private Map getServerConfig() throws Exception {
        Map groups = null;
        // Also clears the user and printers, as the threads do.
        user = null;
        printers = null;
        groups = new LinkedHashMap();

        // Run first so the config request goes to the endpoint behind the access key.
        parseAccessKey();

        SoapEnvelope rq = new SoapEnvelope("GetServerConfig", "Param", "data");
        Element dat = rq.getDataRoot();
        dat.setAttribute("echo", "favorites");
        SoapEnvelope rs = psService.doAction(rq);
        dat = rs.getDataRoot();

        if ("true".equals(dat.getAttribute("success"))) {
            groups = getConfigOk(dat);
        } else {
            // A failed reply becomes an exception carrying the server's message; the threads turn
            // it into a discovery error.
            throw new Exception("Error: " + XmlUtil.getFirstNodeValue(dat, "message"));

        }
        return groups;
    }

    private void parseAccessKey() throws Exception {
        if (accessKey != null) {
            SoapEnvelope rq = new SoapEnvelope("GetAccessCode", "Param", "data");
            Element dat = rq.getDataRoot();
            dat.setAttribute("echo", "favorites");
            XmlUtil.appendElement(dat, "access-code", accessKey);

            SoapEnvelope rs = psService.doAction(rq);
            Element allowRegEl = XmlUtil.getFirstElement(rs.getDataRoot(), "access-code-value");
            connectionString = allowRegEl.getFirstChild().getNodeValue() + "paService.asmx";
            accessKey = null;
            psService = new SoapService(connectionString, "PS4Android 10.6.7", disableSslValidation);
        }
    }
    
    /**
     * Gives the app's versionName for the user agent, or "" if the lookup throws; the error is
     * reported and construction goes on.
     */
    private String getVersion () {
        String ver = "";
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintersManager.reportThrowable(ex);
        }
        return ver;
    }

}
