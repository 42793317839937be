/*
 * Discovers cloud print printers for either a device account or a refresh token. After a network
 * check, either authorize gets an auth token for the named Google account through AccountManager,
 * or the callback trades the refresh token for an access token; both paths lead to authorize_done.
 * That method queries the search endpoint, turns each JSON entry into a Printer with a cloud
 * transport, and reports through printerFound and onComplete. On 401, 403 or "Token expired" it
 * retries once with a new token. credentials, requesting_credentials and ftoken carry state across
 * these blocking calls.
 */
package com.torrofen.printservice.discover;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torrofen.printservice.CloudListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.CloudAddress;
import com.torrofen.printservice.util.UserInfo;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverCloud extends DiscoverThread {

    /** The cloud print service; the system property "printservice.cloud.url", as it is at each search, points it elsewhere. */
    private final String serviceUrl = System.getProperty("printservice.cloud.url", "https://www.google.com/cloudprint");
    /**
     * Field initializers run in declaration order, so serviceUrl is set first. Both URLs are fixed
     * when the object is built.
     */
    private final String connectionString = serviceUrl + "/submit";

    private String accountName;

    private SharedPreferences prefs;

    private Vector<Printer> printers;

    private String userAgent;

    /**
     * Index 0 holds the account name (account path only) and index 1 the token sent in the
     * Authorization header. A null token at authorize_done means authorization failed.
     */
    private String[] credentials;
    /**
     * 0 normally; 1 after authorize has passed a consent intent to the callback.
     */
    private int requesting_credentials;
    /**
     * Set on the first rejection so authorize_done retries at most once per instance.
     */
    private boolean ftoken;
    private String refreshToken;
    CloudListener discoverCloudCallback;


    public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, String userAgent, String accountName, String refreshToken, CloudListener discoverCloudCallback) {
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

            // An account name wins over a refresh token. With both null, run returns without
            // calling the callback.
            if (accountName != null) {
                authorize(accountName);
            } else if (refreshToken != null) {

                credentials = new String[2];
                // On this path credentials[0] stays null.
                credentials[1] = discoverCloudCallback.getAccessToken(refreshToken);

                if(credentials[1] != null){
                    authorize_done();
                    return;
                }

                OperationStage result = OperationStage.DISCOVER_ERROR;
                PrintResult resultType = PrintResult.ERROR_CLOUD_AUTHORIZATION_FAILED;
                result.setResult(resultType);
                discoverCloudCallback.onComplete(result);
            }

        } else {
            OperationStage result = OperationStage.DISCOVER_ERROR;
            PrintResult resultType = PrintResult.ERROR_ETHERNET;
            result.setResult(resultType);
            discoverCloudCallback.onComplete(result);
        }

    }

    private void authorize(String accountName) {

        try {
            // An interruption only cuts the 250 ms wait short.
            Thread.sleep(250);
        } catch (InterruptedException ex) {
        }

        credentials = new String[2];
        credentials[0] = accountName;

        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        try {
            Account account = null;
            Account ac[] = am.getAccountsByType("com.google");
            // The last account with a matching name is used. If none matches, credentials[1] stays
            // null and authorize_done reports an authorization failure.
            for (int i = 0; i < ac.length; i++) {
                if (ac[i].name.equals(accountName))
                    account = ac[i];
            }

            if (account != null) {
                // getResult blocks until the account service answers, so this can't run on the
                // main thread. With notifyAuthFailure false, a needed consent comes back as
                // KEY_INTENT.
                AccountManagerFuture<Bundle> future = am.getAuthToken(account, "cloudprint", false, null, null);
                Bundle tokenResult = future.getResult();

                Intent authIntent = (Intent) tokenResult.getParcelable(AccountManager.KEY_INTENT);
                if (authIntent != null) {
                    // On the first intent the callback shows it and the method returns without
                    // onComplete. If an intent returns while the flag is already 1, the flag is
                    // cleared and authorize_done runs with no token, giving
                    // ERROR_CLOUD_AUTHORIZATION_FAILED.
                    if (requesting_credentials == 0) {
                        // request for permission
                        requesting_credentials = 1;
                        discoverCloudCallback.showAuthorization(authIntent);

                        return;

                    }
                } else {
                    credentials[1] = tokenResult.getString(AccountManager.KEY_AUTHTOKEN);

                    if (requesting_credentials == 1) {
                        // authorized
                        requesting_credentials = 0;
                    }

                }
            }
        } catch (Exception ex) {
            // Failures are only reported; the flow still reaches authorize_done, which fails
            // authorization when no token was stored.
            ex.printStackTrace();
            PrintersManager.reportThrowable(ex);

        }
        requesting_credentials = 0;

        authorize_done();
    }

    public Printer loadPrinter(GPrinter gprn) {
        com.torrofen.printservice.libpack.Printer prn = new com.torrofen.printservice.libpack.Printer(2);
        prn.ids.add(gprn.id + "@cloudprint.google.");
        prn.online = (gprn.status == null || "".equals(gprn.status) || "0".equals(gprn.status));

        prn.title = (gprn.displayName != null) ? gprn.displayName : gprn.name;
        prn.model = gprn.name;
        prn.owner = new UserInfo();
        prn.owner.name = "Google Cloud";
        prn.addTransport(new CloudAddress(gprn.id + "@cloudprint.google.", connectionString, userAgent, prefs, refreshToken == null));

        return prn;
    }

    /**
     * Sends one search request and ends the discovery. Retries call authorize or this method again
     * and then return at once, so onComplete runs only in the innermost call of a chain.
     */
    private void authorize_done() {
        String last_error = null;

        OperationStage result = OperationStage.OK;
        if (credentials[1] != null) {

            try {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpGet rq = new HttpGet(serviceUrl + "/search?output=json");
                rq.setHeader("User-Agent", userAgent);
                // Account tokens use the GoogleLogin scheme; access tokens from the refresh path
                // use Bearer. Both wait 15 s to connect and 15 s per read.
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

                    // Printers are appended to the instance list, which isn't cleared here. A body
                    // that isn't a JSON object throws JSONException, which the catch below turns
                    // into last_error.
                    GPrinterList gpl = GPrinterList.parse(EntityUtils.toString(rs.getEntity(), "UTF-8"));

                    for (int i = 0; i < gpl.printers.size(); i++) {
                        GPrinter gprn = gpl.printers.get(i);

                        printers.add(loadPrinter(gprn));
                    }


                    // Only a successful search saves the token, under "cloud_token".
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cloud_token", credentials[1]);
                    editor.commit();

                } else if (((rc == 403) || (rc == 401)
                        || ("Token expired".equalsIgnoreCase(res.getReasonPhrase()))) && (!ftoken)) {

                    // Example: a first 401 sets ftoken and retries with a new token. If that retry
                    // also gets 401, ftoken is already set, so the final else makes last_error
                    // "Error: 401 " plus the reason phrase.
                    ftoken = true;

                    if(accountName == null){
                        credentials[1] = discoverCloudCallback.getAccessToken(refreshToken);
                        if(credentials[1] != null){
                            authorize_done();
                            return;
                        }
                        // token refresh failed: report instead of leaving the discovery unfinished
                        result = OperationStage.DISCOVER_ERROR;
                        // last_error stays null, so printerFound still runs with the empty list
                        // before onComplete carries this failure.
                        PrintResult resultType = PrintResult.ERROR_CLOUD_AUTHORIZATION_FAILED;
                        result.setResult(resultType);
                    } else {

                        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

                        // Without an AccountManager, the "cloud_token_" key for this account is
                        // removed before authorize runs again.
                        if (am == null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("cloud_token_" + credentials[0]);
                            editor.commit();

                            authorize(credentials[0]);
                            return;
                        }

                        try {
                            // Invalidating the rejected token keeps the next getAuthToken in
                            // authorize from returning the same cached value.
                            am.invalidateAuthToken("com.google", credentials[1]);
                            authorize(credentials[0]);
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            PrintersManager.reportThrowable(ex);
                        }
                    }

                } else {
                    // Any other status, or a second rejection, becomes the text sent with
                    // ERROR_CLOUD.
                    last_error = "Error: " + res.getStatusCode() + " " + res.getReasonPhrase();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                last_error = ex.getMessage();
                PrintersManager.reportThrowable(ex);
            }

        } else {
            // No token means an authorization failure. printerFound below still gets the empty
            // list, because last_error is null.
            result = OperationStage.DISCOVER_ERROR;
            PrintResult resultType = PrintResult.ERROR_CLOUD_AUTHORIZATION_FAILED;
            result.setResult(resultType);
        }

        if (last_error == null) {
            discoverCloudCallback.printerFound(printers);
        } else {
            result = OperationStage.DISCOVER_ERROR;
            PrintResult resultType = PrintResult.ERROR_CLOUD;
            resultType.setMessage(last_error);
            result.setResult(resultType);
        }

        discoverCloudCallback.onComplete(result);
    }


    public static class GPrinterList {
        public String success;
        public ArrayList<GPrinter> printers;

        /** Reads the search answer: {"success": ..., "printers": [{"id", "name", ...}]}. */
        static GPrinterList parse(String json) throws JSONException {
            JSONObject root = new JSONObject(json);
            GPrinterList list = new GPrinterList();
            list.success = root.optString("success", null);
            list.printers = new ArrayList<GPrinter>();
            // A missing "printers" key gives an empty list; an entry that isn't an object makes
            // getJSONObject throw.
            JSONArray items = root.optJSONArray("printers");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                GPrinter printer = new GPrinter();
                // Absent keys become null.
                printer.id = item.optString("id", null);
                printer.name = item.optString("name", null);
                printer.description = item.optString("description", null);
                printer.displayName = item.optString("displayName", null);
                printer.proxy = item.optString("proxy", null);
                printer.status = item.optString("status", null);
                printer.type = item.optString("type", null);
                printer.capsFormat = item.optString("capsFormat", null);
                list.printers.add(printer);
            }
            return list;
        }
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


    /**
     * parse never fills capabilities, so it stays null.
     */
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
