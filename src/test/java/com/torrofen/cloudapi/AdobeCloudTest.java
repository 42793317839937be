package com.torrofen.cloudapi;

import android.os.Looper;

import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListResult;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Without an Adobe ID sign-in the storage refuses the listing, which ends in an error, and a folder is no file
 * to download.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobeCloudTest {

	@Test
	public void listingTheRootWithoutCreativeCloudEndsInAnError() throws Exception {
		// No sign-in has happened, so the client is unauthorized and the storage refuses the
		// listing.
		CloudApi adobe = CloudApi.create(CloudApi.ADOBE, new CloudManager("id", "secret", "ams://redirect"), RuntimeEnvironment.getApplication());
		assertFalse(adobe.isAuthorized());
		CloudFile root = adobe.getRoot();
		assertTrue(root.isFolder());
		// Box's recorder fits, since it implements the same listener and progress interfaces.
		BoxCloudTest.Recorder recorder = new BoxCloudTest.Recorder();
		adobe.list(root, recorder);
		// Returns once onFinished has set a result, or after 10 seconds.
		recorder.await();
		assertEquals(CloudListResult.ERROR, recorder.result);
		assertEquals(CloudErrorType.ERROR, recorder.errors.get(0));
		assertTrue(recorder.items.isEmpty());
	}

	@Test
	public void aFolderIsNotDownloaded() throws Exception {
		CloudApi adobe = CloudApi.create(CloudApi.ADOBE, new CloudManager("id", "secret"), RuntimeEnvironment.getApplication());
		BoxCloudTest.Recorder recorder = new BoxCloudTest.Recorder();
		// The root is a folder, so the download ends in ERROR.
		adobe.download(adobe.getRoot(), new File(RuntimeEnvironment.getApplication().getCacheDir(), "x"), recorder);
		recorder.await();
		assertEquals(CloudListResult.ERROR, recorder.result);
	}
}
