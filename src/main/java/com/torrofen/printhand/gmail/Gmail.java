/*
 * Wraps Gmail REST API calls behind one shared instance: a caller sets an OAuth bearer token,
 * picks labels with setLabelIds, pages through thread ids with listThreadIds, turns those ids into
 * list rows with one batched request in fetchThreadSummaries, and opens a thread with getThread.
 * Plain GET calls go through executeGet, which asks for gzip and returns the status code with the
 * inflated body text. Status 401 becomes GmailAuthException and other non-200 codes become
 * GmailException. Paging state and the cached user email live on the singleton, so listing must
 * follow setLabelIds, and getThread downloads inline images into a per-message cache folder.
 */
package com.torrofen.printhand.gmail;

import android.text.Html;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.util.Pair;

import app.common.StorageUtils;
import app.common.net.HttpRequest;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.Base64DecoderException;
import com.torrofen.printhand.util.Base64Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gmail {

	/**
	 * Receives download progress as a percent: downloadAttachment reports about 0 to 90 while
	 * copying the encoded data and 90 to 100 while decoding it.
	 */
	public interface ProgressListener {
		void onProgress(int percent);
	}

	/**
	 * Sent as a "Bearer" Authorization header on every request, so setAccessToken must be called
	 * before any fetch.
	 */
	private String accessToken;

	/**
	 * Set true by setLabelIds and false once a list response has no nextPageToken; while false,
	 * listThreadIds returns an empty array without a request.
	 */
	public boolean hasMore;
	/**
	 * The nextPageToken from the last list response, appended to the next list request; null asks
	 * for the first page.
	 */
	private String pageToken;
	/**
	 * Each entry becomes a labelIds query parameter; listThreadIds iterates it, so it must be set
	 * through setLabelIds first.
	 */
	private String[] labelIds;
	/**
	 * Fetched on the first fetchThreadSummaries call and kept, so a sender matching it can be
	 * shown as "me".
	 */
	private String userEmail;

	/**
	 * Created eagerly, so every caller of getInstance shares the token, paging state and cached
	 * email.
	 */
	private static Gmail instance = new Gmail();

	/**
	 * One list row per thread, filled from message metadata by fetchThreadSummaries.
	 */
	public class ThreadSummary {
		public String id;
		public String subject;
		public String senders;			// sender names and message count
		public Date	date;				// date of the last message
		public int messageCount;
		public boolean starred;
		public boolean unread;
		public boolean hasAttachment;
		public String[] labelIds;
	}

	/**
	 * One message of an opened thread; body holds the first HTML body if any, else the first
	 * plain-text body, else "".
	 */
	public class MessageDetail {
		public String id;
		public String from;
		public String[] to;
		public String[] cc;
		public String[] bcc;
		public String snippet;
		public String body;
		public Date	date;
		public boolean unread;
		public boolean starred;
		public List<String> plainTextBodies = new ArrayList<String>();
		public List<String> htmlBodies = new ArrayList<String>();
		public List<Attachment> attachments = new ArrayList<Attachment>();
	}

	/**
	 * messageId and fileName decide the cache path; contentId, without angle brackets, is matched
	 * against "cid:" references in a body.
	 */
	public class Attachment {
		public String messageId;
		public String contentId;
		public String attachmentId;
		public String mimeType;
		public String fileName;
	}

	/**
	 * Wraps transport, JSON and decoding failures as well as non-200 HTTP status codes.
	 */
	public class GmailException extends Exception {
		public GmailException(Throwable cause) {
			super(cause);
		}

		public GmailException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Thrown for HTTP 401, letting callers tell an expired or rejected token apart from other
	 * errors.
	 */
	public class GmailAuthException extends GmailException {
		public GmailAuthException(String detailMessage) {
			super(detailMessage);
		}
	}

	private Gmail() {
	}

	public static Gmail getInstance() {
		return instance;
	}

	/**
	 * Asks the profile endpoint for just the emailAddress field and returns it.
	 */
	private String fetchUserEmail() throws GmailException {
		Pair<Integer, String> response;
		try {
			response = executeGet("https://www.googleapis.com/gmail/v1/users/me/profile?fields=emailAddress");
		} catch (IOException e) {
			throw new GmailException(e);
		}

		int responseCode = response.first;
		String responseString = response.second;

		if (responseCode == 200) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				return jsonObject.getString("emailAddress");
			} catch (JSONException e) {
				throw new GmailException(e);
			}
		} else if (responseCode == 401) {
			throw new GmailAuthException("HTTP error " + responseCode + " " + responseString);
		} else {
			throw new GmailException("HTTP error " + responseCode + " " + responseString);
		}
	}

	/**
	 * Returns label id to display name; a repeated id would overwrite the earlier name.
	 */
	public Map<String, String> getLabels() throws GmailException {
		Map<String, String> result = new HashMap<String, String>();

		Pair<Integer, String> response;
		try {
			response = executeGet("https://www.googleapis.com/gmail/v1/users/me/labels?fields=labels(id%2Cname)");
		} catch (IOException e) {
			throw new GmailException(e);
		}

		int responseCode = response.first;
		String responseString = response.second;

		if (responseCode == 200) {
			try {
				JSONObject jsonList = new JSONObject(responseString);
				JSONArray jsonListLabels = jsonList.getJSONArray("labels");
				for (int i = 0; i < jsonListLabels.length(); i++) {
					JSONObject jsonLabel = jsonListLabels.getJSONObject(i);
					String labelId = jsonLabel.getString("id");
					String labelName = jsonLabel.getString("name");
					// The CHAT label is left out of the returned map.
					if (!"CHAT".equals(labelId)) {
						result.put(labelId, labelName);
					}
				}
			} catch (JSONException e) {
				throw new GmailException(e);
			}
		} else if (responseCode == 401) {
			throw new GmailAuthException("HTTP error "+responseCode+" "+responseString);
		} else {
			throw new GmailException("HTTP error "+responseCode+" "+responseString);
		}
		
		return result;
	}
	
	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Sends one multipart/mixed batch POST holding an embedded metadata GET per thread id, then
	 * splits the gzip response by the boundary from its Content-Type and builds one summary per
	 * part. Summaries get their ids from threadIds by position, so the batch responses are taken
	 * in request order.
	 */
	public ThreadSummary[] fetchThreadSummaries(String[] threadIds) throws GmailException {
		if (userEmail == null) {
			userEmail = fetchUserEmail();
		}

		ThreadSummary[] result = null;

		HttpRequest request = new HttpRequest(null);
		request.setTimeout(15000);
		request.addHeader("Accept-Encoding", "gzip");
		request.setUserAgent(PrintHand.getUserAgent() + " (gzip)");
		// Separates the embedded requests; the body opens with it and each request is followed by
		// it, so two ids give boundary, request, boundary, request, boundary.
		String boundary = "U920kaaslKHkjsad3";
		request.addHeader("Content-Type", "multipart/mixed; boundary=" + boundary);
		request.addHeader("Authorization", "Bearer " + accessToken);
		StringBuilder body = new StringBuilder("--" + boundary + "\r\n");
		for (String threadId : threadIds) {
			body.append("Content-Type: application/http\r\n");
			// Tags each embedded request as "thread" followed by its id.
			body.append("Content-ID: thread");
			body.append(threadId);
			body.append("\r\n");
			body.append("\r\n");
			body.append("GET /gmail/v1/users/me/threads/");
			body.append(threadId);
			// Asks only for labelIds and the From, Content-Type, Date and Subject headers of each
			// message; the blank line after it ends the embedded request.
			body.append("?metadataHeaders=From&metadataHeaders=Content-Type&metadataHeaders=Date&metadataHeaders=Subject&format=metadata&fields=messages(labelIds%2Cpayload%2Fheaders)\r\n");
			body.append("\r\n");
			body.append("--");
			body.append(boundary);
			body.append("\r\n");
		}
		request.setBody(body.toString().getBytes());

		// A failed request shows as a response code other than 200 below.
		request.post(app.common.net.ServiceHost.resolve("https://www.googleapis.com/batch/gmail/v1"));

		request.fetchResponse();

		int responseCode = request.getResponseCode();
		String responseString;

		if (responseCode == 200) {
			InputStream decompressionStream;
			try {
				// Accept-Encoding asked for gzip, so the 200 body is read through a gzip stream.
				decompressionStream = new GZIPInputStream(request.getInputStream());
			} catch (Exception e) {
				throw new GmailException(e);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(decompressionStream));
			StringBuilder outputBuilder = new StringBuilder();

			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line breaks, so the joined text has none; splitting below
					// relies on boundary markers and braces instead.
					outputBuilder.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					decompressionStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			responseString = outputBuilder.toString();
		} else {
			responseString = request.getResponseMessage();
		}

		// Read before disconnect; it carries the boundary the server chose for the response parts.
		String contentType = request.getContentType();

		request.disconnect();

		if (responseCode == 200) {

			// Text like "--b{..}--b{..}--b--" splits into "", two JSON parts and "--", so the
			// first and last pieces are dropped and two summaries result.
			String[] parts = responseString.split("--" + contentType.split("boundary=")[1]);
			if (parts.length < 2) {
				throw new GmailException("httpResponses.length < 2");
			}

			String[] jsonStrings = new String[parts.length - 2];

			for (int j = 1; j < parts.length - 1; j++) {
				// Each part still carries MIME and HTTP headers of the embedded response; the JSON
				// is cut from the first '{' to the last '}'.
				jsonStrings[j - 1] = parts[j].substring(parts[j].indexOf('{'),
						parts[j].lastIndexOf('}') + 1);
			}

			result = new ThreadSummary[jsonStrings.length];

			for (int i = 0; i < result.length; i++) {
				result[i] = new ThreadSummary();
			}

			for (int i = 0; i < jsonStrings.length; i++) {
				
				ThreadSummary thread = result[i];

				try {
					thread.id = threadIds[i];

					JSONObject jsonObject = new JSONObject(jsonStrings[i]);

					JSONArray jsonListMessages = jsonObject.getJSONArray("messages");

					thread.messageCount = jsonListMessages.length();
					thread.starred = false;
					thread.unread = false;

					List<String> from = new ArrayList<String>();
					List<String> labels = new ArrayList<String>();

					for (int j = 0; j < thread.messageCount; j++) {

						JSONObject jsonMessage = jsonListMessages.getJSONObject(j);

						// Once both flags are found, label scanning stops for later messages, so
						// labelIds holds the labels collected up to that point.
						if (!thread.starred || !thread.unread) {
							JSONArray labelIds = jsonMessage.getJSONArray("labelIds");
							for (int l = 0; l < labelIds.length(); l++) {
								String label = labelIds.getString(l);
								if (!labels.contains(label)) {
									labels.add(label);
								}
								if (label.equals("STARRED")) {
									thread.starred = true;
								}
								if (label.equals("UNREAD")) {
									thread.unread = true;
								}
							}
						}

						JSONObject jsonPayload = jsonMessage.getJSONObject("payload");

						JSONArray jsonListHeaders = jsonPayload.getJSONArray("headers");
						for (int k = 0; k < jsonListHeaders.length(); k++) {
							JSONObject jsonHeader = jsonListHeaders.getJSONObject(k);
							String headerName = jsonHeader.getString("name");
							String headerValue = jsonHeader.getString("value");
							
							// Subject comes from the first message and Date from the last; From is
							// gathered from every message.
							if (j == 0 && "Subject".equalsIgnoreCase(headerName)) {
								thread.subject = headerValue;
							} else if (j == thread.messageCount - 1 && "Date".equalsIgnoreCase(headerName)) {
								try {
									thread.date = DateUtils.parseDate(headerValue);
								} catch (DateParseException e) {
									// An unparseable date becomes the epoch instead of failing the
									// whole batch.
									thread.date = new Date(0);
									e.printStackTrace();
								}
							} else if ("From".equalsIgnoreCase(headerName)) {
								// "Name <addr>" gives fromName "Name" and headerValue "addr"; a
								// value without " <" is kept whole.
								String fromName = "";
								int start = headerValue.indexOf(" <");
								if (start != -1) {
									int end = headerValue.indexOf(">");
									if (end != -1 && end > start + 1) {
										fromName = headerValue.substring(0, start);
										headerValue = headerValue.substring(start + 2, end);
									}
								}
								// The user's own address shows as the "me" string resource;
								// otherwise the display name is preferred over the raw address.
								if (headerValue.equals(userEmail)) {
									headerValue = PrintHand.getContext().getResources().getString(R.string.label_me);
								} else if (!fromName.equals("")) {
									headerValue = fromName;
								}
								// Duplicates are dropped while first-seen order is kept.
								if (!from.contains(headerValue)) {
									from.add(headerValue);
								}
							} else if ("Content-Type".equalsIgnoreCase(headerName) && headerValue.contains("multipart/mixed")) {
								thread.hasAttachment = true;
							}
						}
					}

					// For senders "Ann" and "me" over 3 messages this gives "Ann, me (3)"; one
					// message from "Ann" gives "Ann " with a trailing space.
					StringBuilder builder = new StringBuilder();
					if (from.size() != 0) {
						builder.append(from.get(0));
						for (int j = 1; j < from.size(); j++) {
							builder.append(", ");
							builder.append(from.get(j));
						}
						builder.append(" ");
					}
					if (thread.messageCount > 1) {
						builder.append("(");
						builder.append(thread.messageCount);
						builder.append(")");
					}
					thread.senders = builder.toString();

					thread.labelIds = (String[])labels.toArray(new String[labels.size()]);

				} catch (JSONException e) {
					throw new GmailException(e);
				}
			}
		} else if (responseCode == 401) {
			throw new GmailAuthException("HTTP error " + responseCode + " " + responseString);
		} else {
			throw new GmailException("HTTP error " + responseCode + " " + responseString);
		}

		return result;
	}
	
	/**
	 * Returns the status code with the inflated body for 200, or with the status message text
	 * otherwise; a read error is printed and the text read so far is returned.
	 */
	private Pair<Integer, String> executeGet(String url) throws IOException {
	
		HttpRequest request = new HttpRequest(null);
		request.setTimeout(15000);
		request.addHeader("Accept-Encoding", "gzip");
		request.setUserAgent(PrintHand.getUserAgent() + " (gzip)");
		request.addHeader("Authorization", "Bearer " + accessToken);

		request.get(app.common.net.ServiceHost.resolve(url));
		request.fetchResponse();

		int responseCode = request.getResponseCode();
		String responseString = request.getResponseMessage();

		if (responseCode == 200) {
			InputStream decompressionStream = new GZIPInputStream(request.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(decompressionStream));
			StringBuilder outputBuilder = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					outputBuilder.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					decompressionStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			responseString = outputBuilder.toString();
		}

		request.disconnect();
		
		return new Pair<Integer, String>(responseCode, responseString);
		
	}

	/**
	 * Resets paging so the next listThreadIds call starts from the first page of the new labels.
	 */
	public void setLabelIds(String[] labelIds) {
		pageToken = null;
		this.labelIds = labelIds;
		hasMore = true;
	}

	/**
	 * Returns up to maxResults thread ids for the current page and advances pageToken; after the
	 * last page it returns an empty array without contacting the server.
	 */
	public String[] listThreadIds(int maxResults) throws GmailException {
		String[] result = new String[0];
		if (!hasMore) {
			return result;
		}

		StringBuilder builder = new StringBuilder();
		// Limits the response to nextPageToken and the id of each thread.
		builder.append("https://www.googleapis.com/gmail/v1/users/me/threads?fields=nextPageToken%2Cthreads%2Fid");
		if (pageToken != null) {
			builder.append("&pageToken=");
			builder.append(pageToken);
		}
		for (String labelId : labelIds) {
			builder.append("&labelIds=");
			builder.append(labelId);
		}
		builder.append("&maxResults=");
		builder.append(maxResults);

		Pair<Integer, String> response;
		try {
			response = executeGet(builder.toString());
		} catch (IOException e) {
			throw new GmailException(e);
		}

		int responseCode = response.first;
		String responseString = response.second;

		if (responseCode == 200) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(responseString);
			} catch (JSONException e) {
				throw new GmailException(e);
			}

			try {
				// A missing nextPageToken marks the last page, which ends paging until setLabelIds
				// is called again.
				pageToken = jsonObject.getString("nextPageToken");
			} catch (JSONException e) {
				pageToken = null;
				hasMore = false;
			}

			JSONArray jsonListThreads = null;
			try {
				// The threads array is absent when no thread matches, leaving the empty result.
				jsonListThreads = jsonObject.getJSONArray("threads");
			} catch (JSONException e) {}
			
			if (jsonListThreads != null) {
				try {
					result = new String[jsonListThreads.length()];
					for (int j = 0; j < jsonListThreads.length(); j++) {
						JSONObject jsonThread = jsonListThreads.getJSONObject(j);
						result[j] = jsonThread.getString("id");
					}
				} catch (JSONException e) {
					throw new GmailException(e);
				}
			}

		} else if (responseCode == 401) {
			throw new GmailAuthException("HTTP error " + responseCode + " " + responseString);
		} else {
			throw new GmailException("HTTP error " + responseCode + " " + responseString);
		}

		return result;
	}

	/**
	 * Walks the MIME tree depth first: multipart parts recurse into their children, a leaf with a
	 * file name becomes an Attachment, and text/html or text/plain leaves are decoded into the
	 * matching body list; other leaves are ignored.
	 */
	private void parseMessagePart(MessageDetail message, JSONObject jsonPart) throws Base64DecoderException, JSONException {
		String partMimeType = jsonPart.getString("mimeType");
		if (partMimeType.contains("multipart")) {
			JSONArray jsonListParts = jsonPart.getJSONArray("parts");
			for (int k = 0; k < jsonListParts.length(); k++) {
				JSONObject jsonSubPart = jsonListParts.getJSONObject(k);
				parseMessagePart(message, jsonSubPart);
			}
		} else {

			String attachmentName = jsonPart.getString("filename");
			if (attachmentName != null && !attachmentName.equals("")) {
				Attachment attachment = new Attachment();
				attachment.messageId = message.id;

				JSONObject jsonBody = jsonPart.getJSONObject("body");
				attachment.attachmentId = jsonBody.getString("attachmentId");
				jsonPart.getJSONObject("body").getInt("size");

				attachment.mimeType = jsonPart.getString("mimeType");
				attachment.fileName = jsonPart.getString("filename");

				JSONArray jsonListHeaders = jsonPart.getJSONArray("headers");
				for (int m = 0; m < jsonListHeaders.length(); m++) {
					JSONObject jsonHeader = jsonListHeaders.getJSONObject(m);
					String headerName = jsonHeader.getString("name");
					// Only the first Content-ID header is used; "<img1>" becomes "img1", while a
					// value of two characters or fewer is kept as is.
					if ("Content-ID".equalsIgnoreCase(headerName)) {
						attachment.contentId = jsonHeader.getString("value");
						// strip the enclosing angle brackets
						if (attachment.contentId.length() > 2) {
							attachment.contentId = attachment.contentId.substring(1, attachment.contentId.length() - 1);
						}
						break;
					}
				}

				message.attachments.add(attachment);

			} else {
				if (partMimeType.equals("text/html")) {
					JSONObject bodyObject = jsonPart.getJSONObject("body");
					// The body data is base64 text; the decoded bytes become a String with the
					// platform default charset.
					byte[] decodedLine = Base64Utils.decode(bodyObject.getString("data").getBytes());
					String line = new String(decodedLine);
					message.htmlBodies.add(line);
				} else if (partMimeType.equals("text/plain")) {
					JSONObject bodyObject = jsonPart.getJSONObject("body");
					byte[] decodedLine = Base64Utils.decode(bodyObject.getString("data").getBytes());
					String line = new String(decodedLine);
					// Plain-text line breaks become HTML breaks so either kind of body can be
					// shown as HTML.
					line = line.replaceAll("(\r\n|\n)", "<br />");
					message.plainTextBodies.add(line);
				}
			}
		}
	}

	/**
	 * Fetches one thread in full format and builds a MessageDetail per message from labels,
	 * snippet, headers, the MIME parts and the top-level body, then links inline images to local
	 * files.
	 */
	public MessageDetail[] getThread(String threadId) throws GmailException {
		MessageDetail[] result = null;

		Pair<Integer, String> response;
		try {
			response = executeGet("https://www.googleapis.com/gmail/v1/users/me/threads/" + threadId + "?fields=messages(id%2ClabelIds%2Cpayload%2Csnippet)&format=full");
		} catch (IOException e) {
			throw new GmailException(e);
		}

		int responseCode = response.first;
		String responseString = response.second;

		if (responseCode == 200) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				JSONArray jsonListMessages = jsonObject.getJSONArray("messages");
				result = new MessageDetail[jsonListMessages.length()];
				for (int j = 0; j < jsonListMessages.length(); j++) {

					MessageDetail message = new MessageDetail();
					result[j] = message;

					JSONObject jsonMessage = jsonListMessages.getJSONObject(j);

					message.id = jsonMessage.getString("id");

					JSONArray labelIds = jsonMessage.getJSONArray("labelIds");
					message.starred = false;
					message.unread = false;
					for (int k = 0; k < labelIds.length(); k++) {
						String label = labelIds.getString(k);
						if ("STARRED".equals(label)) {
							message.starred = true;
						}
						if ("UNREAD".equals(label)) {
							message.unread = true;
						}
					}

					// The snippet arrives with HTML entities; fromHtml turns it into plain text.
					message.snippet = Html.fromHtml(jsonMessage.getString("snippet")).toString();

					JSONObject jsonPayload = jsonMessage.getJSONObject("payload");

					JSONArray jsonListHeaders = jsonPayload.getJSONArray("headers");
					// Recipient arrays start empty so callers need no null check; header values
					// are split on ", ".
					message.to = new String[0];
					message.cc = new String[0];
					message.bcc = new String[0];
					for (int k = 0; k < jsonListHeaders.length(); k++) {
						JSONObject jsonHeader = jsonListHeaders.getJSONObject(k);
						String headerName = jsonHeader.getString("name");

						if ("Date".equalsIgnoreCase(headerName)) {
							try {
								message.date = DateUtils.parseDate(jsonHeader.getString("value"));
							} catch (DateParseException e) {
								message.date = new Date(0);
								e.printStackTrace();
							}
						}

						if ("From".equalsIgnoreCase(headerName)) {
							message.from = jsonHeader.getString("value");
						}
						if ("To".equalsIgnoreCase(headerName)) {
							message.to = jsonHeader.getString("value").split(", ");
						}
						if ("Cc".equalsIgnoreCase(headerName)) {
							message.cc = jsonHeader.getString("value").split(", ");
						}
						if ("Bcc".equalsIgnoreCase(headerName)) {
							message.bcc = jsonHeader.getString("value").split(", ");
						}
					}

					try {
						// A single-part message has no parts array; the JSONException is logged
						// and its body is handled below.
						JSONArray jsonListParts = jsonPayload.getJSONArray("parts");
						for (int k = 0; k < jsonListParts.length(); k++) {
							JSONObject jsonPart = jsonListParts.getJSONObject(k);

							parseMessagePart(message, jsonPart);

						}
					} catch (JSONException e) {
						Log.d("gmail", "no parts");
					}

					// Covers single-part messages whose content sits in the top-level body; a
					// multipart payload falls to the size-logging branch.
					try {
						String bodyMimeType = jsonPayload.getString("mimeType");
						JSONObject bodyObject = jsonPayload.getJSONObject("body");
						if (bodyMimeType.equals("text/html")) {
							byte[] decodedLine = Base64Utils.decode(bodyObject.getString("data").getBytes());
							String line = new String(decodedLine);
							message.htmlBodies.add(line);
						} else if (bodyMimeType.equals("text/plain")) {
							byte[] decodedLine = Base64Utils.decode(bodyObject.getString("data").getBytes());
							String line = new String(decodedLine);
							line = line.replaceAll("(\r\n|\n)", "<br />");
							message.plainTextBodies.add(line);
						} else {
							int bodySize = bodyObject.getInt("size");
							if (bodySize != 0) {
								Log.d("gmail", "body: " + bodyMimeType + " size: " + bodySize);
							}
						}
					} catch (JSONException e) {
						Log.d("gmail", "no body");
					}

					if (message.htmlBodies.size() != 0) {
						message.body = message.htmlBodies.get(0);
					} else if (message.plainTextBodies.size() != 0) {
						message.body = message.plainTextBodies.get(0);
					} else {
						message.body = "";
					}

					// inline images referenced by cid are downloaded and linked as local files
					for (Attachment attachment:message.attachments) {
						// downloadAttachment runs synchronously here, and its GmailException
						// propagates out of getThread.
						String cidString = "cid:"+attachment.contentId;
						if (message.body.contains(cidString)) {
							downloadAttachment(attachment, null);
							message.body = message.body.replaceAll("cid:"+attachment.contentId, "file://"+getAttachmentPath(attachment));
						}
					}

				}
			} catch (JSONException e) {
				throw new GmailException(e);
			} catch (Base64DecoderException e) {
				throw new GmailException(e);
			}
		} else if (responseCode == 401) {
			throw new GmailAuthException("HTTP error " + responseCode + " " + responseString);
		} else {
			throw new GmailException("HTTP error " + responseCode + " " + responseString);
		}

		return result;
	}

	/**
	 * An attachment counts as cached when a file exists at its cache path.
	 */
	public boolean isAttachmentCached(Attachment attachment) {
		return new File(getAttachmentPath(attachment)).exists();
	}

	/**
	 * Builds cacheDir/gmail/messageId/fileName; getName keeps only the last path segment, so a
	 * file name "a/b.pdf" becomes "b.pdf".
	 */
	public String getAttachmentPath(Attachment attachment) {
		File cacheDir = StorageUtils.getCacheDir(PrintHand.getContext(), false);
		return cacheDir.getAbsolutePath()+"/gmail/"+new File(attachment.messageId).getName()+"/"+new File(attachment.fileName).getName();
	}
	
	/**
	 * Returns at once if the file is cached. Otherwise it streams the "data" value of the JSON
	 * response into a temporary file without parsing the whole JSON, then decodes that file as
	 * URL-safe base64 into the cache path, reporting progress on the way.
	 */
	public void downloadAttachment(Attachment attachment, ProgressListener progressListener) throws GmailException {
		if (isAttachmentCached(attachment)) {
			return;
		}
		
		HttpRequest request = new HttpRequest(null);
		request.setTimeout(15000);
		request.addHeader("Accept-Encoding", "gzip");
		request.setUserAgent(PrintHand.getUserAgent() + " (gzip)");
		request.addHeader("Authorization", "Bearer " + accessToken);
		String url = "https://www.googleapis.com/gmail/v1/users/me/messages/" + attachment.messageId + "/attachments/" + attachment.attachmentId;

		// A failed request shows as a response code other than 200 below.
		request.get(app.common.net.ServiceHost.resolve(url));
		request.fetchResponse();

		int responseCode = request.getResponseCode();
		String responseString = request.getResponseMessage();

		if (responseCode == 200) {
			GZIPInputStream engine;

			try {
				engine = new GZIPInputStream(request.getInputStream());

				byte[] buffer = new byte[1024];
				// The first read, up to 50 bytes, must hold the size field and the start of data;
				// for "{ "size": 1234, "data": "ab..." the size text runs from after the key to
				// the first comma, giving 1234.
				int len = engine.read(buffer, 0, 50);
				String prefix = new String(buffer, 0, len);
				int totalLength = Integer.parseInt(prefix.substring(prefix.indexOf("\"size\": ") + 8, prefix.indexOf(',')));

				// Base64 encoding grows the data by about a third
				int rawLength = (int)(totalLength * 1.33);

				// copy the encoded "data" value from the JSON response into a temporary file
				File tmpFile = new File(StorageUtils.getCacheDir(PrintHand.getContext(), false), "gmailTmp");
				FileOutputStream fos = new FileOutputStream(tmpFile);
				// Adding 9 skips the key, its colon and space, and the opening quote of the value.
				int begin = prefix.indexOf("\"data\": ") + 9;
				fos.write(buffer, begin, len - begin);
				int totalRead = len - begin;
				boolean isContinue;
				if (progressListener != null) {
					progressListener.onProgress(totalRead * 90 / rawLength);
				}
				// Copies chunks until one ends in a newline, quote or brace, trimming the closing
				// JSON characters: a trailing quote drops 1 byte, a trailing brace drops 3, and a
				// trailing newline drops 2, or 4 when a brace comes before it.
				do {
					isContinue = false;
					len = engine.read(buffer);
					if (len == -1) {
						break;
					}
					// A chunk holding just a newline writes nothing and ends the loop.
					if (buffer[len - 1] == '\n') {
						if (len > 1) {
							if (buffer[len - 2] != '}') {
								fos.write(buffer, 0, len - 2);
								totalRead += len - 2;
							} else {
								fos.write(buffer, 0, len - 4);
								totalRead += len - 4;
							}
						}
						isContinue = true;
					} else if (buffer[len - 1] == '\"') {
						fos.write(buffer, 0, len - 1);
						totalRead += len - 1;
						isContinue = true;
					} else if (buffer[len - 1] == '}') {
						fos.write(buffer, 0, len - 3);
						totalRead += len - 3;
						isContinue = true;
					} else {
						fos.write(buffer, 0, len);
						totalRead += len;
					}
					if (progressListener != null) {
						progressListener.onProgress(totalRead * 90 / rawLength);
					}
				} while (!isContinue);
				fos.close();
				request.disconnect();

				FileInputStream fis = new FileInputStream(tmpFile);
				// URL_SAFE decodes the base64 alphabet that uses '-' and '_'.
				Base64InputStream bis = new Base64InputStream(fis, Base64.URL_SAFE);
				File attachmentFile = new File(getAttachmentPath(attachment));
				// Creates the gmail/messageId folder before the file is written.
				attachmentFile.getParentFile().mkdirs();
				fos = new FileOutputStream(attachmentFile);

				totalRead = 0;
				while ((len = bis.read(buffer)) != -1) {
					totalRead += len;
					fos.write(buffer, 0, len);
					if (progressListener != null) {
						// Decoding fills 90 to 100: with totalLength 3000, 1500 decoded bytes
						// report 95.
						progressListener.onProgress(totalRead * 10 / totalLength + 90);
					}
				}
				bis.close();
				fos.close();
				// The temporary file is deleted once its decoded copy is written.
				tmpFile.delete();

			} catch (Exception e) {
				// Any stream, parse or file error is wrapped so callers handle one exception type.
				throw new GmailException(e);
			}

		} else if (responseCode == 401) {
			throw new GmailAuthException("HTTP error " + responseCode + " " + responseString);
		} else {
			throw new GmailException("HTTP error " + responseCode + " " + responseString);
		}
	}

}
