package com.torrofen.cloudapi.adobe;

import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.auth.e_2;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.c_2;
import com.adobe.creativesdk.foundation.storage.d_2;
import com.adobe.creativesdk.foundation.storage.n;
import com.adobe.creativesdk.foundation.storage.p;
import com.torrofen.cloudapi.CloudApi;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudManager;
import com.torrofen.cloudapi.CloudResources;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.listener.CloudErrorType;
import com.torrofen.cloudapi.listener.CloudListListener;
import com.torrofen.cloudapi.listener.CloudListResult;
import com.torrofen.cloudapi.listener.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class AdobeCloud extends CloudApi {

    private Vector<c_2> uploadingFiles = new Vector<>();
    private Vector<d_2> pendingFolders = new Vector<>();

    public AdobeCloud(CloudManager cloudApi, Context context) {
        super(cloudApi, context, "adobe");
        initSdk();
    }

    private void initSdk() {
        c.a.a.a.a_2.a(new AdobeApplication(context, cloudApi));
    }

    @Override
    public void listItems(CloudFile cloudFile, CloudListListener listener) {
        if (!cloudFile.isFolder()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    listener.onResult(CloudListResult.ERROR);
                }
            });
            return;
        }

        final d_2 adobeFolder = (d_2) ((AdobeItem) cloudFile).getAsset();
        pendingFolders.add(adobeFolder);

        adobeFolder.g();

        if (adobeFolder.f()) {
              // pages of 20 items are requested until none remain or listing is cancelled
              adobeFolder.a(20, new n() {
                @Override
                public void a(ArrayList<com.adobe.creativesdk.foundation.storage.a_2> arrayList, int page) {
                    for (final com.adobe.creativesdk.foundation.storage.a_2 asset : arrayList) {
                        if (!(asset instanceof c_2 || asset instanceof d_2)) {
                            continue;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onItem(new AdobeItem(asset));
                            }
                        });
                    }

                    if (adobeFolder.f()) {
                        if (pendingFolders.contains(adobeFolder)) {
                            adobeFolder.a(20, this);
                        }
                    } else {
                        pendingFolders.remove(adobeFolder);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(CloudListResult.OK);
                            }
                        });
                    }
                }

                @Override
                public void a(final AdobeAssetException e) {
                    pendingFolders.remove(adobeFolder);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(CloudErrorType.ERROR, new CloudException(e));
                            listener.onResult(CloudListResult.ERROR);
                        }
                    });
                }
            });
        } else {
            pendingFolders.remove(adobeFolder);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(CloudListResult.OK);
                }
            });
        }
    }

    @Override
    public CloudFile getRoot() {
        return new AdobeItem(d_2.i());
    }

    @Override
    public String getName() {
        return context.getString(CloudResources.cloudapi_adobe);
    }

    @Override
    public boolean isLoggedIn() {
        return e_2.d().b();
    }

    @Override
    public void logout() {
        e_2.d().c();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void upload(CloudFile cloudFile, File file, final ProgressCallback callback) {
        if (!cloudFile.isFile()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(CloudErrorType.ERROR, new CloudException(new IllegalArgumentException()));
                    callback.onResult(CloudListResult.ERROR);
                }
            });
            return;
        }

        final c_2 adobeFile = (c_2) ((AdobeItem) cloudFile).getAsset();
        final long size = adobeFile.g();

        uploadingFiles.add(adobeFile);

        adobeFile.a(file.toURI(), new p<Boolean, AdobeAssetException>() {
            int lastPercent = 0;

            @Override
            public void a() {
                uploadingFiles.remove(adobeFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(CloudListResult.CANCEL);
                    }
                });
            }

            @Override
            public void b(Boolean aBoolean) {
                uploadingFiles.remove(adobeFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(CloudListResult.OK);
                    }
                });
            }

            @Override
            public void a(final AdobeAssetException e) {
                uploadingFiles.remove(adobeFile);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(CloudErrorType.ERROR, new CloudException(e));
                        callback.onResult(CloudListResult.ERROR);
                    }
                });
            }

            @Override
            public void a(double progress) {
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
    public void cancelAll() {
        for (c_2 asset : uploadingFiles) {
            asset.f();
        }

        pendingFolders.clear();
    }

}
