/*
 * Shows one Gmail thread as HTML in a WebView and lets the user open attachments or print the
 * page. onCreateView prepares the WebView with a placeholder page, a link handler and a print
 * button. onActivityCreated then starts a background thread that loads the messages for the thread
 * id in the arguments, builds the page through buildConversation and appendMessage, and posts it
 * to the UI thread. The messages array is written by that thread and read by the link handler,
 * which maps "<message>-<attachment>" link names back to attachments. Both network loops try up to
 * three times, refreshing the access token through the static fragmentDetailsGmail after auth
 * failures.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.services.AdvancedSettingsManager;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentGmailConversation extends Fragment {	

	/**
	 * Formats each message date as abbreviated month, day, year and a 12-hour time with AM/PM;
	 * Locale.US keeps month names in English whatever the device locale.
	 */
	public static final SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
	
	ActivityBase activity;
	
	/**
	 * Static, so it must be assigned from outside; if it is null when a token refresh is needed,
	 * the resulting NullPointerException is caught and the retry loop ends.
	 */
	public static FragmentDetailsGmail fragmentDetailsGmail;
	
	private WebView webView;
	private Gmail gmail = Gmail.getInstance();

	/**
	 * Counts the successful zoomOut steps taken before printing, so onResume can undo exactly that
	 * many with zoomIn.
	 */
	private int zoomOutCount = 0;
	
	String threadId;
	private String[] labels;
	private String subject;
	Gmail.Message[] messages;
	/**
	 * Holds the most recently started background thread; each thread sets it back to null when it
	 * finishes.
	 */
	private Thread workThread;
	
	/**
	 * Built from the temp dir; attachment links start with it, and shouldOverrideUrlLoading uses
	 * it to tell them apart from ordinary links.
	 */
	private String filePathPrefix;
	
	private String type;
	
	/**
	 * Puts only title, from and date into the arguments; onActivityCreated also reads type,
	 * thread_id and labels from the same bundle, and buildConversation iterates labels.
	 */
	public static FragmentGmailConversation newInstance(String title, String from, String date) {
        FragmentGmailConversation f = new FragmentGmailConversation();
        
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("from", from);
        args.putString("date", date);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = null;
		
		filePathPrefix = "file://" + PrintHand.getTempDir(true);
		
		// Without a container no view is inflated and null is returned, so none of the WebView
		// setup below runs.
		if(container != null) {
			root = inflater.inflate(R.layout.fragment_email_conversation, container, false);
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			activity = (ActivityBase) getActivity();
			
			webView = (WebView) root.findViewById(R.id.web_view);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient() {
				
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Example: a link of prefix + "/2-0" splits to the last segment "2-0", then to
					// ["2","0"], which selects messages[2].attachments.get(0).
					if (url.startsWith(filePathPrefix)) {
						if (!UIUtils.isFroyo()) {
							activity.showErrorDialog(R.string.error_gmail_attachment_android_2_1);								
						} else {
							// attachment links end with "<message index>-<attachment index>"
							String[] ss = url.split("/");
							String[] attId = (ss[ss.length-1]).split("\\-");
							final Gmail.Attachment attachment = messages[Integer.parseInt(attId[0])].attachments.get(Integer.parseInt(attId[1]));
							
							activity.alertStatusDialog(getResources().getString(R.string.label_loading));
							
							// The download runs off the UI thread; progress callbacks are posted
							// back to the UI thread to update the status dialog.
							workThread = new Thread() {
								
								@Override
								public void run() {
									boolean ok = false;
									Intent intent;
									
									// Up to three attempts: an auth error refreshes the token and
									// retries at once, any other Gmail error waits one second
									// first, and success breaks out.
									for (int i = 0; i < 3; i++) {
										try {
											gmail.downloadAttachment(attachment, new Gmail.IProgressCallback() {
												
												@Override
												public void onProgress(final int percent) {
													activity.runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															activity.updateStatusDialog(percent);
														}
													});
												}
											});
											
											intent = new Intent(Intent.ACTION_VIEW);
											if (attachment.mime.startsWith("image/")) {
												intent.setClass(activity, ActivityPreviewImages.class);
											} else if (attachment.mime.startsWith("text/html")) {
												intent.setClass(activity, ActivityDetails.class);
											} else {
												if (AdvancedSettingsManager.useNativePDFRendering() 
														&& attachment.filename.toLowerCase().endsWith(".pdf")) {
													intent.setClass(activity, ActivityPreviewFilesPDF.class);
												} else {
													intent.setClass(activity, ActivityPreviewFiles.class);
												}
											}
											// The intent points at the downloaded local copy, not
											// at the link URL that was tapped.
											intent.setData(Uri.parse(
													"file://" + gmail.getAttachmentPath(attachment)));
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
											startActivity(intent);
											ok = true;
											break;
										} catch (Gmail.GmailAuthException e) {
											try {
												fragmentDetailsGmail.generateNewAccessToken();
											} catch (NullPointerException e2) {
												e2.printStackTrace();
												break;
											}
										} catch (Gmail.GmailException e1) {
											e1.printStackTrace();
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e2) {
												e2.printStackTrace();
											}
										}
									}
									
									// The status dialog closes whatever the outcome; the error
									// dialog appears only when no attempt succeeded.
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											activity.stopStatusDialog();
										}
									});
									
									if (!ok) {
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												activity.showErrorDialog(R.string.error_gmail);
											}
										});
									}
									
									workThread = null;
								}
							};
							workThread.start();
						}
					} else {
						// Any other URL is handed to an outside browsable handler, and returning
						// true stops the WebView from navigating itself.
						Intent i = new Intent(Intent.ACTION_VIEW); 
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setData(Uri.parse(url)); 
						startActivity(i);
					}
					return true;		
				}
				
			});
			
			View buttonPrint = root.findViewById(R.id.button_print);
			buttonPrint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Zooms out as far as the WebView allows before capturing, counting each step.
					while (webView.zoomOut()) {
						zoomOutCount++;
					}
					Picture webViewPicture = webView.capturePicture();
					String url = webView.getUrl();
					// A missing picture or one with zero width or height means nothing has been
					// rendered to print.
					if (webViewPicture == null || webViewPicture.getWidth() == 0 || webViewPicture.getHeight() == 0) {
						activity.showErrorDialog(R.string.error_cant_load_webpage);
					} else {
						try {
							// The Picture is passed through a static setter on the preview
							// activity; the intent carries only strings.
							ActivityPreviewWebPages.setPicture(webViewPicture);					
							Intent intent = new Intent();
							intent.setClass(getActivity(), ActivityPreviewWebPages.class);
							intent.putExtra("path", url);
							intent.putExtra("title", getArguments().getString("title"));
							intent.putExtra("from", getArguments().getString("from"));
							intent.putExtra("date", getArguments().getString("date"));
							intent.putExtra("type", type);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		
			webView.setHorizontalScrollBarEnabled(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setBlockNetworkImage(false);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setUseWideViewPort(true);

			// Placeholder text shown until the loader thread posts the real page.
			webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.label_loading) + "</b></body></html>", "text/html", "UTF-8", null);
		} 
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = (ActivityBase) getActivity();
		
		Bundle arguments = getArguments();
		type = arguments.getString("type");
		threadId = arguments.getString("thread_id");
		labels = arguments.getStringArray("labels");
		subject = arguments.getString("title");
		
		// Loads the thread with the same retry pattern as the attachment download: token refresh
		// on auth errors, a one-second wait on other Gmail errors, and at most three attempts.
		workThread = new Thread() {
			
			@Override
			public void run() {

				boolean ok = false;
				
				for(int i = 0; i < 3; i++) {
					try {
						messages = gmail.loadMessages(threadId);
						final String sb = buildConversation();
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The asset base URL lets the page's relative references resolve;
								// the load is posted because a WebView must be touched on the UI
								// thread.
								webView.loadDataWithBaseURL("file:///android_asset/", sb, "text/html", "UTF-8", null);
							}
						});
						ok = true;
						break;
					} catch (Gmail.GmailAuthException e) {
						try {
							fragmentDetailsGmail.generateNewAccessToken();
						} catch (NullPointerException e2) {
							e2.printStackTrace();
							break;
						}
					} catch (Gmail.GmailException e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
					}
				}
				
				// After three failed attempts, or a failed token refresh, the hosting activity is
				// finished with RESULT_CANCELED.
				if (!ok) {
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();
				}
				
				workThread = null;
			}
		};
		workThread.start();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// restore the zoom level changed before printing
		while (zoomOutCount > 0) {
			// Stops early if zoomIn fails, leaving the rest of the count for the next resume.
			if (webView.zoomIn()) {
				zoomOutCount--;
			} else {
				break;
			}
		}
	}
	
	/**
	 * Emits a header with the subject and labels before the first message. It then appends read
	 * messages hidden while counting them; an unread message or the last one is shown expanded,
	 * preceded by a single collapsed block for the run before it. Example: read, read, unread
	 * gives i=0 and i=1 hidden with count=2, then at i=2 a block "_collapsed0" calling
	 * uncollapse('_collapsed0', 0, 1), class size2, labelled "2 read messages". An empty array
	 * appends neither header nor messages.
	 */
	private String buildConversation() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\"><link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\"><script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script></head><body>");
		
		int last = messages.length - 1;
		
		int count = 0;
		for(int i=0; i<=last; i++) {
			
			if (i == 0) {
				sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
				if (subject != null) {
					sb.append(TextUtils.htmlEncode(subject));
				}
				sb.append("<br><div id=\"labels\">");
				for (String label : labels) {
					sb.append("<span class=\"labelsDiv\">");
					sb.append(TextUtils.htmlEncode(label));
					sb.append("</span>&nbsp;");
				}
				sb.append("</div></div>");
			}
			
			if(messages[i].isUnread || i == last) {
				// read messages before this one are collapsed into a single block
				if(count > 0) {
					// Named after the index of the first collapsed message, so each block id is
					// unique.
					String cid = "_collapsed" + (i - count);
					int firstCollapsed = i-count; 
					// The size class is "1", "2" or "n" for three or more; uncollapse from
					// script.js receives the first and last hidden indices.
					sb.append("<div id=\"").append(cid).append("\"><a onClick=\"uncollapse('")
						.append(cid).append("', ").append(firstCollapsed).append(", ")
						.append(i-1).append(")\"><div class=\"superCollapsedDiv size")
						.append(count==1 ? "1" : (count==2 ? "2" : "n")).append("\"><div class=\"superCollapsedLabel\">")
						.append(count).append(" read message").append(count>1 ? "s" : "").append("</div></div></a></div>");
				}
				appendMessage(sb, i, false);
				count = 0;
			}
			else {
				appendMessage(sb, i, true);
				count++;
			}
		}
		
		sb.append("</body></html>");
		return sb.toString();
	}
	
	/**
	 * Builds one message table "mp_<pos>": a header row with star, sender (clicking toggles
	 * "mes_<pos>"), paperclip and date, then a recipients table, a snippet and the body. When
	 * hidden, the table, recipients and body are hidden and the snippet is shown instead; when not
	 * hidden, the reverse.
	 */
	private void appendMessage(StringBuilder sb, int pos, boolean hidden) {
		Gmail.Message msg = messages[pos];
		sb.append("<table id=\"mp_").append(pos).append("\" border=\"0\" ")
			.append(hidden ? "style=\"display:none\" " : "")
			.append("cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
		
		sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
		sb.append("<td><img src=\"file:///android_asset/star_").append(msg.isStarred ? "on" : "off").append(".png\"></td>");
		sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
		sb.append("<a onclick=\"toggleHeader('mes_").append(pos).append("')\">");
		
		if (msg.from != null) {
			sb.append(TextUtils.htmlEncode(msg.from));
		}
		
		sb.append("</a></td>");
		int attc = msg.attachments.size();
		if(attc > 0) {
			sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
		}
		
		sb.append("<td nowrap=\"nowrap\">");
		Date dt = msg.date;
		sb.append(df.format(dt));
		sb.append("</td>");
		
		sb.append("</tr></table>");
		
		sb.append("<table id=\"mes_").append(pos).append("_hl2\" ")
			.append(hidden ? "style=\"display:none\" " : "")
			.append("border=\"0\" cellpadding=\"0\" width=\"100%\">");
		for(int j=0; j < msg.to.length; j++) {
			sb.append("<tr>");
			// Only the first row of each recipient list carries the To:, Cc: or Bcc: label.
			sb.append("<td width=\"30px\" align=\"right\">").append((j == 0 ? "To:" : " ")).append("</td>");
			sb.append("<td>&nbsp;");
			sb.append(TextUtils.htmlEncode(msg.to[j]));
			sb.append("</td>");
			sb.append("</tr>");
		}
		for(int j=0; j < msg.cc.length; j++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">").append((j == 0 ? "Cc:" : " ")).append("</td>");
			sb.append("<td>&nbsp;");
			sb.append(TextUtils.htmlEncode(msg.cc[j]));
			sb.append("</td>");
			sb.append("</tr>");
		}
		for(int j=0; j < msg.bcc.length; j++) {
			sb.append("<tr>");
			sb.append("<td width=\"30px\" align=\"right\">").append((j == 0 ? "Bcc:" : " ")).append("</td>");
			sb.append("<td>&nbsp;");
			sb.append(TextUtils.htmlEncode(msg.bcc[j]));
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		sb.append("<div id=\"mes_").append(pos).append("_snp\" class=\"snpDiv\"").append((hidden ? "" : " style=\"display:none\"")).append(">");
		if (msg.snippet != null) {
			sb.append(TextUtils.htmlEncode(msg.snippet));
		}
		sb.append("</div>");
		
		sb.append("</td><tr><td class=\"bodyCell\">");
		sb.append("<div id=\"mes_").append(pos).append("_msg\" ").append(hidden ? "style=\"display:none\" " : "").append("class=\"bodyDiv\">");
		// The body goes into a sandboxed iframe via srcdoc, HTML-encoded to fit the attribute;
		// allow-same-origin lets the onload handler read the content height to size the frame. A
		// null body becomes the text "null".
		sb.append("<iframe sandbox=\"allow-same-origin\" frameborder=\"0\" width=\"100%\" onload=\"this.style.height=this.contentWindow.document.body.scrollHeight+'px'\" srcdoc=\"")
			.append(TextUtils.htmlEncode(String.valueOf(msg.bodyText))).append("\"></iframe>");
		
		if(attc > 0) {
			sb.append("<hr>");
			for(int i=0; i < msg.attachments.size(); i++) {
				Gmail.Attachment attc1 = msg.attachments.get(i);
				
				// The "<pos>-<i>" name is what shouldOverrideUrlLoading parses back into indices.
				Uri uri = Uri.parse(filePathPrefix + "/" + pos + "-" + i);

				boolean hasHandler = false;
				
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

				intent.setDataAndType(uri, attc1.mime);
				List<ResolveInfo> resolveList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

				// the attachment is only linked when this app can open it
				for (int k = 0; k<resolveList.size(); k++) {
					ResolveInfo resolveInfo = resolveList.get(k);
					if (resolveInfo.activityInfo != null) {
						// Matches by prefix, so any package whose name starts with this app's
						// package name also counts as a handler.
						if (resolveInfo.activityInfo.packageName.startsWith(activity.getPackageName())) {
							hasHandler = true;
							break;
						}
					}
				}
				
				sb.append("<div class=\"attachmentDiv\">");
				sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
				sb.append("&nbsp;&nbsp;&nbsp;");
				if (hasHandler) {
					// Setting location from onclick sends the tap through shouldOverrideUrlLoading
					// instead of leaving the page.
					sb.append("<a onclick=\"location='").append(uri).append("'\">");
				}
				sb.append("<b>").append(TextUtils.htmlEncode(String.valueOf(attc1.filename))).append("</b>");
				if (hasHandler) {
					sb.append("</a>");
				}
				sb.append("</div>");
			}
		}
		sb.append("</div>");
		sb.append("</td></tr></table>");
	}
	
}
