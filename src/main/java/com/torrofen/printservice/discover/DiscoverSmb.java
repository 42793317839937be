/*
 * Discovers SMB printers in one of two ways: by probing a given set of printer ids, or by letting
 * the user browse from the network root down to servers and shares. start() picks the mode.
 * Browsing keeps a stack of SmbFile nodes, and proceedSmb lists the top node on a worker thread.
 * Each listing sorts its entries into navigable files and printers and reports both through the
 * callback. When access is denied, it retries anonymous, default, saved and domain-qualified
 * credentials in turn before asking the user. Credentials that work for a printer are saved under
 * "smb_auth" and reused by run().
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printservice.IDiscoverSmb;
import com.torrofen.printservice.IDiscoverSmbCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ISmbFile;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeSmb;
import com.torrofen.printservice.smb.NtlmPasswordAuthentication;
import com.torrofen.printservice.smb.SmbAuthException;
import com.torrofen.printservice.smb.SmbFile;
import com.torrofen.printservice.smb.UniAddress;
import com.torrofen.printservice.smb.netbios.NbtAddress;
import com.torrofen.printservice.util.User;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class DiscoverSmb extends Discover implements IDiscoverSmb {

	/**
	 * Most recently started listing thread; each new listing joins it first.
	 */
	private Thread st_smb;
	private SharedPreferences prefs;
	private Stack<SmbFile> smb_stack;
	/**
	 * Node currently being listed; login sets credentials on it, and the address retry may replace
	 * it with an IP-based copy.
	 */
	private SmbFile file;

	private IDiscoverSmbCallback discoverCallback;
	private List<ISmbFile> smb_files;
	private List<IPrinter> smb_printers;


	/**
	 * A separate IDiscoverSmb with the same behaviour as this class's own methods, handed out by
	 * getIDiscoverSmb.
	 */
	private IDiscoverSmb discoverSmb = new IDiscoverSmb() {

		@Override
		public void login(String domain_user, String password) {
			// Splits "OFFICE\guest" into domain "OFFICE" and user "guest"; without a backslash the
			// domain stays null.
			int z = domain_user.indexOf("\\");
			String domain = null;
			String user = domain_user;
			if (z >= 0) {
				domain = domain_user.substring(0, z);
				user = domain_user.substring(z + 1);
			}
			// After an auth failure the node was popped but file still points to it, so proceedSmb
			// pushes it again and relists it.
			file.setAuth(new NtlmPasswordAuthentication(domain, user, password));
			proceedSmb(file);
		}

		@Override
		public void move(ISmbFile file) {
			// Null is ignored; the cast only works for SmbFile entries.
			if (file != null) {
				proceedSmb((SmbFile) file);
			}
		}

		@Override
		public void moveUp() {
			// Null tells proceedSmb to go up one level.
			proceedSmb(null);
		}

		@Override
		public List<String> getPathFilesName() {
			List<String> list = new ArrayList<String>();
			// Skips the root at index 0, so the result is empty while only the root is on the
			// stack.
			if (smb_stack.size() > 1) {
				for (int i = 1; i < smb_stack.size(); i++) {
					list.add(smb_stack.get(i).getServer());
				}
			}
			return list;
		}

	};

	public DiscoverSmb(Context context, int timeout, IDiscoverSmbCallback discoverCallback, Set<String> rq_pid) {
		super(context, timeout, "smb", rq_pid);
		this.discoverCallback = discoverCallback;
		this.smb_stack = new Stack<SmbFile>();
		// Synchronized Vectors, since the listing threads fill them.
		this.smb_files = new Vector<ISmbFile>();
		this.smb_printers = new Vector<IPrinter>();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void login(String domain_user, String password) {
		int z = domain_user.indexOf("\\");
		String domain = null;
		String user = domain_user;
		if (z >= 0) {
			domain = domain_user.substring(0, z);
			user = domain_user.substring(z + 1);
		}
		file.setAuth(new NtlmPasswordAuthentication(domain, user, password));
		proceedSmb(file);
	}

	@Override
	public void move(ISmbFile file) {
		if (file != null) {
			proceedSmb((SmbFile) file);
		}
	}

	@Override
	public void moveUp() {
		proceedSmb(null);
	}

	@Override
	public List<String> getPathFilesName() {
		List<String> list = new ArrayList<String>();
		if (smb_stack.size() > 1) {
			for (int i = 1; i < smb_stack.size(); i++) {
				list.add(smb_stack.get(i).getServer());
			}
		}
		return list;
	}

	public IDiscoverSmb getIDiscoverSmb() {
		return discoverSmb;
	}

	/**
	 * Builds a printer straight from each requested id without browsing. A MalformedURLException
	 * ends the loop with DISCOVER_ERROR, and finish is called in every case.
	 */
	@Override
	public synchronized void run() {
		super.run();
		Result result = Result.OK;
		try {
			for (String id : rq_pid) {
				String _smb = id;
				String smb_auth = prefs.getString("smb_auth", null);
				if (smb_auth != null) _smb = "smb://" + smb_auth + "@" + id.substring(6);
				SmbFile fl = new SmbFile(_smb);
				String[] printer_info = null; 
				try { // you can get contact with printer, but getting info is not possible in some cases
					printer_info = fl.printerGetInfo();
				} catch (Exception e) {
					// The printer is still added; it just falls back to its name as the model.
					PrintersManager.reportThrowable(e);
				}
				Printer printer = new Printer(3);
				printer.owner = new User();
				printer.capabilities = new Hashtable<>();
				printer.online = true;
				String name = fl.getName();
				// "lp/" becomes "lp".
				if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
				printer.id.add(_smb);
				printer.title = name;
				printer.addTransportType(new TransportTypeSmb(id, _smb));
				printer.owner.name = fl.getServer();
				if (printer_info != null) {
					printer.model = printer_info[1];
					printer.description = printer_info[2];
				} else {
					printer.model = name;
				}
				smb_printers.add(printer);
				// The callback gets the whole list so far after each printer.
				discoverCallback.printerFound(smb_printers);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = Result.DISCOVER_ERROR;
			ResultType error = ResultType.ERROR_SMB;
			error.setMessage(e.getMessage());
			result.setType(error);
		}
		discoverCallback.finish(result);
	}

	@Override
	public synchronized void start() {
		discoverCallback.start();
		smb_stack.clear();
		Result result = Result.OK;
		try {
			if (rq_pid != null && rq_pid.size() > 0) {
				super.start();
				return;
			} else {
				proceedSmb(new SmbFile("smb://", NtlmPasswordAuthentication.ANONYMOUS));
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = Result.DISCOVER_ERROR;
			ResultType error = ResultType.ERROR_SMB;
			error.setMessage(e.getMessage());
			result.setType(error);
		}
		discoverCallback.finish(result);
	}

	private void proceedSmb(final SmbFile move_to_node) {

		// the listings share the stack, file and lists, so each one waits for the one before it
		final Thread previous = st_smb;
		st_smb = new Thread() {
			public void run() {
				try {
					if (previous != null) previous.join();
				} catch (InterruptedException e) {
					return;
				}
				// Going up pops unless only the root remains; an empty stack gets a fresh
				// anonymous root.
				if (move_to_node == null) {
					if (smb_stack.size() > 1) {
						smb_stack.pop();
					} else if (smb_stack.empty()) {
						try {
							smb_stack.add(new SmbFile("smb://", NtlmPasswordAuthentication.ANONYMOUS));
						} catch (MalformedURLException e) {
							e.printStackTrace();
							return;
						}
					}
				} else {
					// Compares by identity, so relisting the current top after a login doesn't
					// push it twice.
					if (smb_stack.size() == 0 || move_to_node != smb_stack.lastElement()) {
						smb_stack.add(move_to_node);
					}
				}

				// Cleared first so the callbacks report only the current node's contents.
				smb_printers.clear();
				smb_files.clear();
				Result result = Result.OK;
				file = smb_stack.lastElement();
				// Repeats the listing after each credential change; it ends by break on success or
				// error, or by return once the user is asked for credentials.
				for (;;) {
					try {
						SmbFile[] fls = null;
						try {
							fls = file.listFiles();
						} catch (SmbAuthException excp) {
							// Rethrown untouched so the credential fallback below handles it.
							throw excp;
						} catch (Exception excp) {
							// retry through the other NetBIOS addresses of the server
							String server = file.getServer();
							String default_ip = null;
							NbtAddress[] nbt_addrs = null;
							try {
								default_ip = UniAddress.getByName(server).getHostAddress();
								nbt_addrs = NbtAddress.getByNameAll(server);
							} catch (Exception ee) {
								ee.printStackTrace();
								throw excp;
							}
							boolean success = false;
							// Only tried when the server has at least two NetBIOS addresses. Each
							// address other than the default is tried with the server name swapped
							// for the IP and the same credentials. An auth failure propagates;
							// other failures move on to the next address.
							if (default_ip != null && nbt_addrs != null && nbt_addrs.length >= 2) {
								String path = file.getCanonicalPath();
								NtlmPasswordAuthentication auth = (NtlmPasswordAuthentication) file.getPrincipal();
								for (int i = 0, sz = nbt_addrs.length; i < sz; i++) {
									String ip = nbt_addrs[i].getHostAddress();
									if (default_ip.equals(ip)) continue;
									try {
										String newpath = path.replace(server, ip);
										file = new SmbFile(newpath);
										file.setAuth(auth);
										fls = file.listFiles();
										success = true;
										break;
									} catch (SmbAuthException e) {
										throw e;
									} catch (Exception e) {}
								}
							}
							if (!success) throw excp;
						}
						// Type codes 2 and 4 become browsable entries and 32 becomes a printer;
						// all other types are skipped.
						for (int i = 0, sz = fls.length; i < sz; i ++) {
							SmbFile fl = fls[i];
							int tp = fl.getTypeEx();
							if (tp == 2 || tp == 4) {
								smb_files.add(fl);
							}
							if (tp == 32) {
								String[] printer_info = null; 
								try {
									printer_info = fls[i].printerGetInfo();
								} catch (Exception ee) {
									PrintersManager.reportThrowable(ee);
								}
								try {
									Printer printer = new Printer(3);
									printer.owner = new User();
									printer.capabilities = new Hashtable<>();
									printer.online = true;
									String name = fls[i].getName();
									if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
									String uri = fls[i].getPath();
									printer.id.add(uri);
									printer.title = name;

									// Save smb authorization in shared preferences
									
									String auth = "";
									String domain;
									String username = null;
									String password = null;
									
									NtlmPasswordAuthentication xauth = (NtlmPasswordAuthentication) file.getPrincipal();
									
									domain = xauth.getDomain();
									if (domain != null) auth += domain + ";";
									
									username = xauth.getUsername();
									if (username != null) auth += username;
									
									password = xauth.getPassword();
									if (password != null) auth += ":" + password;
									
									SharedPreferences.Editor ed = prefs.edit();
									ed.putString("smb_auth", URLEncoder.encode(auth));
									ed.commit();
									
									printer.addTransportType(new TransportTypeSmb(uri, 
											"smb://" + URLEncoder.encode(auth) + "@" + uri.substring(6)));
									printer.owner.name = fls[i].getServer();
									if (printer_info != null) {
										printer.model = printer_info[1];
										printer.description = printer_info[2];
									} else {
										printer.model = name;
									}
									smb_printers.add(printer);
								} catch (Exception ee) {
									result = Result.DISCOVER_ERROR;
									ResultType error = ResultType.ERROR_SMB;
									error.setMessage(ee.getMessage());
									result.setType(error);
									PrintersManager.reportThrowable(ee);
								}
							}
						}
						discoverCallback.smbFilesFound(smb_files);
						discoverCallback.printerFound(smb_printers);
						break;
					} catch (SmbAuthException excp) {
						// Each failure moves one step along ANONYMOUS, then DEFAULT, then the
						// saved "smb_auth" string, then the domain-qualified retries below.
						NtlmPasswordAuthentication auth = (NtlmPasswordAuthentication) file.getPrincipal();
						if (auth == NtlmPasswordAuthentication.ANONYMOUS) {
							file.setAuth(NtlmPasswordAuthentication.DEFAULT);
							continue;
						}
						if (auth == NtlmPasswordAuthentication.DEFAULT) {
							String smb_auth = prefs.getString("smb_auth", null);
							NtlmPasswordAuthentication xauth = new NtlmPasswordAuthentication(smb_auth);
							// Switches only when the saved credentials differ, so after one failed
							// attempt with them the flow falls through.
							if (xauth != null && !auth.equals(xauth)) {
								file.setAuth(xauth);
								continue;
							}
						}
						// For a stack [root, A, B], domain is A's server and packed_domain is B's;
						// a stack of two has no packed_domain.
						String domain = null;
						if (smb_stack.size() > 1) {
							domain = smb_stack.get(1).getServer();
						}
						
						String packed_domain = null;
						if (smb_stack.size() > 2) {
							packed_domain = smb_stack.lastElement().getServer();
						}

						
						// Keeps the user and password and swaps in each candidate domain; the
						// equals checks let each domain be tried once.
						if (domain != null && !auth.getDomain().equals(domain) && !auth.getDomain().equals(packed_domain)) {
							file.setAuth(new NtlmPasswordAuthentication(domain, auth.getUsername(), auth.getPassword()));
							continue;
						}
						
						if (packed_domain != null && !auth.getDomain().equals(packed_domain)) {
							file.setAuth(new NtlmPasswordAuthentication(packed_domain, auth.getUsername(), auth.getPassword()));
							continue;
						}
						
						// Asks for credentials and pops the node; finish is not called here, and
						// login later pushes the node back.
						discoverCallback.showAuthorization();
						smb_stack.pop();
						return;
					} catch (Error er) {
						er.printStackTrace();
						result = Result.DISCOVER_ERROR;
						ResultType error = ResultType.ERROR_SMB;
						error.setMessage(er.getMessage());
						result.setType(error);
						// Pops the failed node so the stack top stays the last node that could be
						// listed.
						smb_stack.pop();
						PrintersManager.reportThrowable(er);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						result = Result.DISCOVER_ERROR;
						ResultType error = ResultType.ERROR_SMB;
						error.setMessage(e.getMessage());
						result.setType(error);
						smb_stack.pop();
						PrintersManager.reportThrowable(e);
						break;
					}
				}
				discoverCallback.finish(result);
				// Clears the field only when no newer listing has replaced this thread.
				if (st_smb == this) st_smb = null;
			}
		};
		st_smb.start();

	}

}
