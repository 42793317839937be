/*
 * Implements the CloudApi contract for Adobe Creative Cloud storage on top of the Creative SDK.
 * The constructor initializes the SDK with an AdobeApplication wrapper. Sign-in and sign-out go
 * through the SDK's shared AdobeUXAuthManager, listing pages through folders, and downloading
 * streams a file to local storage. Results reach listeners only through handler.post, so they
 * arrive on the handler's thread in the order they were posted. Two Vectors track work in flight:
 * pendingFolders for listings and uploadingFiles for downloads. cancel() cancels the tracked
 * downloads and empties pendingFolders, which stops a listing before its next page.
 */
package com.torrofen.cloudapi.adobe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AdobeAsset;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.adobe.creativesdk.foundation.storage.IAdobeAssetFolderNextPageCallback;
import com.adobe.creativesdk.foundation.storage.IAdobeGenericRequestCallback;
import com.torrofen.cloudapi.CloudApi;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.ProgressCallback;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class AdobeCloud extends CloudApi {

    /**
     * Despite its name, this holds files whose download has started but not ended. Each one is
     * added before the request and removed in every terminal callback. Vector's synchronized add
     * and remove let the SDK callbacks and cancel() change it.
     */
    private Vector<AdobeAssetFile> uploadingFiles = new Vector<>();
    /**
     * Folders whose listing is still paging. Membership is the signal to fetch another page, so
     * removing a folder, or clearing the set in cancel(), ends its listing.
     */
    private Vector<AdobeAssetFolder> pendingFolders = new Vector<>();

    public AdobeCloud(CloudManager cloudApi, Context context) {
        super(cloudApi, context, ADOBE);
        // The SDK is initialized here, before any method touches AdobeUXAuthManager or
        // AdobeAssetFolder.
        initSdk();
    }

    private void initSdk() {
        // The SDK gets the wrapper as its application, and it reads the client credentials and
        // context services through it.
        AdobeCSDKFoundation.initializeCSDKFoundation(new AdobeApplication(context, cloudManager));
    }

    @Override
    public void list(CloudFile cloudFile, final CloudListListener listener) {
        // Anything but a folder is rejected with a wrapped IllegalArgumentException. Even this
        // immediate failure is posted, so the listener always hears back asynchronously, with the
        // error first and then ERROR.
        if (!cloudFile.isFolder()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    listener.onFinished(CloudListResult.ERROR);
                }
            });
            return;
        }

        // Precondition: cloudFile must be an AdobeItem wrapping an AdobeAssetFolder, or the cast
        // throws ClassCastException.
        final AdobeAssetFolder adobeFolder = (AdobeAssetFolder) ((AdobeItem) cloudFile).getAsset();
        // Added before the first request, so the callback's contains check can pass.
        pendingFolders.add(adobeFolder);

        // Paging state lives on the folder object itself, so it is reset before each listing of
        // that folder.
        adobeFolder.resetPagingOrder();

        if (adobeFolder.hasNextPage()) {
              // pages of 20 items are requested until none remain or listing is cancelled
              adobeFolder.getNextPage(20, new IAdobeAssetFolderNextPageCallback() {
                @Override
                public void onCompletion(ArrayList<AdobeAsset> arrayList, int page) {
                    // Only files and folders become AdobeItems, and other asset kinds are skipped.
                    // Each item is posted on its own, so items appear one by one.
                    for (final AdobeAsset asset : arrayList) {
                        if (!(asset instanceof AdobeAssetFile || asset instanceof AdobeAssetFolder)) {
                            continue;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItem(new AdobeItem(asset));
                            }
                        });
                    }

                    // Passing this reuses the same callback for the next page. If cancel() has
                    // removed the folder, no further page is requested and the listing stops after
                    // this page.
                    if (adobeFolder.hasNextPage()) {
                        if (pendingFolders.contains(adobeFolder)) {
                            adobeFolder.getNextPage(20, this);
                        }
                    } else {
                        // The last page ends the listing. For example, 45 items arrive as pages of
                        // 20, 20 and 5, and after the third page hasNextPage is false, so OK is
                        // posted.
                        pendingFolders.remove(adobeFolder);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinished(CloudListResult.OK);
                            }
                        });
                    }
                }

                @Override
                public void onError(final AdobeAssetException e) {
                    // An SDK error ends the listing: the folder is dropped from tracking, then the
                    // error and ERROR are posted.
                    pendingFolders.remove(adobeFolder);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(CloudErrorType.ERROR, new CloudException(e));
                            listener.onFinished(CloudListResult.ERROR);
                        }
                    });
                }
            });
        } else {
            // A folder with no first page finishes OK at once, with no items.
            pendingFolders.remove(adobeFolder);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(CloudListResult.OK);
                }
            });
        }
    }

    @Override
    public CloudFile getRoot() {
        return new AdobeItem(AdobeAssetFolder.getRoot());
    }

    @Override
    public String getName() {
        return context.getString(CloudResources.cloudapi_adobe);
    }

    @Override
    public boolean isAuthorized() {
        // Authorization state is read from the SDK's shared manager, and no token is held in this
        // class.
        return AdobeUXAuthManager.getSharedAuthManager().isAuthenticated();
    }

    @Override
    public void logout() {
        AdobeUXAuthManager.getSharedAuthManager().logout();
    }

    /**
     * Adobe signs in through the Creative SDK's own sign-in screen, not the web page of AuthActivity.
     */
    @Override
    public void authorize(Activity activity) {
        // The request code from getRequestCode is handed to the SDK's launcher for the sign-in
        // screen it starts.
        AdobeUXAuthManager.getSharedAuthManager().login(new AdobeAuthSessionLauncher.Builder()
                .withActivity(activity).withRequestCode(getRequestCode()).build());
    }

    @Override
    public void authorize(Fragment fragment) {
        // This does the same as the Activity variant, but launches from a Fragment.
        AdobeUXAuthManager.getSharedAuthManager().login(new AdobeAuthSessionLauncher.Builder()
                .withFragment(fragment).withRequestCode(getRequestCode()).build());
    }

    /**
     * Nothing is done with the sign-in result here. Authorization is read back from the SDK
     * through isAuthorized.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void download(CloudFile cloudFile, File file, final ProgressCallback callback) {
        // A non-file is rejected the same way as in list(), with a posted error and then ERROR.
        if (!cloudFile.isFile()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    callback.onFinished(CloudListResult.ERROR);
                }
            });
            return;
        }

        // Precondition: cloudFile must be an AdobeItem wrapping an AdobeAssetFile.
        final AdobeAssetFile adobeFile = (AdobeAssetFile) ((AdobeItem) cloudFile).getAsset();
        // The size is read once, and it is used only to detect a zero-size file in onProgress.
        final long size = adobeFile.getFileSize();

        // Tracked before the request starts, so cancel() can reach a download that is already
        // running.
        uploadingFiles.add(adobeFile);

        // The asset is written to the local file's URI, and each terminal callback removes the
        // file from tracking before it posts its result.
        adobeFile.downloadAssetFile(file.toURI(), new IAdobeGenericRequestCallback<Boolean, AdobeAssetException>() {
            // The highest percent posted so far for this download. It only rises, so repeated or
            // lower progress values are not posted.
            int lastPercent = 0;

            @Override
            public void onCancellation() {
                uploadingFiles.remove(adobeFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(CloudListResult.CANCEL);
                    }
                });
            }

            @Override
            public void onCompletion(Boolean aBoolean) {
                uploadingFiles.remove(adobeFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(CloudListResult.OK);
                    }
                });
            }

            @Override
            public void onError(final AdobeAssetException e) {
                uploadingFiles.remove(adobeFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(CloudErrorType.ERROR, new CloudException(e));
                        callback.onFinished(CloudListResult.ERROR);
                    }
                });
            }

            @Override
            public void onProgress(double progress) {
                // Progress is taken as a percentage and truncated. For example, 42.7 becomes 42
                // and is posted if lastPercent is below 42; a later 42.9 also gives 42 and is
                // dropped; 43.1 posts 43.
                if (size != 0) {
                    final int percent = (int) progress;
                    if (percent > lastPercent) {
                        lastPercent = percent;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(percent);
                            }
                        });
                    }
                } else {
                    // For a zero-size file, every progress event posts 100, with no filtering by
                    // lastPercent.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(100);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Each download still tracked is asked to cancel through the SDK.
        for (AdobeAssetFile asset : uploadingFiles) {
            asset.cancelDataRequest();
        }

        // Clearing stops each listing at its next page boundary, because the contains check in the
        // page callback then fails.
        pendingFolders.clear();
    }

}
