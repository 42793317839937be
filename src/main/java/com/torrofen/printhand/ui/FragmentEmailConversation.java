/*
 * Shows one mail message in a WebView and lets the user open its attachments or print the rendered
 * page. onActivityCreated fetches the message from the account's remote store on a background
 * thread. buildConversation turns it into an HTML page with a header, recipients, body and an
 * attachment list, and loadData hands that page to the UI thread. Attachment links point into the
 * temp directory; tapping one makes a second worker download that part into the linked file and
 * open a preview activity. The message, account and current worker are shared between these
 * threads through fields.
 */
package com.torrofen.printhand.ui;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.Address;
import com.torrofen.printhand.mail.BinaryTempFileBody;
import com.torrofen.printhand.mail.Body;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.Message;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.Part;
import com.torrofen.printhand.mail.internet.MimeUtility;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.mail.store.Store;
import com.torrofen.printhand.services.AdvancedSettingsManager;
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
import java.util.Set;
import java.util.regex.Pattern;

public class FragmentEmailConversation extends Fragment {
	
	private WebView wv;
	/**
	 * How many zoomOut steps succeeded before the page was captured for printing; onResume zooms
	 * back in by the same number of steps.
	 */
	private int zoomOutCount = 0;
	private String filePath;
	ActivityBase activity;
	private View root;
	/**
	 * Set by the load thread from the "account" argument and used again by the attachment download
	 * thread.
	 */
	private Account mAccount;
	/**
	 * The fetched message. Attachment links only exist after it has been rendered, so the download
	 * thread finds it already set.
	 */
	private Message msg;
	
	/**
	 * The background thread that is running now; each thread sets this back to null when it
	 * finishes.
	 */
	private Thread wt;
	
	/**
	 * Stores title, from and date, which the print button forwards. The "folder", "mess_uid",
	 * "account" and "type" values read later come from this same bundle, so the caller must add
	 * them to it.
	 */
	public static FragmentEmailConversation newInstance(String title, String from, String date) {
		
		FragmentEmailConversation f = new FragmentEmailConversation();
		
		Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("from", from);
        args.putString("date", date);

        f.setArguments(args);
        return f;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        
        // Assigned before the container check, so the prefix is set even when no view is created.
        filePath = "file://" + PrintHand.getTempDir(true);
        
        if (container == null) return null;
        
        // inflate the fragment layout
        root = inflater.inflate(R.layout.fragment_email_conversation, null);
        
        // make root view expand
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        activity = (ActivityBase) getActivity();
        
        wv = (WebView) root.findViewById(R.id.web_view); 
        wv.setWebViewClient(new WebViewClient() {
        	
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
				try {
					
					// Links built by buildConversation start with filePath and carry att_id,
					// content_type and size in their query.
					if (url.startsWith(filePath)) {
						
						Uri xuri = Uri.parse(url);
						// A missing or non-numeric att_id throws here; the outer catch reports it
						// and the link is still consumed.
						final int att_id = Integer.parseInt(xuri.getQueryParameter("att_id"));
						final String ct = xuri.getQueryParameter("content_type");
						// Passed through stringToInt, so a missing or bad size becomes 0, which
						// turns off progress updates.
						final int size = stringToInt(xuri.getQueryParameter("size"));
						// Removes the query to get the target file, e.g.
						// "<temp>/report.pdf?msg_id=..." becomes "<temp>/report.pdf".
						Uri uri = Uri.parse(url.substring(0, url.indexOf("?")));
						// The file is written only when its canonical path lies under the temp
						// directory; otherwise the tap does nothing.
						if (uri.getPath() == null || !isInsideDir(new File(Uri.parse(filePath).getPath()), new File(uri.getPath()))) {
							return true;
						}
						final Uri uri2 = uri;
						
						// This dialog is closed by stopStatusDialog at the end of the worker,
						// after the catch, whether or not the download worked.
						activity.alertStatusDialog(getResources().getString(R.string.label_loading));
						wt = new Thread() {
							public void run() {
								Folder remoteFolder = null;
								try {
									Store remoteStore = mAccount.getRemoteStore();
									// Uses the same folder argument as the initial load. The
									// folder is opened read-only because it is only read here.
									remoteFolder = remoteStore.getFolder(getArguments().getString("folder"));
									remoteFolder.open(Folder.OpenMode.READ_ONLY);
									
									// att_id indexes the collectAttachments order, which is the
									// same order buildConversation used to number the links.
									List<Part> attachments = MimeUtility.collectAttachments(msg);
									// Downloads the part's content into its body before the body
									// stream is read below.
									remoteFolder.fetchPart(msg, attachments.get(att_id), null);
									FileOutputStream fos = new FileOutputStream(new File(uri2.getPath()));
									InputStream is = attachments.get(att_id).getBody().getInputStream();
									byte[] buf = new byte[4096];
									int z, tz = 0;
									int pf = 0;
									// Copies in 4 KB chunks. The percentage is tz*100/size; e.g.
									// with size 10000, the first chunk gives 40. The dialog is
									// updated only when the whole percentage changes.
									while ((z = is.read(buf)) != -1) {
										fos.write(buf, 0, z);
										tz += z;
										if (size > 0) {
											int cf;
											if ((cf = (tz * 100 / size)) != pf) {
												pf = cf;
												final int cf2 = pf;
												// The copy loop runs off the UI thread, so each
												// dialog update is posted to it.
												activity.runOnUiThread(new Runnable() {
													public void run() {
														activity.updateStatusDialog(cf2);
													}
												});
											}
										}
									}
									fos.close();
									// Chooses the viewer by content type: images go to
									// ActivityPreviewImages and HTML to ActivityDetails; a ".pdf"
									// link goes to the PDF activity when native rendering is on;
									// everything else goes to ActivityPreviewFiles.
									Intent i = new Intent(Intent.ACTION_VIEW);
									if (ct.startsWith("image/")) {
										i.setClass(activity, ActivityPreviewImages.class);
									} else if (ct.startsWith("text/html")) {
										i.setClass(activity, ActivityDetails.class);
									} else if (AdvancedSettingsManager.useNativePDFRendering() && uri2.toString().toLowerCase().endsWith(".pdf")) {
										i.setClass(activity, ActivityPreviewFilesPDF.class);
									} else {
										i.setClass(activity, ActivityPreviewFiles.class);
									}
									i.setDataAndType(uri2, ct);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivity(i);
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									// The folder is closed here even when the fetch or the file
									// write throws.
									if (remoteFolder != null) {
										remoteFolder.close();
									}
								}
								wt = null;
								activity.stopStatusDialog();
							}
						};
						wt.start();
						
					} else {
						
						// Non-attachment links, such as web links in the body, are handed to any
						// browsable activity.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
		                i.setData(Uri.parse(url));
		                startActivity(i);
		                
					}
					
				} catch (Exception e) {
					e.printStackTrace();
		    		UEH.reportThrowable(e);
				}
				
                // Always returns true, so the WebView itself never navigates away from the message
                // page.
                return true;
                
            }
            
        });
        
        View buttonPrint = root.findViewById(R.id.button_print);
        buttonPrint.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			
    			// Zooms out until the WebView reports no further step, counting each step so that
    			// onResume can undo them.
    			while (wv.zoomOut()) {
    				zoomOutCount++;
    			}
    			
    			Picture webViewPicture = wv.capturePicture();
    			String url = wv.getUrl();
    			
    			// An empty capture shows an error and stops here; the zoom count is still undone
    			// on resume.
    			if (webViewPicture == null || webViewPicture.getWidth() == 0 || webViewPicture.getHeight() == 0) {
    				activity.showErrorDialog(R.string.error_cant_load_webpage);
    				return;
    			}
    			
    			try {
					
    				// pass webpage preview to next activity
					ActivityPreviewWebPages.setPicture(webViewPicture);
					
	    			// show preview for opened webpage
	    			Intent i = new Intent();
	    			i.setClass(getActivity(), ActivityPreviewWebPages.class);
	    			i.putExtra("path", url);
	    			i.putExtra("title", getArguments().getString("title"));
	    			i.putExtra("from", getArguments().getString("from"));
	    			i.putExtra("date", getArguments().getString("date"));
	    			i.putExtra("type", getArguments().getString("type"));
	    			startActivity(i);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
    			
    		}
        });
    	
    	wv.setHorizontalScrollBarEnabled(true);
    	// JavaScript is needed because the built page loads script.js from the assets.
    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    	wv.getSettings().setBlockNetworkImage(false);
    	wv.getSettings().setLoadsImagesAutomatically(true);
    	wv.getSettings().setSupportMultipleWindows(false);
    	wv.getSettings().setBuiltInZoomControls(true);
    	wv.getSettings().setSupportZoom(true);
    	wv.getSettings().setLoadWithOverviewMode(false);
    	wv.getSettings().setUseWideViewPort(true);
    	// Placeholder page, shown until the load thread replaces it through loadData.
    	wv.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.label_loading) + "</b></body></html>", "text/html", "UTF-8", null);
        
        return root;
        
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();
	
		Bundle args = getArguments();
		// Bundle.getString returns null for a key that was never put, so these arguments must be
		// present.
		final String folder = args.getString("folder"); 
		final String mess_uid = args.getString("mess_uid");
		mAccount = (Account) args.getParcelable("account");
		
		activity.alertStatusDialog(getString(R.string.label_loading));
		
		wt = new Thread() {
			public void run() {
				Folder remoteFolder = null;
				try {
					Store remoteStore = mAccount.getRemoteStore();
					remoteFolder = remoteStore.getFolder(folder);
					remoteFolder.open(Folder.OpenMode.READ_WRITE);
					
					msg = remoteFolder.getMessage(mess_uid);
					FetchProfile fp = new FetchProfile();
					// Flags are fetched only where the folder supports them; the FLAGGED flag
					// picks the star icon in the header.
					if (remoteFolder.supportsFetchingFlags()) {
						fp.add(FetchProfile.Item.FLAGS);
					}
					
					// POP3 fetches the whole body at once. Other stores fetch a size-limited body
					// plus the MIME structure, then fetch the needed parts one by one.
					boolean isPop = remoteStore instanceof Pop3Store;
					if (isPop) {
						fp.add(FetchProfile.Item.BODY);
					} else {
						fp.add(FetchProfile.Item.BODY_SANE);
						fp.add(FetchProfile.Item.STRUCTURE);
					}
					
					remoteFolder.fetch(new Message[] { msg }, fp, null);
					
					if (!isPop) {
						// Fetches every text part, plus only those attachments that have a
						// Content-ID, so that inline images have bodies for the cid: replacement.
						// Other attachments are downloaded only when tapped.
						if (msg.getBody() != null) {
							Set<Part> textParts = MimeUtility.collectTextParts(msg);
							for (Part part : textParts) {
								remoteFolder.fetchPart(msg, part, null);
							}
							List<Part> attachmentsParts = MimeUtility.collectAttachments(msg);
							for (Part part : attachmentsParts) {
								if (part.getContentId() != null) {
									remoteFolder.fetchPart(msg, part, null);
								}
							}
						} else {
							// If no body came back with the structure, the whole body is fetched
							// instead.
							fp.clear();
							fp.add(FetchProfile.Item.BODY);
							remoteFolder.fetch(new Message[] { msg }, fp, null);
						}
					}
					
					loadData(buildConversation(msg));
				} catch (final Exception ex) {
					UEH.reportThrowable(ex);
					ex.printStackTrace();
					// getResources needs the fragment to be attached, so the error page is built
					// only while it is added.
					if (isAdded()) {
						loadData("<html><body><b>" + getResources().getString(R.string.error_loading_conversation) + " " + ex.getMessage() + "</b></body></html>");
					}
				} finally {
					// Runs on success and failure alike, so the loading dialog never stays open
					// after this thread ends.
					activity.stopStatusDialog();
					if (remoteFolder != null) {
						remoteFolder.close();
					}
					wt = null;
				}
			}
		};
		wt.start();
	};
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Zooms in once for each recorded zoom-out. If zoomIn fails early, the rest of the count
		// is kept for the next resume.
		while (zoomOutCount > 0) {
			if (wv.zoomIn()) {
				zoomOutCount--;
			} else {
				break;
			}
		}
		
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks. A separator is appended so that a sibling such as
	 * "/tmp2" does not match base "/tmp"; the base directory itself is not counted as inside.
	 */
	private boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return f.getCanonicalPath().startsWith(prefix);
	}
	
	/**
	 * Returns 0 for null or unparsable input, because Integer.parseInt throws
	 * NumberFormatException in both cases.
	 */
	private int stringToInt(String value) {
		int i = 0;
		try {
			i = Integer.parseInt(value);
		} catch (NumberFormatException nfe) { }
		return i;
	}
	
	/**
	 * Can be called from any thread; the load itself is posted to the UI thread.
	 */
	private void loadData(final String html) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wv.loadDataWithBaseURL("http:\\", html, "text/html", "UTF-8", null); 
			}
		});
	}
	
	/**
	 * Static formatter with US month names for the sent date in the header.
	 */
	public final static SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(Locale.US));
	
		/**
		 * Builds the full HTML page for one message and returns an empty string if a
		 * MessagingException is thrown while reading it.
		 */
		private String buildConversation(Message mes) {
		
			try {
				
				StringBuilder sb = new StringBuilder();	
				
				sb.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">" +
						"<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">" +
		                "<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>" +
		                "</head><body>");
				sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
				String subject = mes.getSubject();
				sb.append(subject != null ? TextUtils.htmlEncode(subject) : subject);
				sb.append("</div>");
				// Element ids are built from the message UID: "mp_<uid>", "<uid>_hl2" and
				// "<uid>_msg".
				sb.append("<table id=\"" + "mp_" + mes.getUid() + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
		    	sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
		    	sb.append("<td><img src=\"file:///android_asset/star_" + ((mes.isSet(Flag.FLAGGED)) ? "on": "off") + ".png\"></td>");
		    	sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
		    	String from = TextUtils.htmlEncode(Address.toString(mes.getFrom()));
		    	sb.append(from);
		    	sb.append("</td>");
		    	// Computed once and reused for both the paperclip icon and the attachment list
		    	// below.
		    	List<Part> attachments = MimeUtility.collectAttachments(mes);
		    	if (attachments.size() > 0) {
		    		sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
		    	}
		    	sb.append("<td nowrap=\"nowrap\">");
		    	Date dt = mes.getSentDate();
		    	if (dt != null) {
		    		sb.append(df.format(dt));
		    	}
		    	sb.append("</td>");
		    	sb.append("</tr></table>");
		    	sb.append("<table id=\"" + mes.getUid() + "_hl2" +"\" border=\"0\" cellpadding=\"0\" width=\"100%\">");
		    	String to = TextUtils.htmlEncode(Address.toString(mes.getRecipients(Message.RecipientType.TO)));
		    	// A To, Cc or Bcc row is added only when its escaped address text is non-empty.
		    	if (to != null && to.length() > 0) {
					sb.append("<tr>");
					sb.append("<td width=\"30px\" align=\"right\">");
					sb.append("To:");
					sb.append("</td>");
					sb.append("<td>&nbsp;");
					sb.append(to);
					sb.append("</td>");
					sb.append("</tr>");					
		    	}
		    	String cc = TextUtils.htmlEncode(Address.toEncodedString(mes.getRecipients(Message.RecipientType.CC)));
		    	if (cc != null && cc.length() > 0) {
					sb.append("<tr>");
					sb.append("<td width=\"30px\" align=\"right\">");
					sb.append("Cc:");
					sb.append("</td>");
					sb.append("<td>&nbsp;");
					sb.append(cc);
					sb.append("</td>");
					sb.append("</tr>");					
		    	}
		    	String bcc = TextUtils.htmlEncode(Address.toEncodedString(mes.getRecipients(Message.RecipientType.BCC)));
		    	if (bcc != null && bcc.length() > 0) {
					sb.append("<tr>");
					sb.append("<td width=\"30px\" align=\"right\">");
					sb.append("Bcc:");
					sb.append("</td>");
					sb.append("<td>&nbsp;");
					sb.append(bcc);
					sb.append("</td>");
					sb.append("</tr>");					
		    	}
		    	sb.append("</table>");
		    	sb.append("</td><tr><td class=\"bodyCell\">");
	    		sb.append("<div id=\"" + mes.getUid() + "_msg\" class=\"bodyDiv\">");
	    		// The body HTML returned by extractTextAndAttachments is inserted without
	    		// escaping.
	    		sb.append(MimeUtility.extractTextAndAttachments(activity, mes).html);
	
	    		Hashtable<String, String> attachmentsCidPath = new Hashtable<String, String>();
	    		
				if (attachments.size() > 0) {
					sb.append("<hr>");
					// The loop index j becomes the att_id in the link, which the link handler uses
					// to look the part up again.
					for (int j = 0; j < attachments.size(); j++) {
						Part attachment = attachments.get(j);
						String contentType = MimeUtility.unfoldAndDecode(attachment.getContentType());
						String contentDisposition = MimeUtility.unfoldAndDecode(attachment.getDisposition());
						// The name comes from the Content-Type "name" parameter, then the
						// Content-Disposition "filename", and is then decoded. If neither exists
						// it becomes "noname" plus an extension looked up from the MIME type.
						String filename = MimeUtility.getHeaderParameter(contentType, "name");
						if (filename == null) {
							filename = MimeUtility.getHeaderParameter(contentDisposition, "filename");
						}
						if (filename != null) {
							filename = MimeUtility.decode(filename, msg);
						}
						if (filename == null) {
							String extension = MimeUtility.getExtensionByMimeType(contentType);
							filename = "noname" + ((extension != null) ? ("." + extension) : "");
						}
						contentType = MimeUtility.getMimeTypeForViewing(attachment.getMimeType(), filename);
						// getName drops any directory parts, so "a/b.txt" links to "<temp>/b.txt"
						// directly in the temp directory.
						Uri uri = Uri.parse(filePath + "/" + new File(filename).getName() + "?msg_id=" + mes.getUid() + "&att_id=" + Integer.toString(j) + "&content_type=" + contentType + "&size=" + attachment.getSize());
						boolean fl = false;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(uri, contentType);
						// The name is made a link only when an activity whose package name starts
						// with this app's package can view that type; otherwise it is plain bold
						// text.
						List<ResolveInfo> li = activity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
						for (int k = 0; k < li.size(); k++) {
							ResolveInfo ri = li.get(k);
							if (ri.activityInfo != null && ri.activityInfo.packageName.startsWith(activity.getPackageName())) {
								fl = true;
								break;
							}
						}
						sb.append("<div class=\"attachmentDiv\">");
						sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
						sb.append("&nbsp;&nbsp;&nbsp;");
						if (fl) {
							sb.append("<a href=\"" + TextUtils.htmlEncode(uri.toString()) + "\">");
						}
						String cid = attachment.getContentId();
						if (cid != null) {
							Body body = attachment.getBody();
							if (body != null) {
								String path = "file://" + ((BinaryTempFileBody) body).getBodyPath();
								if (path != null) {
									attachmentsCidPath.put(cid, path);
								}
							}
						}
						sb.append("<b>" + TextUtils.htmlEncode(filename) + "</b>");
						if (fl) {
							sb.append("</a>");
						}
						sb.append("</div>");
					}
				}
	    		sb.append("</div>");
				sb.append("</td></tr></table>");
				sb.append("</body></html>");
				String s = sb.toString();
				// Each "cid:<id>" reference is replaced with the file path. Pattern.quote makes
				// the id match literally even when it contains regex characters.
				if (attachmentsCidPath.size() > 0 && s.indexOf("cid:") > 0) {
					for (Enumeration<String> en = attachmentsCidPath.keys(); en.hasMoreElements();) {
						String cid = en.nextElement();
						s = s.replaceAll(Pattern.quote("cid:" + cid), attachmentsCidPath.get(cid));
					}
				}
				return s; 
				
			} catch (MessagingException e) { 
				e.printStackTrace(); 
			}
			
			return "";
			
		}
	
}
