// Stand-in for the Adobe Creative SDK storage model. Requests go, with the signed-in user's bearer
// token, to the Creative Cloud storage address that ServiceHost points at this machine: a folder is
// listed a page at a time from its directory manifest ("children"; "next" starts the next page) and a
// file's data is saved at the target path with its progress in percent. A cancelled handle ends in
// a cancellation, a refused token in an unauthorized error, any other failure in a network failure.
package com.adobe.creativesdk.foundation.internal.storage.model.services;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.net.RequestHandle;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResourceItem;
import com.adobe.creativesdk.foundation.storage.AdobeAssetErrorCode;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.net.ServiceHost;

public class AssetModel {
	private static final AssetModel shared = new AssetModel();
	/** Type of a folder in a directory manifest. */
	public static final String DIRECTORY_TYPE = "application/vnd.adobe.directory+json";
	private static final String STORAGE = "https://cc-api-storage.adobe.io";

	public interface PageCallback {
		/** items are the folder's children (folders have DIRECTORY_TYPE); next is the start of the next page, or -1. */
		void onPage(ArrayList<StorageResourceItem> items, int next);
		void onError(AdobeAssetException error);
	}

	public static AssetModel getSharedModel() {
		return shared;
	}

	private static HttpURLConnection open(URI href, String query) throws IOException, AdobeAssetException {
		String token = AdobeUXAuthManager.getSharedAuthManager().getAccessToken();
		if (token == null) {
			throw new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorUnauthorized);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(ServiceHost.resolve(STORAGE + href.getRawPath() + (query != null ? "?" + query : ""))).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Authorization", "Bearer " + token);
		int code = connection.getResponseCode();
		if (code == 401 || code == 403) {
			connection.disconnect();
			throw new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorUnauthorized);
		}
		if (code != 200) {
			connection.disconnect();
			throw new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorNetworkFailure);
		}
		return connection;
	}

	public RequestHandle requestData(final StorageResourceItem item, final ModelCallback callback, final String targetPath) {
		final RequestHandle handle = new RequestHandle();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean cancelled = false;
				try {
					HttpURLConnection connection = open(item.href, null);
					long total = connection.getContentLengthLong();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(targetPath);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							if (handle.isCancelled()) {
								cancelled = true;
								break;
							}
							out.write(buffer, 0, n);
							done += n;
							if (total > 0) {
								callback.onProgress(done * 100.0 / total);
							}
						}
					} finally {
						out.close();
						in.close();
						connection.disconnect();
					}
				} catch (AdobeAssetException e) {
					callback.onError(e);
					return;
				} catch (IOException e) {
					callback.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorNetworkFailure));
					return;
				}
				if (cancelled || handle.isCancelled()) {
					new java.io.File(targetPath).delete();
					callback.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorCancelled));
				} else {
					callback.onComplete(item);
				}
			}
		}).start();
		return handle;
	}

	public void requestPage(final URI folderHref, final int start, final int limit, final PageCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<StorageResourceItem> items = new ArrayList<StorageResourceItem>();
				int next;
				try {
					HttpURLConnection connection = open(folderHref, "limit=" + limit + "&start=" + start);
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						body.write(buffer, 0, n);
					}
					in.close();
					connection.disconnect();
					JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
					JSONArray children = json.optJSONArray("children");
					String folder = folderHref.getRawPath().endsWith("/") ? folderHref.getRawPath() : folderHref.getRawPath() + "/";
					for (int i = 0; children != null && i < children.length(); i++) {
						JSONObject child = children.getJSONObject(i);
						String name = child.getString("name");
						String type = child.optString("type", "application/octet-stream");
						boolean isFolder = DIRECTORY_TYPE.equals(type);
						StorageResourceItem item = StorageResourceItem.create(new URI(null, null, folder + name + (isFolder ? "/" : ""), null));
						item.name = name;
						item.mimeType = type;
						item.guid = child.optString("id", null);
						item.etag = child.optString("etag", null);
						if (child.has("length")) {
							item.setSize(child.getLong("length"));
						}
						items.add(item);
					}
					next = json.optInt("next", -1);
				} catch (AdobeAssetException e) {
					callback.onError(e);
					return;
				} catch (Exception e) {
					callback.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorNetworkFailure));
					return;
				}
				callback.onPage(items, next);
			}
		}).start();
	}

	public void cancel(RequestHandle handle) {
		if (handle != null) {
			handle.cancel();
		}
	}
}
