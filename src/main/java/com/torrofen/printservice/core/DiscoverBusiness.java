/*
 * Discovers business printers by logging in to a SOAP service with an access code. run only checks
 * the network interfaces and starts a LoginThread, so the login, the parsing and the callbacks
 * happen on that second thread. Without a network, run reports ERROR_ETHERNET at once. After a
 * successful login the token goes to the callback and to preferences, and the online printers
 * reach printerFound. Every LoginThread path ends with finish.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printservice.IDiscoverBusinessCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.SoapEnvelope;
import com.torrofen.printservice.data.SoapService;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.transports.TransportTypeBusiness;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DiscoverBusiness extends Discover {

    private final static String connectionString = "http://soap-host.example/paService.asmx";

    private SharedPreferences prefs;

    private String accessCode;
    private Vector<IPrinter> printers;

    private String token;
    private User user;
    private String userAgent;

    protected SoapService psService;

    IDiscoverBusinessCallback discoverBusinessCallback;


    class LoginThread extends Thread {

        String last_error;

        @Override
        public void run() {

            Result result = Result.OK;

            last_error = null;
            try {

                // Login request carrying echo="favorites" and the access code. Any failure while
                // sending it or reading the reply lands in the catch and becomes last_error.
                SoapEnvelope rq = new SoapEnvelope("Login", "Param", "data");
                Element dat = rq.getDataRoot();
                dat.setAttribute("echo", "favorites");
                XmlUtil.appendElement(dat, "access-code", accessCode);

                SoapEnvelope rs = psService.doAction(rq);
                dat = rs.getDataRoot();

                // Only the exact value "true" counts as success; otherwise the reply's message
                // element becomes the error text.
                if("true".equals(dat.getAttribute("success"))) {
                    login_ok(dat);
                } else {
                    last_error = "Error: " + XmlUtil.getFirstNodeValue(dat, "message");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                last_error = ex.getMessage();
            }


            // On success the callback gets the list here as well, after login_ok has already
            // passed it. finish below runs on both paths.
            if(last_error == null) {
                discoverBusinessCallback.printerFound(printers);
            } else {
                result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
                resultType.setMessage(last_error);
                result.setType(resultType);
            }

            discoverBusinessCallback.finish(result);

        }

        private void login_ok(Element dat) {
            token = XmlUtil.getFirstNodeValue(dat, "token");
            discoverBusinessCallback.refreshToken(token);

            user = new User();
            user.readFromXml(XmlUtil.getFirstElement(dat, "user"));

            // A fresh list for each login, so printers from an earlier login on this object are
            // dropped.
            printers = new Vector<>();

            NodeList nl = dat.getElementsByTagName("printer");
            int z = nl.getLength();
            for(int i=0; i<z; i++) {

                // read printer
                Printer printer = new Printer(8);
                Element el = (Element) nl.item(i);
                printer.readFromXml(user, el);

                // add to list
                if(printer.online) {
                    printer.addTransportType(new TransportTypeBusiness((String) printer.getId().toArray()[0], connectionString, userAgent, token, el));
                    printers.add(printer);
                }

            }

            discoverBusinessCallback.printerFound(printers);

            // commit writes synchronously, on this login thread.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", token);
            editor.commit();
        }

    }

    public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String userAgent, String accessCode, IDiscoverBusinessCallback discoverBusinessCallback) {
        super(context, timeout, "business", null);
        this.prefs = prefs;
        // The app version follows a space. If the version can't be read, getVersion returns "" and
        // the agent ends with a space.
        this.userAgent = userAgent + " " + getVersion();
        this.discoverBusinessCallback = discoverBusinessCallback;
        printers = new Vector<>();
        this.accessCode = accessCode;

        psService = new SoapService(connectionString, this.userAgent);
    }

    @Override
    public void run(){
        if (PrintersManager.checkEthernetInterfaces()) {
            LoginThread loginThread = new LoginThread();
            loginThread.start();
        } else {
            Result result = Result.DISCOVER_ERROR;
            ResultType resultType = ResultType.ERROR_ETHERNET;
            result.setType(resultType);

            discoverBusinessCallback.finish(result);
        }

    }

    private String getVersion() {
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
