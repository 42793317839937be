/*
 * Finds SMB printers in one of two ways. When printer URLs are configured, start goes through the
 * base class and run checks each URL by listing the parent of the expected printer share.
 * Otherwise the class browses the network, and navigate, select, moveUp and discover each list one
 * level on a background thread. Browsing keeps the current path in pathStack and rebuilds the
 * shared printers and smbItems lists before handing them to the listener. Credentials come from
 * shared preferences or from the listener, and are saved after a listing succeeds.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printservice.SmbListener;
import com.torrofen.printservice.Device;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.SmbAddress;
import com.torrofen.printservice.smb.SmbDevice;
import com.torrofen.printservice.util.UserInfo;
import com.torrofen.smbv2client.SmbAuth;
import com.torrofen.smbv2client.SmbAuthException;
import com.torrofen.smbv2client.SmbBrowser;
import com.torrofen.smbv2client.SmbException;
import com.torrofen.smbv2client.SmbItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class SmbDiscover extends DiscoverThread implements com.torrofen.printservice.SmbBrowser {
	
	public SmbDiscover(Context context, int discoverTime, SmbListener listener, Set<String> urls) {
		super(context, discoverTime, "smb", urls);
		this.listener = listener;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		smbClient = new SmbBrowser();
	}

	private SmbListener listener;
	/**
	 * Browsing path: index 0 is the root item, and the top is the item whose children are listed.
	 */
	private Stack<SmbItem> pathStack = new Stack<SmbItem>();
	private SharedPreferences prefs;
	private SmbBrowser smbClient;
	private List<Device> smbItems = new Vector<Device>();
	private List<Printer> printers = new Vector<Printer>();
	/**
	 * Last navigation thread started; the next navigate joins it before touching the path or the
	 * lists.
	 */
	private Thread listing;
	
	@Override
	public List<String> getPathFilesName() {
		List<String> names = new ArrayList<String>();
		// Skips index 0, the root, so a stack of root, A and B gives the names of A and B.
		if (pathStack.size() > 1) {
			for (int i = 1; i < pathStack.size(); i++) {
				names.add(pathStack.get(i).getName());
			}
		}
		return names;
	}

	@Override
	public void moveUp() {
		// A null item makes the listing pop one level, keep the root when only it remains, or push
		// the root when the path is empty, then list the new top.
		navigate(null);
	}

	@Override
	public synchronized void run() {
		super.run();
		listener.start();
		OperationStage status = OperationStage.OK;
		printers.clear();
		smbItems.clear();
		try {
			// Any exception ends the loop, so later URLs are not checked and completion reports
			// DISCOVER_ERROR.
			for (String item : urls) {
				URI uri;
				try {
					uri = new URI(item);
				} catch (URISyntaxException e) {
					// encode the last path segment and retry
					int start = item.lastIndexOf('/', item.length() - 2);
					String path = item.substring(start + 1, item.length() - 1);
					path = URLEncoder.encode(path, "UTF-8");
					uri = new URI(item.substring(0, start) + '/' + path + '/');
				}
	
				String host = uri.getHost();
				String share = uri.getPath();
				// The share name is the path without its outer slashes, then decoded, so
				// /my+printer/ becomes my printer again.
				if (share.startsWith("/")) {
					share = share.substring(1);
				}
				if (share.endsWith("/")) {
					share = share.substring(0, share.length() - 1);
				}
				share = URLDecoder.decode(share, "UTF-8");

				String login = prefs.getString("smb_login", null);
				String password = prefs.getString("smb_password", null);
				String domain = prefs.getString("smb_domain", null);

				SmbAuth smbAuth;
				// An empty or missing saved login falls back to anonymous access.
				if (!(login == null || "".equals(login))) {
					smbAuth = new SmbAuth(domain, login, password);
				} else {
					smbAuth = SmbAuth.ANONYMOUS;
				}
				
				SmbItem expectedPrinter = smbClient.createPrinter(host, share, smbAuth);
				// The printer counts only if listing its parent returns an item equal to it; the
				// listener gets the cumulative list after every URL.
				for (SmbItem smbItem : smbClient.listChildren(expectedPrinter.getParent())) {
					if (smbItem.equals(expectedPrinter)) {
						printers.add(toPrinterInfo(expectedPrinter));
						break;
					}
				}
				listener.printerFound(printers);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = OperationStage.DISCOVER_ERROR;
			PrintResult result = PrintResult.ERROR_SMB; 
			result.setMessage(e.getMessage());
			status.setResult(result);
		}
		listener.onComplete(status);
	}

	@Override
	public synchronized void start() {
		pathStack.clear();
		// With no configured URLs the object acts as a browser and starts at the root.
		if (urls != null && urls.size() > 0) {
			super.start();
		} else {
			navigate(smbClient.createRoot());
		}
	}

	private static com.torrofen.printservice.libpack.Printer toPrinterInfo(SmbItem smbPrinter) {
		String url = smbPrinter.getUri();

		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(3);

		printer.owner = new UserInfo();
		printer.owner.name = smbPrinter.getParent().getName();

		printer.capabilities=new Hashtable<String, String>();
		printer.online = true;
		printer.ids.add(url);
		printer.title = smbPrinter.getName();
		printer.model = smbPrinter.getName();

		String domain = smbPrinter.getAuth().getDomain();
		String username = smbPrinter.getAuth().getLogin();
		String password = smbPrinter.getAuth().getPassword();
		// Builds domain;login:password and skips null parts, so domain WG, login bob and password
		// pw give WG;bob:pw.
		StringBuilder userInfo = new StringBuilder();
		if (domain != null) {
			userInfo.append(domain).append(';');
		}
		if (username != null) {
			userInfo.append(username).append(':');
		}
		if (password != null) {
			userInfo.append(password);
		}

		SmbAddress address = new SmbAddress(url, 
				"smb://" + URLEncoder.encode(userInfo.toString()) + '@' + url.substring(6));
		printer.addTransport(address);
		return printer;
	}

	private void navigate(final SmbItem smbItem) {
		// the listings share the path and the lists, so each one waits for the one before it
		final Thread previous = listing;
		listing = new Thread() {

			@Override
			public void run() {
				try {
					if (previous != null) previous.join();
				} catch (InterruptedException e) {
					return;
				}
				if (smbItem == null) {
					if (pathStack.size() > 1) {
						pathStack.pop();
					} else if (pathStack.empty()) {
						pathStack.add(smbClient.createRoot());
					}
				} else if (pathStack.size() == 0 || smbItem != pathStack.lastElement()) {
					pathStack.add(smbItem);
				}
				printers.clear();
				smbItems.clear();
				int attempt = 1;
				OperationStage status = OperationStage.OK;
				SmbItem currentItem = pathStack.lastElement();
				listener.start();
				List<SmbItem> smbItems = null;
				while (true) {
					try {
						smbItems = smbClient.listChildren(currentItem);
						// After any successful listing with a non-empty login, the credentials
						// that worked are saved for later runs.
						if (!"".equals(currentItem.getAuth().getLogin())) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("smb_login", currentItem.getAuth().getLogin());
							editor.putString("smb_password", currentItem.getAuth().getPassword());
							editor.putString("smb_domain", currentItem.getAuth().getDomain());
							editor.apply();
						}
						break;
					} catch (SmbAuthException e) {
						// retry with saved credentials, then with the user's input, then with the parent name as domain
						if (attempt == 1) {
							String login = prefs.getString("smb_login", null);
							String password = prefs.getString("smb_password", null);
							String domain = prefs.getString("smb_domain", null);
							if (!(login == null || "".equals(login))) {
								currentItem.setAuth(new SmbAuth(domain, login, password));
							} else {
								// With nothing saved, attempt becomes 2 and the same pass falls
								// through to the prompt.
								attempt++;
							}
						}
						if (attempt == 2) {
							// A null answer means the user cancelled; popping the item restores
							// the previous top.
							String loginPassword = listener.authRequired();
							if (loginPassword == null) {
								pathStack.pop();
								listener.onComplete(OperationStage.CANCEL);
								return;
							} else {
								// The answer is login:password, with an optional domain before a
								// backslash or slash, so WG\bob:pw gives domain WG, login bob and
								// password pw.
								int delimeter = loginPassword.indexOf(':');
								String login = loginPassword.substring(0, delimeter); 
								String domain = null;
								String password = loginPassword.substring(delimeter + 1);
								
								int index = login.indexOf('\\');
								if (index == -1) {
									index = login.indexOf('/');
								}
								if (index != -1) {
									domain = login.substring(0, index);
									login = login.substring(index + 1);
								}
								
								currentItem.setAuth(new SmbAuth(domain, login, password));
							}
						} 
						if (attempt == 3) {
							String login = currentItem.getAuth().getLogin();
							String password = currentItem.getAuth().getPassword();
							// The parent's name is tried as the domain only when none was given
							// and a parent exists; otherwise the failure is final.
							if (currentItem.getAuth().getDomain() == null && currentItem.getParent() != null) {
								currentItem.setAuth(new SmbAuth(currentItem.getParent().getName(), login, password));
							} else {
								e.printStackTrace();
								status = OperationStage.DISCOVER_ERROR;
								PrintResult result = PrintResult.ERROR_SMB; 
								result.setMessage(e.getMessage());
								status.setResult(result);
								pathStack.pop();
								listener.onComplete(status);
								return;
							}
						} 
						if (attempt > 3) {
							e.printStackTrace();
							status = OperationStage.DISCOVER_ERROR;
							PrintResult result = PrintResult.ERROR_SMB; 
							result.setMessage(e.getMessage());
							status.setResult(result);
							pathStack.pop();
							listener.onComplete(status);
							return;
						}
						// Without saved credentials the tries are the prompt (2 to 3), then the
						// parent's name as the domain (3 to 4), then failure at 4; saved
						// credentials add one try first.
						attempt++;
					} catch (SmbException e) {
						e.printStackTrace();
						status = OperationStage.DISCOVER_ERROR;
						PrintResult result = PrintResult.ERROR_SMB; 
						result.setMessage(e.getMessage());
						status.setResult(result);
						pathStack.pop();
						listener.onComplete(status);
						// Errors other than authentication fail at once and also go to
						// PrintersManager.
						PrintersManager.reportError(e);
						return;
					}
				}
				// The local list shadows the field, hence SmbDiscover.this.smbItems; printer
				// shares become printer records and every other item becomes a browsable
				// SmbDevice.
				for (SmbItem smbItem : smbItems) {
					if ("printer".equals(smbItem.getType())) {
						printers.add(toPrinterInfo(smbItem));
					} else {
						SmbDevice device = new SmbDevice(smbItem);
						SmbDiscover.this.smbItems.add(device);
					}
				}
				listener.smbItemsFound(SmbDiscover.this.smbItems);
				listener.printerFound(printers);
				listener.onComplete(status);
			}
		};
		listing.start();
	}

	public void discover(String host, String domain, String login, String password) {
		// A separate browser builds the server item; a null or empty login means anonymous access.
		SmbBrowser smbClient = new SmbBrowser();
		SmbItem tmpServer;
		if (login != null && !login.equals("")) {
			tmpServer = smbClient.createServer(host, new SmbAuth(domain, login, password));
		} else {
			tmpServer = smbClient.createServer(host, SmbAuth.ANONYMOUS);
		}
		navigate(tmpServer);
	}

	@Override
	public void select(Device device) {
		if (device != null) {
			// Expects an SmbDevice as produced by a listing; null is ignored.
			navigate(((SmbDevice) device).getDevice());
		}
	}
	
}
