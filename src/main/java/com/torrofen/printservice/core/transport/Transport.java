package com.torrofen.printservice.core.transport;

import java.io.OutputStream;

/**
 * Base of every print transport. Two generations of transports derive from it: the older ones
 * override getOutputStream/checkErrors/close (and declare checked exceptions), the newer ones
 * override open/readResponse/readResult/finishJob/disconnect (and rethrow unchecked). Each default
 * here hands over to the other name, so a caller may use either name on any transport.
 */
public abstract class Transport {
	
	protected String id;
	protected String connectionString;
	protected OutputStream out;

	/** The same values under the names the newer transports use. */
	protected String address;
	protected String name;
	protected OutputStream outputStream;
	protected boolean enabled;

	// Guards against endless hand-over when a subclass overrides neither name of a pair.
	private boolean inOpen;
	private boolean inResult;
	private boolean inClose;
	
	/**
	 * name and address are copies taken here, so later changes to id or connectionString do not
	 * reach them.
	 */
	public Transport(String id, String connectionString) {
		this.id = id;
		this.connectionString = connectionString;
		this.name = id;
		this.address = connectionString;
	}
	
	public String getId() {
		return id;
	}
	
	public String getConnectionString() {
		return connectionString;
	}

	public String getPrinterId() {
		return id;
	}

	public String getAddress() {
		return connectionString;
	}

	public String getUrl() {
		return connectionString;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public OutputStream getOutputStream(boolean check) throws Exception {
		return open(check);
	}

	/**
	 * Entered from the getOutputStream default. If a subclass overrides neither method, the second
	 * entry sees inOpen set and the caller gets null.
	 */
	public OutputStream open(boolean check) {
		if (inOpen) return null;
		inOpen = true;
		try {
			return getOutputStream(check);
		} catch (Exception e) {
			throw sneaky(e);
		} finally {
			inOpen = false;
		}
	}

	/**
	 * Tests that the printer answers: opens the transport in test mode, then releases that
	 * connection, so that the job later opens its own.
	 */
	public void open() {
		open(true);
		// disconnect runs the subclass close, so any pause or teardown there is part of the test.
		disconnect();
	}

	public OutputStream openStream(boolean check) {
		return open(check);
	}

	public OutputStream openOutputStream(boolean check) {
		return open(check);
	}

	public void connect() throws Exception {
	}

	public void connectDevice() throws Exception {
		connect();
	}

	public void createPrintJob() {
	}

	public void close() throws Exception {
		disconnect();
	}

	/**
	 * Same guard as open: with neither close nor disconnect overridden, the round trip ends here
	 * and does nothing.
	 */
	public void disconnect() {
		if (inClose) return;
		inClose = true;
		try {
			close();
		} catch (Exception e) {
			throw sneaky(e);
		} finally {
			inClose = false;
		}
	}

	public void release() {
		disconnect();
	}

	/** Reads what the printer answered after a job; null when all went well, else the error text. */
	public String checkErrors() throws Exception {
		return readResponse();
	}

	public String readResponse() {
		return readResult();
	}

	public String readResult() {
		return finishJob();
	}

	/**
	 * Closes the loop checkErrors, readResponse, readResult, finishJob; on re-entry the guard
	 * returns null.
	 */
	public String finishJob() {
		if (inResult) return null;
		inResult = true;
		try {
			return checkErrors();
		} catch (Exception e) {
			throw sneaky(e);
		} finally {
			inResult = false;
		}
	}

	/**
	 * Each alias runs the full result check again. On TransportLPD that shuts down output, so none
	 * of them is a passive getter.
	 */
	public String finish() {
		return finishJob();
	}

	public String getError() {
		return finishJob();
	}

	public String getErrorMessage() {
		return finishJob();
	}

	public String getLastError() {
		return finishJob();
	}

	public String getResponseError() {
		return finishJob();
	}

	public String getStatus() {
		return finishJob();
	}

	public String getResponse() {
		return finishJob();
	}

	// Passes a checked exception on, unwrapped, through a method that declares none.
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
		// The cast is erased, so nothing is checked and the original exception escapes. The return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
