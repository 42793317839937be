package com.torrofen.printservice.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torrofen.printservice.IDiscoverCloudCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.User;
import com.torrofen.printservice.transports.TransportTypeCloud;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DiscoverCloud extends Discover {

    private final static String connectionString = "https://www.google.com/cloudprint/submit";

    private String accountName;

    private SharedPreferences prefs;

    private Vector<IPrinter> printers;

    private String userAgent;

    private String[] credentials;
    private int requesting_credentials;
    private boolean ftoken;
    private String refreshToken;
    IDiscoverCloudCallback discoverCloudCallback;


    public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, String userAgent, String accountName, String refreshToken, IDiscoverCloudCallback discoverCloudCallback) {
        super(context, timeout, "cloud", null);
        this.prefs = prefs;
        this.userAgent = userAgent;
        this.discoverCloudCallback = discoverCloudCallback;
        printers = new Vector<>();
        ftoken = false;
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    @Override
    public void run() {

        if (PrintersManager.checkEthernetInterfaces()) {

            if (accountName != null) {
                authorize(accountName);
            } else if (refreshToken != null) {

                credentials = new String[2];
                credentials[1] = discoverCloudCallback.getAccessToken(refreshToken);

                if(credentials[1] != null){
                    authorize_done();
                    return;
                }

                Result result = Result.DISCOVER_ERROR;
                ResultType resultType = ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED;
                result.setType(resultType);
                discoverCloudCallback.finish(result);
            }

        } else {
            Result result = Result.DISCOVER_ERROR;
            ResultType resultType = ResultType.ERROR_ETHERNET;
            result.setType(resultType);
            discoverCloudCallback.finish(result);
        }

    }

    private void authorize(String accountName) {

        try {
            Thread.sleep(250);
        } catch (InterruptedException ex) {
        }

        credentials = new String[2];
        credentials[0] = accountName;

        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        try {
            Account account = null;
            Account ac[] = am.getAccountsByType("com.google");
            for (int i = 0; i < ac.length; i++) {
                if (ac[i].name.equals(accountName))
                    account = ac[i];
            }

            if (account != null) {
                AccountManagerFuture<Bundle> o1 = am.getAuthToken(account, "cloudprint", false, null, null);
                Bundle b1 = o1.getResult();

                Intent i1 = (Intent) b1.getParcelable(AccountManager.KEY_INTENT);
                if (i1 != null) {
                    if (requesting_credentials == 0) {
                        // request for permission
                        requesting_credentials = 1;
                        discoverCloudCallback.showAuthorization(i1);

                        return;

                    }
                } else {
                    credentials[1] = b1.getString(AccountManager.KEY_AUTHTOKEN);

                    if (requesting_credentials == 1) {
                        // authorized
                        requesting_credentials = 0;
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintersManager.reportThrowable(ex);

        }
        requesting_credentials = 0;

        authorize_done();
    }

    public IPrinter loadPrinter(GPrinter gprn) {
        Printer prn = new Printer(2);
        prn.id.add(gprn.id + "@cloudprint.google.");
        prn.online = (gprn.status == null || "".equals(gprn.status) || "0".equals(gprn.status));

        prn.title = fixEncoding((gprn.displayName != null) ? gprn.displayName : gprn.name);
        prn.model = fixEncoding(gprn.name);
        prn.owner = new User();
        prn.owner.name = "Google Cloud";
        prn.addTransportType(new TransportTypeCloud(gprn.id + "@cloudprint.google.", connectionString, userAgent, prefs, refreshToken == null));

        return prn;
    }

    private String fixEncoding(String dat) {
        try {
            if (dat != null) {
                char chars[] = new char[dat.length()];
                dat.getChars(0, dat.length(), chars, 0);
                byte[] dt = new byte[chars.length];
                for (int k = 0; k < dt.length; k++) {
                    dt[k] = (byte) (chars[k] & 0xff);
                }
                dat = new String(dt, "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
        }
        return (dat);
    }

    private void authorize_done() {
        String last_error = null;

        Result result = Result.OK;
        if (credentials[1] != null) {

            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpGet rq = new HttpGet("https://www.google.com/cloudprint/search?output=json");
                rq.setHeader("User-Agent", userAgent);
                if (accountName != null) {
                    rq.setHeader("Authorization", "GoogleLogin auth=" + credentials[1]);
                } else {
                    rq.setHeader("Authorization", "Bearer " + credentials[1]);
                }
                rq.setHeader("X-CloudPrint-Proxy", "PrintService");

                HttpResponse rs = httpClient.execute(rq);
                StatusLine res = rs.getStatusLine();
                int rc = res.getStatusCode();

                if (rc == 200) {

                    GPrinterList gpl = (GPrinterList) Json.read(new BufferedInputStream(rs.getEntity().getContent()), GPrinterList.class);

                    for (int i = 0; i < gpl.printers.size(); i++) {
                        GPrinter gprn = gpl.printers.get(i);

                        printers.add(loadPrinter(gprn));
                    }


                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cloud_token", credentials[1]);
                    editor.commit();

                } else if (((rc == 403) || (rc == 401)
                        || ("Token expired".equalsIgnoreCase(res.getReasonPhrase()))) && (!ftoken)) {

                    ftoken = true;

                    if(accountName == null){
                        credentials[1] = discoverCloudCallback.getAccessToken(refreshToken);
                        if(credentials[1] != null){
                            authorize_done();
                            return;
                        }
                        // token refresh failed: report instead of leaving the discovery unfinished
                        result = Result.DISCOVER_ERROR;
                        ResultType resultType = ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED;
                        result.setType(resultType);
                    } else {

                        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

                        if (am == null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("cloud_token_" + credentials[0]);
                            editor.commit();

                            authorize(credentials[0]);
                            return;
                        }

                        try {
                            am.invalidateAuthToken("com.google", credentials[1]);
                            authorize(credentials[0]);
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            PrintersManager.reportThrowable(ex);
                        }
                    }

                } else {
                    last_error = "Error: " + res.getStatusCode() + " " + res.getReasonPhrase();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                last_error = ex.getMessage();
                PrintersManager.reportThrowable(ex);
            }

        } else {
            result = Result.DISCOVER_ERROR;
            ResultType resultType = ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED;
            result.setType(resultType);
        }

        if (last_error == null) {
            discoverCloudCallback.printerFound(printers);
        } else {
            result = Result.DISCOVER_ERROR;
            ResultType resultType = ResultType.ERROR_CLOUD;
            resultType.setMessage(last_error);
            result.setType(resultType);
        }

        discoverCloudCallback.finish(result);
    }


    public static class GPrinterList {
        public String success;
        public ArrayList<GPrinter> printers;
    }

    public static class GCapability {
        public String name;
        public String type;
        public String value;
        public ArrayList<GOption> options;
        public Hashtable<String, String> $other;
    }

    public static class GOption {
        public String name;
        public String default_;
        public GProperties scoredProperties;
        public Hashtable<String, String> $other;
    }


    public static class GPrinter {
        public String id;
        public String name;
        public String description;
        public String displayName;
        public String proxy;
        public String status;
        public String type;
        public String capsFormat;
        public ArrayList<GCapability> capabilities;
    }

    public static class GProperties {
        public Hashtable<String, String> $other;
    }
}
