// Stand-in for the Adobe Creative SDK storage collection (a folder resource).
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

import java.net.URI;

public class StorageResourceCollection {
	public URI href;
}
