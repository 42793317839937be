package com.torrofen.printhand;

import org.junit.Before;
import android.os.Bundle;
import android.preference.PreferenceManager;

import android.content.RestrictionsManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;

import app.common.net.ServiceHost;

import com.torrofen.cloudapi.standin.CloudServer;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.standin.MdnsResponder;
import com.torrofen.printservice.standin.RawPrinterServer;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;
import com.torrofen.printhand.rendering.RenderingFilesTest;

/**
 * Starts the app as its host does: the Application from the manifest, then the launcher, or the
 * activity that the manifest routes an intent to (-Daction=..., -Ddata=file or URL, -Dtype=mime), or
 * a screen by its class (-Dactivity=..., with -Dextra.NAME=value), with stand-ins (-Dprinter=NAME,
 * -Dcloud=DIR).
 * Prints the texts on the screen and writes the screen to target/start.png. Run it with
 * `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	/** The host hands every app its package's signatures (AppAuth reads them): a test key's certificate. */
	@Before
	public void hostSignatures() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new Signature[]{new Signature(getClass().getResourceAsStream("/host-signature.der").readAllBytes())};
	}

	/**
	 * The document render pack (lib_k2render) as the libraries page installs it, so that a viewed
	 * document opens: its version in the preferences and its file in place. K2Render is the Java
	 * stand-in here, so no native library is loaded.
	 */
	@Before
	public void renderPack() throws Exception {
		RenderingFilesTest.installRenderPack(RuntimeEnvironment.getApplication());
	}

	/**
	 * The stand-ins that the jobs talk to: -Dprinter=NAME a raw printer on loopback that mDNS
	 * advertises as NAME; -Dcloud=DIR the cloud stand-in serving DIR (its files, and its *.eml
	 * messages as the Gmail mailbox), with the app's keys for it and the Google account signed in.
	 */
	@Before
	public void standIns() throws Exception {
		String name = System.getProperty("printer");
		if (name != null) {
			int port = new RawPrinterServer().getPort();
			int mdns = new MdnsResponder(name, "_pdl-datastream._tcp.local.", port, "ty=" + name).getPort();
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(mdns));
			System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
			((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
			System.out.println("== printer " + name + ": raw port 127.0.0.1:" + port + ", mDNS on 127.0.0.1:" + mdns);
		}
		if (System.getProperty("cloud") != null) {
			String base = new CloudServer(new File(System.getProperty("cloud"))).base();
			System.setProperty(ServiceHost.PROPERTY, base);
			SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
			for (String service : new String[]{"box", "dropbox", "onedrive", "adobe", "evernote", "facebook"}) {
				preferences.putString("cloud_key_" + service, "start-" + service).putString("cloud_secret_" + service, "start-" + service);
			}
			// the Gmail pane's sign-in, with the contacts access that it asks for: the page approves
			// with a code, which the token endpoint trades
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
			HttpURLConnection page = (HttpURLConnection) new URL(base + "/o/oauth2/v2/auth?client_id=start&redirect_uri=start:/oauth").openConnection();
			page.setInstanceFollowRedirects(false);
			HttpURLConnection token = (HttpURLConnection) new URL(base + "/oauth2/v4/token").openConnection();
			token.setDoOutput(true);
			token.getOutputStream().write(("grant_type=authorization_code&code=" + page.getHeaderField("Location").split("code=")[1]).getBytes());
			preferences.putString("google_mail_refresh_token", new JSONObject(new String(token.getInputStream().readAllBytes())).getString("refresh_token")).commit();
			System.out.println("== cloud stand-in at " + base + " serving " + System.getProperty("cloud"));
		}
	}

	@Test
	public void start() throws Exception {
		String action = System.getProperty("action");
		Intent intent;
		if (action == null || action.isEmpty()) {
			intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			intent = new Intent(action);
			String data = System.getProperty("data");
			Uri uri = data == null ? null : data.contains("://") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
			String type = System.getProperty("type");
			if (uri != null && type != null) {
				intent.setDataAndType(uri, type);
			} else if (uri != null) {
				intent.setData(uri);
			} else if (type != null) {
				intent.setType(type);
			}
			if (Intent.ACTION_SEND.equals(action) && uri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalArgumentException("No activity of the manifest takes " + intent);
			}
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		// -Dactivity=class opens that screen of the manifest, as the app's own buttons do, with the
		// extras given as -Dextra.NAME=value
		if (System.getProperty("activity") != null) {
			intent.setClassName(RuntimeEnvironment.getApplication().getPackageName(), System.getProperty("activity"));
		}
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("extra.")) {
				intent.putExtra(name.substring(6), System.getProperty(name));
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the pages' thumbnails and the documents open on background threads and post back
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activityClass.getName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to target/start.png");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
