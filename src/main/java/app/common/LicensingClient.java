/*
 * Posts device identification to a licensing service and turns the reply into a (code, id) pair.
 * The three public request methods differ only in the type parameter of the URL they pass through
 * ServiceHost.resolve. One class-wide lock makes requests from every instance run one at a time.
 */
package app.common;

import android.content.Context;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.net.HttpRequest;
import app.common.net.ServiceHost;

public class LicensingClient {
  private Context context;
  private final static Object LOCK = new Object();

  public LicensingClient(Context context) {
    super();
    this.context = context.getApplicationContext();
  }

  public Pair<Integer, String> requestLicense(String id) {
    return postRequest(id, ServiceHost.resolve("https://licensing.example/php/LicensingApi.php?type=ph"));
  }

  public Pair<Integer, String> requestPromo(String id) {
    return postRequest(id, ServiceHost.resolve("https://licensing.example/php/LicensingApi.php?type=promo"));
  }

  public Pair<Integer, String> requestPsLicense(String id) {
    return postRequest(id, ServiceHost.resolve("https://licensing.example/php/LicensingApi.php?type=ps"));
  }

  /**
   * Returns null on a non-200 status or any exception, including a reply that lacks 'code'. The
   * 'id' is optional and stays null when absent.
   */
  private Pair<Integer, String> postRequest(String id, final String url) {
    synchronized (LOCK) {
      context = context.getApplicationContext();
      HttpRequest request = new HttpRequest(context);

      try {
        String json = buildRequestJson(id, context);
        request.setBodyText(json);
        request.post(url);

        request.fetchResponse();

        if (request.getResponseCode() == 200) {
          String jsonResult = request.getResponseBody();
          JSONObject object = new JSONObject(jsonResult);

          int code = object.getInt("code");
          String userId = null;
          if (object.has("id"))
            userId = object.getString("id");

          return Pair.create(code, userId);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      finally {
        // Runs on every path, including the return on success.
        request.disconnect();
      }


      return null;
    }
  }

  /**
   * Calling getCampaignId also writes the campaign preference as a side effect. Identifiers that
   * come back null are left out, because JSONObject.put removes a key when its value is null.
   */
  public static String buildRequestJson(String id, Context context) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("id", id);
    object.put("android", DeviceInfo.getAndroidId(context));
    object.put("imei", DeviceInfo.getImei(context));
    object.put("serial", DeviceInfo.getSerialNumber());
    object.put("mac", DeviceInfo.getMacAddress());
    object.put("company", DeviceInfo.getCampaignId(context));
    return object.toString();
  }

  public static String buildDeviceJson(Context context) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("android", DeviceInfo.getAndroidId(context));
    object.put("imei", DeviceInfo.getImei(context));
    object.put("serial", DeviceInfo.getSerialNumber());
    object.put("mac", DeviceInfo.getMacAddress());
    object.put("company", DeviceInfo.getCampaignId(context));
    return object.toString();
  }
}
