/*
 * Shows one mail message in a WebView. A background thread opens the message's folder, fetches its
 * flags, body and parts, renders them into an HTML page and loads that page on the UI thread.
 * Clicked links under the cache-directory base URL name an attachment by index; a second thread
 * fetches it, writes it to that file and opens it in a preview activity, while other links go to
 * an outside viewer. The print button zooms the view fully out, captures it as a Picture and hands
 * it to the web-page preview, counting zoom steps so onResume can zoom back in. The message,
 * account, base URL and current loading thread are fields shared by these threads and callbacks.
 */
package com.torrofen.printhand.ui;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.crash.CrashReporter;
import app.common.StorageUtils;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.AddressFormatter;
import com.torrofen.printhand.mail.Body;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.Part;
import com.torrofen.printhand.mail.TempFileBody;
import com.torrofen.printhand.mail.mime.MessageUtil;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.mail.store.Store;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.PrintPrefs;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class EmailConversationFragment extends Fragment {
	ActivityBase activity;
	private View rootView;
	private WebView webView;
	private MailMessage message;
	private Account account;
	/**
	 * Holds whichever background load is running; each thread sets it back to null when it
	 * finishes.
	 */
	private Thread loadingThread;
	
	private String attachmentBaseUrl;
	
	/**
	 * US symbols keep month names in English whatever the device locale; the pattern gives
	 * abbreviated month, day, year and 12-hour time with AM/PM.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(Locale.US));
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (ActivityBase)getActivity();
		
		// The arguments must carry "folder", "mess_uid" and a parcelable "account".
		final Bundle bundle = getArguments();
		final String folder = bundle.getString("folder");
		final String uid = bundle.getString("mess_uid");
		account = bundle.getParcelable("account");
		
		// The progress message is shown before the thread starts, and the thread's finally block
		// dismisses it whether the load succeeds or fails.
		activity.showProgressMessage(getString(R.string.label_loading));
		loadingThread = new Thread() {
			public void run() {
				Store store;
				Folder folderObj = null;
				try {
					try {
						store = account.getStore();
						folderObj = store.getFolder(folder);
						folderObj.open(Folder.OpenMode.READ_WRITE);
					
						message = folderObj.getMessage(uid);
				        FetchProfile fp = new FetchProfile();
				        // Flags are requested only when the folder supports them; the star icon in
				        // the header reads FLAGGED.
				        if (folderObj.supportsFlags()) {
				            fp.add(FetchProfile.Item.FLAGS);
				        }
				        // POP3 gets the whole body in one fetch; other stores get a sane body plus
				        // structure so that single parts can be fetched afterwards.
				        boolean pop3 = store instanceof Pop3Store;
		
				        if (pop3) 
				            fp.add(FetchProfile.Item.BODY);
						else {
				            fp.add(FetchProfile.Item.BODY_SANE);
				            fp.add(FetchProfile.Item.STRUCTURE);
				        }
				        
				        folderObj.fetch(new MailMessage[] { message }, fp, null);
				        
				        if (!pop3) {
				        	// Viewable parts are fetched so formatBody has text to show;
				        	// attachments with a content ID are fetched so their temp files exist
				        	// for the cid: replacement in buildConversationHtml.
				        	if (message.getBody() != null) {
				            	for (Part part : MessageUtil.getViewableParts(message)) {
				            		folderObj.fetchPart(message, part, null);
				            	}
				            	List<Part> attachments = MessageUtil.getAttachments(message);
				            	for (Part part : attachments) {
				            		if (part.getContentId() != null) {
				            			folderObj.fetchPart(message, part, null);
				            		}
				            	}
				            } else {
				            	// If the structure fetch left no body, the full body is fetched
				            	// instead.
				            	fp.clear();
					            fp.add(FetchProfile.Item.BODY);
					            folderObj.fetch(new MailMessage[] { message }, fp, null);
				            }
				        }
						loadHtml(buildConversationHtml(message));
					} catch (Exception e) {
						CrashReporter.reportException(e);
						e.printStackTrace();
						// getResources needs an attached fragment, hence the isAdded check; the
						// exception message is HTML-escaped, and a null message becomes "null".
						if (isAdded())
							loadHtml("<html><body><b>"+getResources().getString(R.string.error_loading_conversation)+" "+TextUtils.htmlEncode(String.valueOf(e.getMessage()))+"</b></body></html>");
					}
				} finally {
					activity.dismissProgress();
					if (folderObj != null) {
						folderObj.close();
					}
					// Cleared in finally so the field never points at a finished thread.
					loadingThread = null;
				}
			}
		};
		
		loadingThread.start();
	}
	
	/**
	 * Stores only the header strings that the print button forwards; onCreate also reads "folder",
	 * "mess_uid" and "account" from the same arguments.
	 */
	public static EmailConversationFragment newInstance(String title, String from,
			String date) {
		EmailConversationFragment f = new EmailConversationFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("from", from);
		args.putString("date", date);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Computed before the container check, so it is set even when no view is created.
		attachmentBaseUrl = "file://"+StorageUtils.getCacheDir(PrintHand.getContext(), true);
		if (container == null) {
			return null;
		}

		rootView = inflater.inflate(R.layout.fragment_email_conversation, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity = (ActivityBase)getActivity();
		
		webView = (WebView)rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// For a link such as base +
					// "/report.pdf?msg_id=7&att_id=2&content_type=application%2Fpdf&size=2048",
					// attIndex is 2, attSize is 2048, and attUri is everything before "?".
					if (url.startsWith(attachmentBaseUrl)) {
						final Uri urlUri = Uri.parse(url);

						// A missing or non-numeric att_id throws here; the outer catch reports it
						// and no download starts.
						final int attIndex = Integer.parseInt(urlUri.getQueryParameter("att_id"));
						final String attMimeType = urlUri.getQueryParameter("content_type");
						// A missing or bad size becomes 0, which turns off progress updates below.
						final int attSize = parseIntSafe(urlUri.getQueryParameter("size"));
						final Uri attUri = Uri.parse(url.substring(0, url.indexOf("?")));

						activity.showProgressMessage(getResources().getString(R.string.label_loading));
						loadingThread = new Thread() {
							public void run() {
								Folder folder = null;
								try {
									Store store = account.getStore();
									// The folder is reopened read-only because only part content
									// is read; message must already have been loaded by the thread
									// started in onCreate.
									folder = store.getFolder(getArguments().getString("folder"));
									folder.open(Folder.OpenMode.READ_ONLY);
									List<Part> attachments = MessageUtil.getAttachments(message);
									// attIndex refers to the same getAttachments order that
									// buildConversationHtml used when numbering the links.
									folder.fetchPart(message, attachments.get(attIndex), null);
									File attFile = new File(attUri.getPath());
									File baseDir = new File(attachmentBaseUrl.substring("file://".length()));
									// Canonical paths resolve ".." and links, so an attachment
									// name that would land outside the cache directory is rejected
									// before anything is written.
									if (!isInsideDir(baseDir, attFile)) {
										throw new IOException("Invalid attachment path: " + attUri.getPath());
									}
									FileOutputStream fileOut = new FileOutputStream(attFile);
									Body body = attachments.get(attIndex).getBody();
									InputStream in = body.getInputStream();
									byte[] buf = new byte[4096];
									int read;
									int loaded = 0;
									int prevProgress = 0;
									while ((read = in.read(buf)) != -1) {
										fileOut.write(buf, 0, read);
										loaded += read;
										if (attSize > 0) {
											// For example, 1024 of 2048 bytes gives 50; a runnable
											// is posted to the UI thread only when the whole
											// percentage changes.
											final int progress = (loaded * 100 / attSize);
											if (progress != prevProgress) {
												activity.runOnUiThread(new Runnable() {
													public void run() {
														activity.updateProgress(progress);
													}
												});
												prevProgress = progress;
											}
										}
									}
									fileOut.close();
									// open
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// The viewer is chosen by MIME type: images, then HTML, then
									// PDFs by file extension when the custom render library is in
									// use, and otherwise the generic file preview.
									if (attMimeType.startsWith("image/")) {
										intent.setClass(activity, ActivityPreviewImages.class);
									} else if (attMimeType.startsWith("text/html")) {
										intent.setClass(activity, ActivityDetails.class);
									} else if (PrintPrefs.usesCustomRenderLib() && 
											attUri.toString().toLowerCase().endsWith(".pdf")) {
										intent.setClass(activity, ActivityPreviewFilesPDF.class);
									} else {
										intent.setClass(activity, ActivityPreviewFiles.class);
									}
									intent.setDataAndType(attUri, attMimeType);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									if (folder != null) {
										folder.close();
									}
								}
								// Runs after the folder is closed, so the progress message goes
								// away on both success and failure.
								loadingThread = null;
								activity.dismissProgress();
							}
						};
						loadingThread.start();
					} else {
						// Any other link opens in an outside browsable app; returning true below
						// keeps the WebView itself from navigating.
						Intent externalLinkIntent = new Intent(Intent.ACTION_VIEW);
						externalLinkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						externalLinkIntent.setData(Uri.parse(url));
						startActivity(externalLinkIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.reportException(e);
				}
				return true;
			}
		});
		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Zooms out until zoomOut returns false, counting the steps in zoomLevel so
				// onResume can restore the zoom; the capture then holds the page at minimum scale.
				while (webView.zoomOut()) {
					zoomLevel++;
				}
				Picture pic = webView.capturePicture();
				String title = webView.getUrl();
				// An empty picture means nothing has rendered yet, so there is nothing to print.
				if (pic == null || pic.getWidth() == 0 || pic.getHeight() == 0) {
					activity.showErrorResource(R.string.error_cant_load_webpage);
					return;
				}
				try {
					// The picture is handed over through a static setter before the activity
					// starts, not through the intent.
					ActivityPreviewWebPages.setPicture(pic);
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityPreviewWebPages.class);
					intent.putExtra("path", title);
					intent.putExtra("title", getArguments().getString("title"));
					intent.putExtra("from", getArguments().getString("from"));
					intent.putExtra("date", getArguments().getString("date"));
					intent.putExtra("type", getArguments().getString("type"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		webView.setHorizontalScrollBarEnabled(true);
		// JavaScript is enabled for the asset script.js that the built page includes.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(true);
		
		String html = "<html><body><b>"+getResources().getString(R.string.label_loading)+"</b></body></html>";
		// A placeholder page stays until the background thread's loadHtml replaces it.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		return rootView;
	}

	/**
	 * The number of zoomOut steps taken for printing, which is still to be undone.
	 */
	private int zoomLevel = 0;
	
	@Override
	public void onResume() {
		super.onResume();
		// Zooms in one step per counted zoom-out, stopping early if zoomIn fails.
		while (zoomLevel > 0 && webView.zoomIn()) {
			zoomLevel--;
		}
	}
	
	/**
	 * Can be called from the loading thread because the load is posted to the UI thread.
	 */
	private void loadHtml(final String html) {
		
		activity.runOnUiThread( 
			new Runnable() {
				public void run() {
					webView.loadDataWithBaseURL("http:\\",
							html, "text/html",
							"UTF-8", null);
				}
			}
		);
	}
	
	/**
	 * The separator is appended so that a sibling such as "/cache2/a" does not count as inside
	 * "/cache".
	 */
	private boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for both null and non-numeric text, so either
	 * one yields 0.
	 */
	private int parseIntSafe(String value) {
		int result = 0;
		try {
			result = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
		}
		return result;
	}
	
	/**
	 * Returns "" if reading the message throws MessagingException.
	 */
	private String buildConversationHtml(final MailMessage message) {
		try {
			StringBuilder html = new StringBuilder();
			
			html.append("<html><head>" +
					"<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">" +
					"<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">" +
					"<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>" +
					"</head><body>");
			
			html.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
	    	String subject = message.getSubject();
	    	// The subject is escaped, and a null subject gives an empty header.
	    	html.append(subject != null ? TextUtils.htmlEncode(subject) : "");
			html.append("</div>");
		
			html.append("<table id=\"mp_"+message.getUid()+"\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
			html.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
			//flag
			html.append("<td><img src=\"file:///android_asset/star_"+(message.isSet(Flag.FLAGGED) ? "on" : "off" )+".png\"></td>");
			//from
			html.append("<td width=\"100%\" class=\"fromDiv\">" + "&nbsp;"
					+ TextUtils.htmlEncode(AddressFormatter.formatAddresses(message.getFrom()))
					+ "</td>");
			
			// The same list drives the paperclip icon and the attachment links below; its order
			// gives each link's att_id.
			List<Part> attachments = MessageUtil.getAttachments(message);
			//attachments
			if (attachments.size() > 0) {
				html.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
			}
			html.append("<td nowrap=\"nowrap\">");
			//timestamp
	    	Date sentDate = message.getSentDate();
	    	if (sentDate != null) {
	    		html.append(DATE_FORMAT.format(sentDate));
	    	}
			html.append("</td>");
			html.append("</tr></table>");
			
			//recipients
			html.append("<table id=\"" + message.getUid()
					+ "_hl2\" border=\"0\" cellpadding=\"0\" width=\"100%\">");
			// Each recipient row is added only when its escaped text is non-empty.
			String to = TextUtils.htmlEncode(AddressFormatter.formatAddresses(message.getRecipients(MailMessage.RecipientType.TO)));
			if (to != null && to.length() > 0) {
		        html.append("<tr>");
		        html.append("<td width=\"30px\" align=\"right\">To:</td>");
		        html.append("<td>" + "&nbsp;" + to + "</td>");
		        html.append("</tr>");
			}
			String cc = TextUtils.htmlEncode(AddressFormatter.formatRecipients(message.getRecipients(MailMessage.RecipientType.CC)));
			if (cc != null && cc.length() > 0) {
		        html.append("<tr>");
		        html.append("<td width=\"30px\" align=\"right\">Cc:</td>");
		        html.append("<td>" + "&nbsp;" + cc + "</td>");
		        html.append("</tr>");
			}
			String bcc = TextUtils.htmlEncode(AddressFormatter.formatRecipients(message.getRecipients(MailMessage.RecipientType.BCC)));
			if (bcc != null && bcc.length() > 0) {
		        html.append("<tr>");
		        html.append("<td width=\"30px\" align=\"right\">Bcc:</td>");
		        html.append("<td>" + "&nbsp;" + bcc + "</td>");
		        html.append("</tr>");
			}
			html.append("</table>");

			html.append("</td><tr><td class=\"bodyCell\">");
			//message body
			html.append("<div id=\""+message.getUid()+"_msg\" class=\"bodyDiv\">");
			html.append(MessageUtil.formatBody(activity, message).html);

			Hashtable<String, String> attList = new Hashtable<String, String>();

			if (attachments.size() > 0) {
				html.append("<hr>");
				for (int i=0; i<attachments.size(); i++) {
					Part att = attachments.get(i);
					
					String contentType = MessageUtil.decodeHeader(att.getContentType());
					String contentDisposition = MessageUtil.decodeHeader(att.getDisposition());
					// The name comes from the Content-Type name parameter, then the disposition
					// filename, and is decoded; failing both it becomes "noname" plus any
					// extension known for the content type, e.g. "noname.pdf".
					String attName = MessageUtil.getParam(contentType, "name");
					if (attName == null) {
						attName = MessageUtil.getParam(contentDisposition,
								"filename");
					}
					if (attName != null) {
						attName = MessageUtil.decodeFileName(attName, this.message);
					}
					if (attName == null) {
						String ext = MessageUtil.getFileExtension(contentType);
						attName = "noname" + ((ext != null) ? ("." + ext) : "");
					}

					String mimeType = MessageUtil.getMimeTypeForName(att.getMimeType(), attName);
					// The query parameters encode exactly what shouldOverrideUrlLoading parses
					// back: att_id, content_type and size.
					Uri attUrl = Uri.parse(attachmentBaseUrl+"/"+Uri.encode(attName)+"?msg_id="+Uri.encode(String.valueOf(message.getUid()))+"&att_id="+Integer.toString(i)+"&content_type="+Uri.encode(mimeType)+"&size="+att.getSize());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(attUrl, mimeType);
					// The name is made clickable only if an activity whose package name starts
					// with this app's package handles the intent.
					List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					boolean localViewer = false;
					for (int inf=0; inf<resolveInfos.size(); inf++) {
						ResolveInfo info = resolveInfos.get(inf);
						if (info.activityInfo != null && info.activityInfo.packageName.startsWith(activity.getPackageName())) {
							localViewer = true;
							break;
						}
					}
					html.append("<div class=\"attachmentDiv\">");
					html.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
					html.append("&nbsp;&nbsp;&nbsp;");

					if (localViewer) {
						// Apostrophes become %27 so the URL cannot end the single-quoted
						// JavaScript string early.
						html.append("<a onclick=\"location='"+attUrl.toString().replace("'", "%27")+"'\">");
					}

					String contentID = att.getContentId();
					// Attachments that have a content ID and a fetched body map that ID to their
					// temp file URL for inline images.
					if (contentID != null) {
						Body body = att.getBody();
						if (body != null) {
							String filePath = "file://"+((TempFileBody)body).getFilePath();
							if (filePath != null) {
								attList.put(contentID, filePath);
							}
						}
					}

					html.append("<b>"+TextUtils.htmlEncode(attName)+"</b>");
					if (localViewer) {
						html.append("</a>");
					}
					html.append("</div>");
				}
			}

			html.append("</div>");

			html.append("</td></tr></table>");

			html.append("</body></html>");

			String res = html.toString();
			// inline images referenced as cid: point to the fetched attachment files
			if (attList.size() > 0 && res.indexOf("cid:") > 0) {
				Enumeration<String> keys = attList.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					res = res.replaceAll(Pattern.quote("cid:"+key), attList.get(key));
				}
			}
			return res;
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
