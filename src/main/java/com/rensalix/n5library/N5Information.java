package com.rensalix.n5library;

import com.rensalix.n5library.client.N5Client;
import com.rensalix.n5library.client.ServiceProxy;

/**
 * Provides information about the N5 library and current N5 system state.
 */
public class N5Information
{
	/**
	 * Null until N5Library.initialize supplies the proxy, so isServiceAvailable and the checks
	 * built on it throw if called first.
	 */
	private static ServiceProxy service;

	/**
	 * Sets the service proxy used to check service availability.
	 * @param proxy the service proxy
	 */
	static void setService(ServiceProxy proxy)
	{
		service = proxy;
	}

	/**
	 * Provides the name for the expected platform.
	 * @return the name of the expected platform
	 */
	public static String getExpectedPlatform()
	{
		return "N5";
	}

	/**
	 * Get an identity string describing the N5 library implementation.
	 * @return the N5 library implementation identity
	 */
	public static String getLibraryIdentity()
	{
		return LibraryInfo.NAME + " - " + LibraryInfo.VERSION;
	}

	/**
	 * Get an identity string describing the current N5 service that is running (if present).
	 * @return the N5 service implementation identity
	 */
	public static String getServiceIdentity()
	{
		return N5Client.getServiceIdentity();
	}

	/**
	 * Indicates if the N5 device is currently docked within an N5 Vehicle Mount.
	 * @return true if the device is docked, otherwise false
	 */
	public static boolean isDocked()
	{
		// Short-circuits, so N5Client is asked about docking only when the platform reports ready;
		// otherwise the result is false.
		return isPlatformAvailable() && N5Client.isDocked();
	}

	/**
	 * Indicates if the N5 platform is fully initialized and ready.
	 * @return true if the platform is ready, otherwise false
	 */
	public static boolean isPlatformAvailable()
	{
		// The service connection is checked first, so the platform is queried only over a
		// connected service.
		return isServiceAvailable() && N5Client.isPlatformReady();
	}

	/**
	 * Indicates if the N5 service is available.
	 * @return true if the services is available, otherwise false
	 */
	public static boolean isServiceAvailable()
	{
		return service.isConnected();
	}

	/**
	 * List the device identities associated with each microcontroller in the system.
	 * @return an array of identity strings for each microcontroller
	 */
    public static String[] listMicrocontrollerIdentities()
    {
    	return N5Client.listMicrocontrollerIdentities();
    }
}
