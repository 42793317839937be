package app.storage.cloud;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.a_2;

/**
 * Holds the cloud associated with a storage class
 */
public class CloudHolder {
	/**
	 * Subclasses set this field; getCloud returns it as is, even when null.
	 */
	protected a_2 cloud;
	
	@Deprecated
	/**
	 * Use with caution!
	 * @return the cloud associated with this class
	 */
	public a_2 getCloud() 	{
		return cloud;
	}
}
