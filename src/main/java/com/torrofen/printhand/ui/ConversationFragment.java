/*
 * Fetches one Gmail thread on a background thread, turns its messages into an HTML page and shows
 * it in a WebView. Links in that page are intercepted: attachment links download the file and open
 * it in a preview activity, and other links go to an external browsable handler. onCreate starts
 * the loading thread, which fills messages, calls buildHtml (one appendMessage per message) and
 * posts the page to the UI thread. The print button zooms the view fully out, captures it as a
 * Picture and opens the web-page preview, and onResume zooms back in. Both fetch and download make
 * up to three attempts and refresh the access token on auth failures.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.common.StorageUtils;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment {

	private Gmail gmail;
	
	/**
	 * Holds the most recently started background thread (thread load or attachment download), and
	 * each thread sets it back to null when it ends.
	 */
	private Thread loadThread;
	private ActivityBase activity;
	private WebView webView;
	
	private String type;
	String threadId;
	private String [] labels;
	private String title;
	/**
	 * Filled by the loading thread; the indexes of this array and of each message's attachments
	 * are encoded in attachment link URLs.
	 */
	Gmail.MessageDetail [] messages;
	
	/**
	 * Counts the zoomOut steps taken by the print button so onResume can replay them as zoomIn
	 * steps.
	 */
	private int zoomLevel = 0;
	
	private String attachmentBaseUrl;
	
	/**
	 * Static and set from outside; while it is null, a token refresh throws NullPointerException,
	 * which the retry loops catch and use to stop retrying.
	 */
	public static GmailFragment authManager = null;
	/**
	 * Fixed to Locale.US, so month abbreviations and AM/PM stay English whatever the device
	 * locale.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
	
	public ConversationFragment() {
		super();
		gmail = Gmail.getInstance();
	}
	
	/**
	 * Stores only title, from and date, which the print button reads back; onCreate also reads
	 * type, thread_id and labels, which this factory does not set.
	 */
	public static ConversationFragment newInstance(String title, String from, String date) {
		ConversationFragment fragment = new ConversationFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("from", from);
		args.putString("date", date);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Stops when every recorded step is undone or zoomIn returns false, in which case the
		// remaining count is kept for the next resume.
		for (; zoomLevel > 0 && webView.zoomIn();) {
			zoomLevel -= 1;
		}
	}
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (ActivityBase) getActivity();
		
		Bundle args = getArguments();
		type = args.getString("type");
		threadId = args.getString("thread_id");
		labels = args.getStringArray("labels");
		title = args.getString("title");
		
		loadThread = new Thread() {
			public void run() {
				
				boolean result = false;
				// Up to three attempts; result becomes true only after the page is built and its
				// load has been posted.
				for (int i = 0; i < 3 && !result; i++) {
					try {
						messages = gmail.getThread(threadId);
						
						final String html = buildHtml();
						activity.runOnUiThread(new Runnable() {
							public void run() {
						        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
							}
						});
						result = true;
					} catch (Gmail.GmailAuthException e) {
						try {
							authManager.refreshAccessToken();
						} catch (NullPointerException e1) {
							e1.printStackTrace();
							break;
						}
					} catch (Gmail.GmailException e) {
						// Other Gmail failures wait one second before the next attempt.
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				// After all attempts fail, or after the break, the hosting activity is finished
				// with RESULT_CANCELED.
				if (!result) {
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();
				}
				
				loadThread = null;
			}
		};
		loadThread.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Set before the container check so it exists even when no view is made; appendMessage
		// builds attachment links from it and the link handler matches against it.
		attachmentBaseUrl = "file://" + StorageUtils.getCacheDir(PrintHand.getContext(), true);
		
		if (container == null) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		activity = (ActivityBase) getActivity();
		
		webView = (WebView) view.findViewById(R.id.web_view);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			// Returns true in both branches, so the WebView itself never navigates away from the
			// conversation page.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(attachmentBaseUrl)) {
					// attachment links end with "<message index>-<attachment index>"
					String [] a = url.split("/");
					// For a link ending in "/2-0", the last path segment "2-0" splits into
					// ["2","0"], giving message 2, attachment 0.
					a = a[a.length - 1].split("\\-");
					final int messageNum = Integer.parseInt(a[0]);
					final int attachmentNum = Integer.parseInt(a[1]);
					final Gmail.Attachment attachment = messages[messageNum].attachments.get(attachmentNum);

					activity.showProgressMessage(getResources().getString(R.string.label_loading));
					
					loadThread = new Thread() {
						public void run() {
							boolean result = false;
							// Same retry policy as the thread load: token refresh on auth errors,
							// one-second pause on other Gmail errors.
							for (int i = 0; i < 3 && !result; i++) {
								try {
									gmail.downloadAttachment(attachment, new Gmail.ProgressListener() {
										public void onProgress(final int progress) {
											activity.runOnUiThread(new Runnable() {
												public void run() {
													activity.updateProgress(progress);
												}
											});
										}
									});
									
									Intent intent = new Intent(Intent.ACTION_VIEW);
									if (attachment.mimeType.startsWith("image/")) {
										intent.setClass(activity, ActivityPreviewImages.class);
									} else if (attachment.mimeType.startsWith("text/html")) {
										intent.setClass(activity, ActivityDetails.class);
									} else {
										if (PrintPrefs.usesCustomRenderLib() && attachment.fileName.toLowerCase().endsWith(".pdf")) {
											intent.setClass(activity, ActivityPreviewFilesPDF.class);
										} else {
											intent.setClass(activity, ActivityPreviewFiles.class);
										}
									}
									intent.setData(Uri.parse("file://" + gmail.getAttachmentPath(attachment)));
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
									startActivity(intent);

									result = true;
								} catch (Gmail.GmailAuthException e) {
									try {
										authManager.refreshAccessToken();
									} catch (NullPointerException e1) {
										e1.printStackTrace();
										break;
									}
								} catch (Gmail.GmailException e) {
									e.printStackTrace();
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
								}
							}
							// The progress message is dismissed whatever the outcome, and the
							// error is shown only when every attempt failed.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									activity.dismissProgress();
								}
							});
							if (!result) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										activity.showErrorResource(R.string.error_gmail);
									}
								});
							}
							
							loadThread = null;
						}
					};
					loadThread.start();
				} else {
					// A non-attachment link is offered to any browsable handler; if none exists,
					// the exception is printed and nothing else happens.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		
		View buttonPrint = view.findViewById(R.id.button_print);
		buttonPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Zooms out as far as the WebView allows, counting the steps in zoomLevel for
				// onResume to undo.
				for (; webView.zoomOut();) {
					zoomLevel += 1;
				}
				// The picture is handed over through a static setter on the preview activity,
				// while the intent carries only the current URL and the header strings.
				Picture picture = webView.capturePicture();
				String old = webView.getUrl();
				// A missing or zero-sized picture is treated as a page that could not be loaded.
				if (picture != null && picture.getWidth() != 0 && picture.getHeight() != 0) {
					try {
						ActivityPreviewWebPages.setPicture(picture);
						Intent intent = new Intent();
						intent.setClass(getActivity(), ActivityPreviewWebPages.class);
						intent.putExtra("path", old);
						intent.putExtra("title", getArguments().getString("title"));
						intent.putExtra("from", getArguments().getString("from"));
						intent.putExtra("date", getArguments().getString("date"));
						intent.putExtra("type", type);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					activity.showErrorResource(R.string.error_cant_load_webpage);
				}
			}
		});
		
		webView.setHorizontalScrollBarEnabled(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(true);
		
		// Placeholder page shown until the loading thread posts the conversation HTML.
		webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.label_loading) + "</b></body></html>", "text/html", "UTF-8", null);
		
		return view;
	}
	
	/**
	 * Writes one message as a table with id "mp_<pos>", holding a header row (star, sender,
	 * paperclip, date), a recipients table "mes_<pos>_hl2", a snippet div "mes_<pos>_snp" and a
	 * body div "mes_<pos>_msg". When collapsed, the table, recipients and body are hidden and the
	 * snippet is shown; otherwise the snippet alone is hidden.
	 */
	private void appendMessage(StringBuilder sb, int pos, boolean collapsed) {
		Gmail.MessageDetail message = messages[pos];
		
		sb.append("<table id=\"mp_").append(pos).append("\" border=\"0\" ").append(collapsed?"style=\"display:none\" ":"").append("cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
		
		sb.append("<tr><td class=\"headerDiv\">");
		
		sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\">");
		
		sb.append("<tr>");
		sb.append("<td><img src=\"file:///android_asset/star_").append(message.starred?"on":"off").append(".png\"></td>");
		sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
		sb.append("<a onclick=\"toggleHeader('mes_").append(pos).append("')\">");
		if (message.from != null) {
			sb.append(TextUtils.htmlEncode(message.from));
		}
		sb.append("</a></td>");

		int attsCount = message.attachments.size();
		
		if (attsCount > 0) {
			sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
		}
		
		sb.append("<td nowrap=\"nowrap\">");
		sb.append(dateFormat.format(message.date));
		sb.append("</td>");

		sb.append("</tr>");
		sb.append("</table>");

		sb.append("<table id=\"mes_").append(pos).append("_hl2\" ").append(collapsed?"style=\"display:none\" ":"").append("border=\"0\" cellpadding=\"0\" width=\"100%\">");
		// Only the first row of each list gets its label, so two recipients give "To:" and then a
		// blank label cell.
		for (int i = 0; i < message.to.length; i++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">").append(i==0?"To:":" ").append("</td>");
			sb.append("<td>&nbsp;").append(TextUtils.htmlEncode(message.to[i])).append("</td>");
			sb.append("</tr>");
		}
		for (int i = 0; i < message.cc.length; i++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">").append(i==0?"Cc:":" ").append("</td>");
			sb.append("<td>&nbsp;").append(TextUtils.htmlEncode(message.cc[i])).append("</td>");
			sb.append("</tr>");
		}
		for (int i = 0; i < message.bcc.length; i++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">").append(i==0?"Bcc:":" ").append("</td>");
			sb.append("<td>&nbsp;").append(TextUtils.htmlEncode(message.bcc[i])).append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");

		sb.append("<div id=\"mes_").append(pos).append("_snp\" class=\"snpDiv\"").append(collapsed?"":" style=\"display:none\"").append(">");
		if (message.snippet != null) {
			sb.append(TextUtils.htmlEncode(message.snippet));
		}
		sb.append("</div>");

		sb.append("</td><tr><td class=\"bodyCell\">");

		sb.append("<div id=\"mes_").append(pos).append("_msg\" ").append(collapsed?"style=\"display:none\" ":"").append("class=\"bodyDiv\">");
		// The body is inserted as markup, while sender, recipients, snippet and file names go
		// through htmlEncode.
		sb.append(message.body);

		if (attsCount > 0) {
			sb.append("<hr>");

			for (int i = 0; i < message.attachments.size(); i++) {
				Gmail.Attachment a = message.attachments.get(i);
				
				// Gives "<attachmentBaseUrl>/<pos>-<i>", the form that shouldOverrideUrlLoading
				// splits back into indexes.
				Uri uri = Uri.parse(attachmentBaseUrl + "/" + pos + "-" + i);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, a.mimeType);
				
				// the attachment is only linked when this app can open it
				List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				// Openable when any matching activity's package name starts with this app's
				// package name.
				boolean openable = false;
				for (int k = 0; k < resInfo.size(); k++) {
					ResolveInfo ri = resInfo.get(k);
					if (ri.activityInfo != null
							&& ri.activityInfo.packageName.startsWith(activity.getPackageName()))
					{
						openable = true;
						break;
					}
				}

				sb.append("<div class=\"attachmentDiv\">");
				sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
				sb.append("&nbsp;&nbsp;&nbsp;");

				if (openable) {
					// Setting location from the click routes the URL through
					// shouldOverrideUrlLoading.
					sb.append("<a onclick=\"location='").append(uri).append("'\">");
				}
				// A null file name appends the text "null", because StringBuilder writes null that
				// way.
				sb.append("<b>").append(a.fileName != null ? TextUtils.htmlEncode(a.fileName) : null).append("</b>");
				if (openable) {
					sb.append("</a>");
				}

				sb.append("</div>");
			}
		}
		sb.append("</div>");

		sb.append("</td></tr></table>");
	}
	
	/**
	 * Builds the whole page: asset stylesheet and script in the head, a header with the title and
	 * label chips before the first message, then every message in order.
	 */
	private String buildHtml() {
		StringBuilder sb = new StringBuilder();

		sb.append("<html><head>");
		sb.append("<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">");
		sb.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">");
		sb.append("<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>");
		sb.append("</head><body>");

		// unreadCount counts the run of read messages collapsed since the last expanded one.
		int unreadCount = 0;
		int l = messages.length - 1;
		for (int i = 0; i <= l; i += 1) {
			if (i == 0) { 
				sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
				if (title != null) {
					sb.append(TextUtils.htmlEncode(title));
				}
				sb.append("<br>");
				sb.append("<div id=\"labels\">");
				for (String label : labels) {
					sb.append("<span class=\"labelsDiv\">").append(TextUtils.htmlEncode(label)).append("</span>&nbsp;");
				}
				sb.append("</div>");
				sb.append("</div>");
			}
			// Unread messages and the last message are expanded, and read ones are collapsed. When
			// a run ends, a summary placeholder is placed after the collapsed tables. For example,
			// with messages 0 to 2 read and 3 unread, message 3 is preceded by "_collapsed0",
			// which calls uncollapse('_collapsed0', 0, 2) and is labelled "3 read messages" with
			// class "sizen".
			if (messages[i].unread || i == l) {
				if (unreadCount > 0) {
					String id = "_collapsed" + (i - unreadCount);
					sb.append("<div id=\"").append(id).append("\">");
					sb.append("<a onClick=\"uncollapse('").append(id).append("', ").append(i - unreadCount).append(", ").append(i - 1).append(")\">");
					sb.append("<div class=\"superCollapsedDiv size").append((unreadCount == 1)?"1":(unreadCount == 2)?"2":"n").append("\">");
					sb.append("<div class=\"superCollapsedLabel\">");
					sb.append(unreadCount);
					sb.append(" read message").append((unreadCount > 1)?"s":"");
					sb.append("</div>");
					sb.append("</div>");
					sb.append("</a>");
					sb.append("</div>");
				}
				
				appendMessage(sb, i, false);
				unreadCount = 0;
			} else {
				appendMessage(sb, i, true);
				unreadCount += 1;
			}
		}

		sb.append("</body></html>");
		
		return sb.toString();
	}
	
}
