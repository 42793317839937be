package com.torrofen.cloudapi;

import android.content.Context;
import android.content.Intent;

import com.torrofen.cloudapi.callback.CloudErrorType;
import com.torrofen.cloudapi.callback.CloudListListener;
import com.torrofen.cloudapi.callback.CloudListResult;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.ICloudServiceCallback;
import com.torrofen.cloudapi.callback.IDownloadFileCallback;
import com.torrofen.cloudapi.callback.IListFilesCallback;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.http.ConnectionFactory;
import com.torrofen.cloudapi.http.IHttpTransportProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A CloudService that does its work through the CloudApi of the same service, translating the
 * callbacks. A transport provider that is also a ConnectionFactory (the default one is) carries the
 * service's requests.
 */
public class CloudApiService extends CloudService {

    /**
     * The backend every call is forwarded to; its callbacks are translated into this service's
     * callback types.
     */
    protected final CloudApi api;

    public CloudApiService(CloudApi api, AppCredentials credentials, Context context, IHttpTransportProvider httpTransportProvider, String serviceKey) {
        super(credentials, context, httpTransportProvider, serviceKey);
        this.api = api;
        // Only a provider that is also a ConnectionFactory replaces the api's factory; any other
        // provider leaves the api with its own.
        if (httpTransportProvider instanceof ConnectionFactory) {
            api.httpFactory = (ConnectionFactory) httpTransportProvider;
        }
    }

    /**
     * Converts by constant name, so every CloudErrorType name must also exist in Error; valueOf
     * throws IllegalArgumentException otherwise.
     */
    static Error toError(CloudErrorType type) {
        return Error.valueOf(type.name());
    }

    /**
     * Same by-name rule as toError: every CloudListResult name must exist in Result.
     */
    static Result toResult(CloudListResult result) {
        return Result.valueOf(result.name());
    }

    @Override
    public boolean isAuthorized() {
        return api.isAuthorized();
    }

    @Override
    public void logout() {
        api.logout();
    }

    @Override
    public String getServiceName() {
        return api.getName();
    }

    @Override
    public CloudFile getRoot() {
        return api.getRoot();
    }

    /**
     * fileFound comes once per entry; on OK, filesFound gets them all before end.
     */
    @Override
    public void listFiles(CloudFile dir, final IListFilesCallback callback) {
        // Collects the entries for filesFound; a listing that ends in ERROR or CANCEL drops them
        // after the per-item calls.
        final List<CloudFile> found = new ArrayList<CloudFile>();
        api.list(dir, new CloudListListener() {
            @Override
            public void onItem(CloudFile item) {
                found.add(item);
                callback.fileFound(item);
            }

            @Override
            public void onError(CloudErrorType type, CloudException exception) {
                callback.error(toError(type), exception);
            }

            @Override
            public void onFinished(CloudListResult result) {
                // filesFound comes before end and only on OK; an empty folder gives an empty list.
                if (result == CloudListResult.OK) {
                    callback.filesFound(found);
                }
                callback.end(toResult(result));
            }
        });
    }

    /**
     * The file is saved under its own name in dir.
     */
    @Override
    public void downloadFile(CloudFile file, File dir, final IDownloadFileCallback callback) {
        // The local target is the remote name under dir, e.g. "report.pdf" into /sdcard/Download
        // gives /sdcard/Download/report.pdf.
        api.download(file, new File(dir, file.getName()), new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                callback.progress(progress);
            }

            @Override
            public void onError(CloudErrorType type, CloudException exception) {
                callback.error(toError(type), exception);
            }

            @Override
            public void onFinished(CloudListResult result) {
                callback.end(toResult(result));
            }
        });
    }

    @Override
    public void cancelLoading() {
        api.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        api.onActivityResult(requestCode, resultCode, data);
    }
}
