/*
 * Keeps a local folder of library composites in step with a cloud storage sync group and tells
 * registered delegates about library and element changes. A start call resolves the root folders
 * and scans them into the live and deleted library lists, and once a delegate is registered a sync
 * group monitor begins. The monitor callbacks fill the pull, push, delete and leave queues, and
 * doPushAndPull then works through those queues on a single-threaded executor. Each request's
 * completion handler updates the queues and calls checkSyncComplete, which starts another round
 * until nothing is left. The queues and library lists are guarded by _listLock, the active-request
 * maps by the monitor of this, and _sessionId lets callbacks from before a shutdown drop
 * themselves.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloud;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudManager;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceType;
import com.adobe.creativesdk.foundation.adobeinternal.imageservice.IAdobeLibraryMergerCallback;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachability;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXComponent;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXComposite;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXCompositeBranch;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXCompositeMutableBranch;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXCompositeXfer;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXException;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXLocalStorageScheme;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXManifestNode;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXSyncGroupMonitor;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.AdobeDCXUtils;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.IAdobeDCXCompositeRequestCompletionHandler;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.IAdobeDCXPullCompletionHandler;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.IAdobeDCXPushCompletionHandler;
import com.adobe.creativesdk.foundation.adobeinternal.storage.dcx.IAdobeDCXSyncGroupMonitorDelegate;
import com.adobe.creativesdk.foundation.adobeinternal.storage.library.AdobeLibraryAnalyticsReporter;
import com.adobe.creativesdk.foundation.adobeinternal.storage.library.AdobeLibraryCompositeInternal;
import com.adobe.creativesdk.foundation.adobeinternal.storage.library.AdobeLibraryMerger;
import com.adobe.creativesdk.foundation.adobeinternal.storage.library.AdobeLibraryUtils;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.analytics.AdobeAnalyticsETSLibraryEvent;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCache;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCacheOptions;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCachePolicies;
import com.adobe.creativesdk.foundation.internal.cache.AdobeInvalidCacheSettingsException;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestExecutor;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpService;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageResource;
import com.adobe.creativesdk.foundation.internal.storage.model.services.AdobeStorageSession;
import com.adobe.creativesdk.foundation.internal.storage.model.util.AdobeStorageFileUtils;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.adobe.creativesdk.foundation.network.AdobeNetworkException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate of the sync group monitor, which reports added, updated and deleted server
 * assets and the start and end of each update. It is also an Observer of the local notification
 * center, which delivers network status changes to update(). There is one shared instance, and it
 * can be started, shut down and started again, because shutdown resets every field through
 * initVars.
 */
public class AdobeLibraryManager implements IAdobeDCXSyncGroupMonitorDelegate, Observer {

    /**
     * Cache key under which the chosen libraries root folder path is stored, both per cloud GUID
     * and, in older entries, under the key itself as its own GUID.
     */
    private static final String ADOBE_LIBRARY_ROOT_FOLDER_KEY = "ADOBE_LIBRARY_ROOT_FOLDER_KEY";
    private static final String AdobeLibraryLibrariesFolderName = "libraries";
    /**
     * Name of a marker file in the root folder. If it exists, createFolders skips the recursive
     * clearing of read-only flags; once a clearing pass has run, the file is created so that later
     * starts skip it.
     */
    private static final String AdobeLibraryReadOnlyClearedFileName = "clear";
    private static final String AdobeLibraryRenditionsFolderName = "renditions";
    /**
     * Set to true by shutdown() so that a second shutdown, including the one from finalize, does
     * nothing; each start sets it back to false.
     */
    private boolean _unInitialized = false;
    /**
     * Used as both the core and the maximum pool size of the request executor. Because it is 1,
     * sync rounds, completion hand-offs and delegate messages without a handler all run one at a
     * time, in the order they were submitted.
     */
    private int _numConcurrentRequests = 1;
    private AdobeNetworkHttpRequestExecutor _requestExecutor = null;
    /**
     * Returns the element type filter merged from all delegates by computeStartupSettings. Null
     * means every element type is accepted.
     */
    public ArrayList getElementTypesFilter() {
        return _elementTypesFilter;
    }
    private ArrayList _elementTypesFilter;
    private ArrayList assetDownloadLibraryFilter;

    /**
     * Restricts which libraries may have components downloaded. Null means no restriction;
     * otherwise only the listed library ids are downloaded. It is replaced by
     * setAssetDownloadLibraryFilter and read by the pull paths.
     */
    private ArrayList<String> _assetDownloadLibraryFilter = null;

    /**
     * Called when a library's contents change. Its id is moved to the front of the push queue,
     * subject to the guards in queueLibraryForPush, which may also schedule a sync round if any
     * delegate asked for sync on commit.
     */
    void libraryChanged(AdobeLibraryComposite library) {
        queueLibraryForPush(library.getLibraryId());
    }

    //----------------------------------------------------------------------------------------------
    //region Properties
    //----------------------------------------------------------------------------------------------

    private boolean _syncEnabled;
    /**
     * Folder that holds one subfolder per library. A non-null value is what isStarted reports, and
     * both start methods refuse to run while it is set.
     */
    private String _rootLibrariesURL;
    /**
     * Folder created next to the libraries folder for rendition files; it is exposed through
     * getRootRenditionsURL.
     */
    private String _rootRenditionsURL;
    /**
     * Cloud the manager was started against. The cloud-based start method refuses to run again
     * while this is non-null.
     */
    AdobeCloud _cloud;
    private AdobeStorageSession _storageSession;
    /**
     * Generation counter. Asynchronous callbacks capture its value when their request is issued
     * and do nothing if it has changed since, and initVars increments it on every reset.
     */
    private int _sessionId = 0;

    /**
     * True from the moment doPushAndPull begins a round until checkSyncComplete sees no active
     * pulls or pushes. While it is true, new rounds are not started by commits or by sync().
     */
    boolean _syncInProgress;
    /**
     * Remembers whether a sync was running when the network became unusable, so that
     * onNetworkStatus can start a sync again once the network is allowed.
     */
    boolean _wasSyncInProgress;

    /**
     * Time of the last completed sync. It is reported by getSyncStatus and compared with the
     * monitor frequency when the network comes back.
     */
    Date _lastSyncTime;
    Date _syncTimer;
    boolean _monitorStarted;
    /**
     * Sync group monitor, created by initializeMonitor. _monitorStarted tracks whether it is
     * running, and every monitor callback checks that flag first.
     */
    AdobeDCXSyncGroupMonitor _monitor;

    /**
     * Registered delegates and the startup options each one supplied. computeStartupSettings folds
     * all the options into the manager-wide settings below.
     */
    Map<AdobeLibraryDelegate, AdobeLibraryStartupOptions> _delegates;
    long _autoSyncInterval;
    AdobeLibraryDownloadPolicyType _autoDownloadPolicy;
    ArrayList<String> _autoDownloadContentTypes;
    /**
     * Live libraries, built from disk by updateLibraries and changed as libraries are created,
     * pulled or deleted. A null value means the list has not been loaded yet.
     */
    ArrayList<AdobeLibraryComposite> _libraries;
    /**
     * Libraries whose composite is in the pendingDelete state. They stay here, and can still be
     * found by getLibraryWithId, until the server delete (push) or leave completes.
     */
    ArrayList<AdobeLibraryComposite> _deletedLibraries;

    /**
     * Ids taken off the pull queue whose pull has been issued. pullCompletedForComposite moves
     * each one to _libsPullDone.
     */
    ArrayList<String> _inProgressPullLibs;
    /**
     * Ids taken off the push queue whose push has been issued. A successful push moves the id to
     * _libsPushDone or back to the front of _libsToPush.
     */
    ArrayList<String> _inProgressPushLibs;
    /**
     * Finished pulls of the current wave. The list is cleared once both the pull queue and the
     * in-progress list are empty.
     */
    ArrayList<String> _libsPullDone;
    ArrayList<String> _libsPushDone;
    /**
     * Ids waiting to be pushed. The front of the list is pushed first, which is why re-queued and
     * newly changed libraries are inserted at index 0.
     */
    ArrayList<String> _libsToPush;
    ArrayList<String> _libsToPull;
    /**
     * Libraries whose push hit a conflict, or which were queued for both push and pull.
     * downloadUpdatedLibraries(true) pulls them before the normal pull queue, and
     * uploadChangedLibraries skips them.
     */
    ArrayList<String> _conflictedLibs;
    // Key is library id.  Value maps element id to the components still to pull for that element.
    private HashMap<String, HashMap<String, ArrayList<AdobeDCXComponent>>> _componentsToPull;
    // Key is element id.  Values is an array of integer renditions to generate.
    HashMap<String, ArrayList<Integer>> _renditionsToGenerate;
    /**
     * Rendition sizes to generate, keyed by element content type; the key "*" is the fallback for
     * types that have no entry of their own. A null map means no renditions are generated.
     */
    HashMap<String, ArrayList<Integer>> _renditionSizes;

    /**
     * Libraries to remove locally in the next deletePendingLibraries pass, using deleteLibrary
     * with removeFromServer false.
     */
    ArrayList<String> _libsToDelete;
    /**
     * Libraries the server reports as deleted while delegates decide, through libraryPreDelete,
     * whether to delete them or keep them. Ids in this list are never pushed.
     */
    ArrayList<String> _libsPendingDelete;
    /**
     * Shared-with-user libraries whose leave request still has to be sent. While an id is here, it
     * is kept out of the pull, push and delete queues.
     */
    ArrayList<String> _libsToLeave;

    /**
     * The three maps below are keyed by composite id and list the element ids the merger reported
     * as added, modified or deleted. The lists are drained as notifications are sent.
     */
    HashMap<String, ArrayList<String>> _elementsAdded;
    HashMap<String, ArrayList<String>> _elementsModified;
    HashMap<String, ArrayList<String>> _elementsDeleted;
    /**
     * Collaboration type reported by the monitor for a library that does not exist locally yet. It
     * is applied and removed when the library is first built in
     * updateLibraryAndSendNotificationForComposite.
     */
    HashMap<String, AdobeCollaborationType> _collaborationStateForNewLibs;

    /**
     * Failure count per resource, keyed "compositeId-elementId", where the element part is empty
     * for whole-composite operations. The map is cleared when a monitor update starts while no
     * sync is running.
     */
    HashMap<String, Integer> _syncErrorCountsForResources;
    /**
     * incrementRetryStatusWithComposite allows a retry while the count before the call is at most
     * this value. With 3, the first four failures are retried and the fifth is reported.
     */
    private static int ADOBE_LIBRARY_MAXIMUM_RETRY_COUNT = 3;

    /**
     * Network status codes on which sync may run. It defaults to WiFi only and is replaced by the
     * union of the delegates' masks in computeStartupSettings.
     */
    private EnumSet<AdobeNetworkReachability.AdobeNetworkStatusCode> _syncAllowedByNetworkStatusMask;
    /**
     * Result of the last mask check in onNetworkStatus. It is one of the four conditions in
     * canSync.
     */
    boolean _syncAllowedByNetworkStatus;
    boolean syncAllowedByNetworkStatus;
    Integer syncAllowedByNetworkStatusMask;
    private boolean syncEnabled;

    /**
     * Set when a request fails authentication (and, for component pulls and leaves, when the
     * device is offline). canSync stays false until unsuspendSyncDueToNewAuthenticationStatus
     * clears it.
     */
    boolean _syncSuspendedDueToAuthenticationError;

    /**
     * Reentrant lock over the queue lists, the library lists and the element change maps. Because
     * it is reentrant, methods such as getLibraryWithId can take it again while a caller already
     * holds it.
     */
    ReentrantLock _listLock;

    /**
     * Active request handles, read and written only inside synchronized(this). Pull keys are
     * library ids for composite pulls, element ids for component pulls and "elementId:size" for
     * renditions.
     */
    private HashMap<String, AdobeNetworkHttpTaskHandle> _activePullRequests;
    /**
     * Active push handles keyed by composite id. queueLibraryForPush refuses an id that is present
     * here, because the completed push re-queues the library itself.
     */
    private HashMap<String, AdobeNetworkHttpTaskHandle> _activePushRequests;
    /**
     * On-demand component downloads from downloadRepresentation, keyed by component id.
     */
    private HashMap<String, AdobeNetworkHttpTaskHandle> _activeDownloadRequests;
    private static AdobeLibraryManager _sharedLibraryInstance = null;

    //----------------------------------------------------------------------------------------------
    //region Constructors
    //----------------------------------------------------------------------------------------------

    private AdobeLibraryManager() {
        initVars();
    }

    /**
     * The instance is created under the class lock, so concurrent first calls share one object,
     * and it starts with sync enabled. No monitor starts yet, because setSyncEnabled only starts
     * one when delegates exist.
     */
    public static AdobeLibraryManager getSharedInstance() {
        synchronized (AdobeLibraryManager.class) {
            if (null == _sharedLibraryInstance) {
                _sharedLibraryInstance = new AdobeLibraryManager();
                _sharedLibraryInstance.setSyncEnabled(true);
            }
        }
        return _sharedLibraryInstance;
    }

    /**
     * Static pass-through that removes library files below a root folder without needing a started
     * manager.
     */
    public static void removeLocalLibraryFilesInRootFolder(String rootFolderPath) throws IOException {
        AdobeLibraryUtils.removeLocalLibraryFilesInRootFolder(rootFolderPath);
    }

    // Helper to reset all private variables.

    private void initVars() {
        // this will increment the session ID to ensure that all of the callbacks of the other requests will do nothing
        _sessionId++;
        _storageSession = null;

        _monitorStarted = false;
        _monitor = null;
        _delegates = new HashMap<>();
        _storageSession = null;
        _sessionId++;

        // These settings stay null until a delegate is registered and computeStartupSettings runs
        // again.
        _elementTypesFilter = null;
        _autoDownloadContentTypes = null;
        _renditionSizes = null;
        _rootLibrariesURL = null;
        _cloud = null;
        _rootRenditionsURL = null;
        _libraries = null;
        _deletedLibraries = null;
        _libsToPush = new ArrayList<>();
        _libsToPull = new ArrayList<>();
        _conflictedLibs = new ArrayList<>();
        _componentsToPull = new HashMap<>();
        _renditionsToGenerate = new HashMap<>();
        _libsToDelete = new ArrayList<>();
        _libsPendingDelete = new ArrayList<>();
        _libsToLeave = new ArrayList<>();
        _inProgressPullLibs = new ArrayList<>();
        _inProgressPushLibs = new ArrayList<>();
        _libsPullDone = new ArrayList<>();
        _libsPushDone = new ArrayList<>();
        _elementsAdded = new HashMap<>();
        _elementsModified = new HashMap<>();
        _elementsDeleted = new HashMap<>();
        _syncErrorCountsForResources = new HashMap<>();
        _collaborationStateForNewLibs = new HashMap<>();
        _listLock = new ReentrantLock();

        _syncSuspendedDueToAuthenticationError = false;
        // One worker thread with an unbounded queue and a 100 ms keep-alive. Every task submitted
        // here therefore runs serially.
        _requestExecutor = new AdobeNetworkHttpRequestExecutor(_numConcurrentRequests, _numConcurrentRequests,
                                                               100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Scope this one smaller.
        synchronized (this) {
            _syncAllowedByNetworkStatus = true;
            _syncInProgress = false;
            _activePullRequests = new HashMap<>();
            _activePushRequests = new HashMap<>();
            _activeDownloadRequests = new HashMap<>();
            _wasSyncInProgress = false;
            // The default mask allows sync on WiFi only, until a delegate's options supply another
            // mask.
            _syncAllowedByNetworkStatusMask = EnumSet.of(AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkReachableViaWiFi);
        }
    }

    // Refreshes the _libraries array.
    void updateLibraries() {
        if (isStarted()) {
            if (_libraries == null) {
                _libraries = new ArrayList<>();
                _deletedLibraries = new ArrayList<>();
            }
            File rootLibrary = new File(_rootLibrariesURL);
            // listFiles returns null when the path is not a readable directory; that case is
            // treated the same as an empty folder.
            File[] pathContents = rootLibrary.listFiles();
            if (pathContents != null && pathContents.length > 0) {
                for (File subPath : pathContents) {
                    if (subPath.isDirectory()) {
                        AdobeLibraryComposite library = null;
                        try {
                            library = AdobeLibraryComposite.createlibraryWithPath(subPath.getPath(), this);
                        } catch (AdobeLibraryException e) {
                            //silent
                        }
                        if (library != null && library.getVersion() == 1) {
                            AdobeDCXComposite composite = library.getDcxComposite();
                            if (composite != null) {
                                // A library deleted locally but not yet sent to the server: a
                                // shared library is queued for leave and an owned one for a push
                                // that carries the delete. It goes into _deletedLibraries instead
                                // of the live list.
                                if (composite.getCurrent().getCompositeState().compareTo("pendingDelete") == 0) {
                                    _deletedLibraries.add(library);
                                    if (library.getCollaboration() == AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER)  {
                                        if (!_libsToLeave.contains(library.getLibraryId())) {
                                            _libsToLeave.add(library.getLibraryId());
                                        }
                                    } else {
                                        if (!_libsToPush.contains(library.getLibraryId())) {
                                            _libsToPush.add(library.getLibraryId());
                                        }
                                    }
                                } else {
                                    _libraries.add(library);
                                }
                                // Local edits that were never pushed are queued so that the next
                                // round uploads them. Duplicate ids are avoided by the contains
                                // check.
                                if (composite.getCurrent().getCompositeState().compareTo("modified") == 0) {
                                    if (!_libsToPush.contains(library.getLibraryId())) {
                                        _libsToPush.add(library.getLibraryId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the monitor for the libraries sync group and applies the merged update interval. The
     * current network status is evaluated before startMonitor, because canSync depends on
     * _syncAllowedByNetworkStatus. It is called from a start method when delegates already exist,
     * or from registerDelegate when the manager is already started.
     */
    void initializeMonitor() {
        _monitor = AdobeDCXSyncGroupMonitor.assetMonitorForSyncGroup("adobe-libraries", _storageSession, this, null);
        _monitor.setUpdateFrequency(_autoSyncInterval);
        onNetworkStatus(AdobeNetworkReachabilityUtil.getSharedInstance().getNetworkStatus());
        synchronized (this) {
            startMonitor();
        }
    }

    /**
     * Runs only when the monitor is not already running and canSync is true. The monitor is handed
     * a storage resource for each live library, so it knows which assets already exist locally;
     * libraries the monitor cannot map to a resource are left out.
     */
    void startMonitor() {
        if ((!_monitorStarted) && canSync()) {
            ArrayList<AdobeStorageResource> localCompositeAssets = new ArrayList<>();
            _listLock.lock();
            try {
                for (AdobeLibraryComposite library : _libraries) {
                    AdobeStorageResource resource = _monitor.resourceForComposite(library.getDcxComposite());
                    if (resource != null) {
                        localCompositeAssets.add(resource);
                    }
                }
            } finally {
                _listLock.unlock();
            }
            _monitor.startWithLocalAssets(localCompositeAssets);
            _monitorStarted = true;
        }
    }

    /**
     * Clears the flag before stopping, so monitor callbacks that arrive during or after the stop
     * see _monitorStarted false and return.
     */
    void stopMonitor() {
        if (_monitorStarted) {
            _monitorStarted = false;
            _monitor.stop();
        }
    }

    //----------------------------------------------------------------------------------------------
    //region Library access
    //----------------------------------------------------------------------------------------------

    AdobeStorageSession getStorageSession() {
        return _storageSession;
    }

    /**
     * Each library lives in a folder named after its id, directly under the libraries root.
     */
    String pathToLibrary(String libraryId) {
        return AdobeDCXUtils.stringByAppendingLastPathComponent(_rootLibrariesURL, libraryId);
    }

    /**
     * Loads the list on first use and then returns a copy, so callers can iterate while sync
     * threads change the live list. It returns null when the manager has not been started.
     */
    public ArrayList<AdobeLibraryComposite> getLibraries() {
        _listLock.lock();
        try {
            if (_libraries == null) {
                updateLibraries();
            }
        } finally {
            _listLock.unlock();
        }
        ArrayList<AdobeLibraryComposite> librariesArray = null;
        if (_libraries != null) {
            librariesArray = new ArrayList<>();
            librariesArray.addAll(_libraries);
        }
        return librariesArray;
    }

    /**
     * Picks the library with the smallest created() value among those not shared with the user.
     * For example, owned libraries created at 100 and 50 give the one created at 50. It returns
     * null when the list is unloaded or when every library is shared.
     */
    public AdobeLibraryComposite getDefaultLibrary() {
        AdobeLibraryComposite defaultLibrary;
        if (_libraries == null) {
            defaultLibrary = null;
        } else {
            defaultLibrary = null;
            _listLock.lock();
            try {
                for (AdobeLibraryComposite library : _libraries) {
                    if (library.getCollaboration() != AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER) {
                        if ((defaultLibrary == null) || library.created() < defaultLibrary.created()) {
                            defaultLibrary = library;
                        }
                    }
                }
            } finally {
                _listLock.unlock();
            }
        }

        return defaultLibrary;
    }

    /**
     * Creates the library on disk and adds it to the live list, then starts a sync round if any
     * delegate wants sync on commit and none is running. Creation errors are not thrown: the
     * method returns null and passes the error to the analytics reporter.
     */
    public AdobeLibraryComposite createLibraryWithName(String name) {
        String eventStartDateTime = Util.getDateTimeUTCFormat();
        AdobeLibraryComposite library = null;
        AdobeLibraryException error = null;
        try {
            library = AdobeLibraryComposite.createlibraryWithName(name, this);
        } catch(AdobeLibraryException e) {
            error = e;
        }
        // The lock is taken before the branch and released in both arms, so the add happens under
        // the lock only when creation succeeded.
        _listLock.lock();
        if (library != null) {
            try {
                _libraries.add(library);
            } finally {
                _listLock.unlock();
            }
        } else {
            _listLock.unlock();
        }
        synchronized (this) {
            if (shouldSyncOnCommit() && (!_syncInProgress)) {
                doPushAndPull(false, false);
            }
        }
        String eventEndDateTime = Util.getDateTimeUTCFormat();
        AdobeLibraryAnalyticsReporter.trackAction("createLibrary", library, null, null, null, error, eventStartDateTime,
                eventEndDateTime);

        AdobeAnalyticsETSLibraryEvent etsLibraryEvent = new AdobeAnalyticsETSLibraryEvent("app.create");

        if(library != null) {
            // The element count and name come from the new library. For a failed creation only the
            // failure code is tracked.
            etsLibraryEvent.trackContentInfo(library.getLibraryId(), library.getName(), "", "library", String.valueOf(library.getAllElements().size()));

            etsLibraryEvent.endAndTrackEventWithErroCode("success");
        } else {
            etsLibraryEvent.endAndTrackEventWithErroCode("failure");
        }

        return library;
    }

    /**
     * Removes the first library with a matching id. The break ends the loop right after the
     * removal, which avoids a ConcurrentModificationException from the for-each iterator.
     */
    void removeLibrary(String libraryId) {
        _listLock.lock();
        try {
            for (AdobeLibraryComposite lib : _libraries) {
                if (lib.getLibraryId().compareTo(libraryId) == 0) {
                    _libraries.remove(lib);
                    break;
                }
            }
        } finally {
            _listLock.unlock();
        }
    }

    /**
     * Only libraries shared with the user can be left; anything else, including an unknown id,
     * throws. The local delete queues a leave when the library is bound to the server, and a sync
     * on commit may then start it straight away.
     */
    public boolean leaveSharedLibraryWithId(String libraryId) throws AdobeLibraryException {
        String eventStartDateTime = Util.getDateTimeUTCFormat();
        AdobeLibraryComposite library = getLibraryWithId(libraryId);
        AdobeLibraryException error = null;
        if ((library == null) || (library.getCollaboration() != AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER)) {
            throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorCannotLeaveLibraryOwnedByUser,
                    null, null, null);

        }
        boolean result = deleteLibrary(library, true);
        synchronized (this) {
            if (shouldSyncOnCommit() && (!_syncInProgress)) {
                doPushAndPull(false, false);
            }
        }
        String eventEndDateTime = Util.getDateTimeUTCFormat();
        AdobeLibraryAnalyticsReporter.trackAction("deleteLibrary", library, null, null, null, error, eventStartDateTime,
                eventEndDateTime);

        return result;
    }

    /**
     * The mirror of leaveSharedLibraryWithId: only libraries not shared with the user can be
     * deleted. A bound library is queued for a push that sends the delete, an unbound one is
     * removed locally only.
     */
    public boolean deleteLibraryWithId(String libraryId) throws AdobeLibraryException {
        String eventStartDateTime = Util.getDateTimeUTCFormat();
        AdobeLibraryComposite library = getLibraryWithId(libraryId);
        AdobeLibraryException error = null;
        if ((library == null)
                || (library.getCollaboration() == AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER)) {
            throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorCannotDeleteLibrarySharedWithUser,
                    null, null, null);

        }
        boolean result = deleteLibrary(library, true);
        synchronized (this) {
            if (shouldSyncOnCommit() && (!_syncInProgress)) {
                doPushAndPull(false, false);
            }
        }
        String eventEndDateTime = Util.getDateTimeUTCFormat();
        AdobeLibraryAnalyticsReporter.trackAction("deleteLibrary", library, null, null, null, error, eventStartDateTime,
                eventEndDateTime);
        return result;
    }

    /**
     * With removeFromServer false, the library is only dropped locally, after the server delete or
     * leave has completed. With true, a bound library stays findable in _deletedLibraries while
     * its push or leave is queued, and an unbound library is removed from every queue. In both
     * cases the library's own deleteLibrary result is returned and the library leaves the live
     * list; a null library returns true.
     */
    boolean deleteLibrary(AdobeLibraryComposite library, Boolean removeFromServer) throws AdobeLibraryException {
        boolean result = true;
        if (library != null) {

            AdobeAnalyticsETSLibraryEvent etsLibraryEvent = new AdobeAnalyticsETSLibraryEvent("app.delete");

            etsLibraryEvent.trackContentInfo(library.getLibraryId(), library.getName(), "", "library",
                    String.valueOf(library.getAllElements().size()));

            String libraryId = library.getLibraryId();
            if (!removeFromServer) {
                try {
                    // Breaks the server binding so that the local composite no longer refers to
                    // the server copy.
                    library.getDcxComposite().resetBinding();
                } catch (AdobeDCXException e) {
                    e.printStackTrace();
                }
                try {
                    _listLock.lock();
                    _deletedLibraries.remove(library);
                } finally {
                    _listLock.unlock();
                }
            } else {
                // this delete will be sent to the server.
                if (library.getDcxComposite().isBound()) {
                    // queue for permanent delete - push
                    _listLock.lock();
                    try {
                        _deletedLibraries.add(library);
                    } finally {
                        _listLock.unlock();
                    }
                    if (library.getCollaboration() == AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER) {
                        // A shared library is left rather than deleted on the server.
                        // queueLibraryForLeave also clears every other queue entry for the id.
                        queueLibraryForLeave(libraryId);
                    } else {
                        queueLibraryForPush(libraryId);
                    }
                } else {
                    // library is local only - skip pending delete and just take care of whatever is needed on a local level.
                    _listLock.lock();
                    try {
                        _libsToPull.remove(libraryId);
                        _libsToPush.remove(libraryId);
                        _conflictedLibs.remove(libraryId);
                        _componentsToPull.remove(libraryId);
                        _libsToDelete.remove(libraryId);
                        _libsPendingDelete.remove(libraryId);
                        _deletedLibraries.remove(library);
                    } finally {
                        _listLock.unlock();
                    }
                }
            }
            result = library.deleteLibrary();
            try {
                _listLock.lock();
                _libraries.remove(library);
            } finally {
                _listLock.unlock();
            }
        }
        return result;
    }

    /**
     * Returns false for a null type. A null or empty filter accepts every type; otherwise the type
     * must be listed exactly.
     */
    boolean isTypeInElementTypesFilter(String elementType) {

        boolean rc = false;
        if (elementType != null) {
            rc = ((_elementTypesFilter == null) || (_elementTypesFilter.size() == 0) ||
                    (_elementTypesFilter.indexOf(elementType) != -1));
        }
        return rc;
    }

    /**
     * Checks one delegate's own filter. A delegate that is not registered gets false, and a
     * registered delegate with no filter accepts every type.
     */
    private boolean isTypeInDelegateElementTypesFilter(String elementType, AdobeLibraryDelegate delegate) {

        boolean rc = false;
        if (elementType != null) {
            AdobeLibraryStartupOptions options = _delegates.get(delegate);

            rc = ((options != null) &&
                    ((options.elementTypesFilter == null) || (options.elementTypesFilter.size() == 0) ||
                    (options.elementTypesFilter.indexOf(elementType) != -1)));
        }
        return rc;
    }

    /**
     * Returns false when the library has no element with this id; otherwise the element's type is
     * checked against the merged filter.
     */
    boolean isElementWithIdInElementTypesFilter(String elementId, AdobeLibraryComposite library) {

        AdobeLibraryElement element = library.getElementWithId(elementId);
        return (element != null)? isTypeInElementTypesFilter(element.getType()) : false;
    }

    /**
     * Chooses the libraries root folder. A path cached for this cloud's GUID is reused first;
     * otherwise an older entry cached under the key itself is reused only if its cloud id matches
     * the GUID, and is then moved under that cloud id. With neither, rootFolder/libraries is used
     * and cached. The method creates the libraries and renditions folders and clears read-only
     * flags once, and it either returns true or throws.
     */
    boolean createFolders(String rootFolder, AdobeCloud cloud) throws AdobeLibraryException {
        boolean hasError;

        boolean isFound = false;
        boolean error = false;

        String guid = "";
        if (cloud!=null) {
            guid = cloud.getGUID();
        }

        EnumSet<AdobeCommonCacheOptions> options = EnumSet.of(AdobeCommonCacheOptions.AdobeCommonCacheKeepInMemoryCache, AdobeCommonCacheOptions.AdobeCommonCacheKeepOnDiskCache);

        try {
            // Configure the cache region.
            EnumSet<AdobeCommonCachePolicies> policy = EnumSet.of(AdobeCommonCachePolicies.AdobeCommonCacheEvictionLRU);
            // The cache region must be configured before items can be read from or added to it,
            // and LRU eviction applies to it.
            AdobeCommonCache.getSharedInstance().configureCache("LIBRARY_MANAGER_PRIVATE_DATA", 100, 1024 * 1024 * 128, policy);

            // Look up the target item with the cloud GUID.
            Object savedFolder = AdobeCommonCache.getSharedInstance().getDataFromGUID(guid, ADOBE_LIBRARY_ROOT_FOLDER_KEY, options, "LIBRARY_MANAGER_PRIVATE_DATA");
            if (savedFolder != null) {
                _rootLibrariesURL = (String)savedFolder;
                isFound = true;
            } else {
                // If it is not found, check if a folder was cached with the key only.
                savedFolder = AdobeCommonCache.getSharedInstance().getDataFromGUID(ADOBE_LIBRARY_ROOT_FOLDER_KEY, ADOBE_LIBRARY_ROOT_FOLDER_KEY, options, "LIBRARY_MANAGER_PRIVATE_DATA");
                if (savedFolder != null) {
                    // getCloudIDFromFolder returns null if the saved path contains no cloud id
                    // after the user id; such a folder is not reused.
                    String cloudId = getCloudIDFromFolder((String)savedFolder);
                    if ((cloudId != null) && cloudId.equalsIgnoreCase(guid)) {
                        _rootLibrariesURL = (String)savedFolder;
                        isFound = true;
                    }
                    // Remove the folder which is cached with the key.
                    AdobeCommonCache.getSharedInstance().removeItemWithGUID(ADOBE_LIBRARY_ROOT_FOLDER_KEY, ADOBE_LIBRARY_ROOT_FOLDER_KEY, "LIBRARY_MANAGER_PRIVATE_DATA");
                    // Cache it again under the cloud id.
                    if (cloudId != null) {
                        AdobeCommonCache.getSharedInstance().addObject(_rootLibrariesURL,
                                cloudId,
                                ADOBE_LIBRARY_ROOT_FOLDER_KEY,
                                options,
                                "LIBRARY_MANAGER_PRIVATE_DATA");
                    }

                }
            }
        } catch (AdobeInvalidCacheSettingsException e) {

            error = true;
        }

        if (!isFound) {
            _rootLibrariesURL = AdobeDCXUtils.stringByAppendingLastPathComponentAndLastPathComponentIsDir(rootFolder,
                                                                                                         AdobeLibraryLibrariesFolderName);
            if (!error) {
                AdobeCommonCache.getSharedInstance().addObject(_rootLibrariesURL,
                        guid,
                        ADOBE_LIBRARY_ROOT_FOLDER_KEY,
                        options,
                        "LIBRARY_MANAGER_PRIVATE_DATA");

            }

        }


        // A null path or a failed mkdirs both end in the same local-root error, and so does the
        // renditions folder check below.
        hasError = _rootLibrariesURL == null;
        if (!hasError) {
            File dir = new File(_rootLibrariesURL);
            if (!dir.exists()) {
                hasError = !dir.mkdirs();
            }
        }
        if (hasError) {
            throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorLocalRootCreateFailure,
                                                       null, rootFolder, null);
        }

        _rootRenditionsURL = AdobeDCXUtils.stringByAppendingLastPathComponentAndLastPathComponentIsDir(rootFolder,
                                                                                                       AdobeLibraryRenditionsFolderName);
        hasError = _rootRenditionsURL ==null;
        if (!hasError) {
            File dir = new File(_rootRenditionsURL);
            if (!dir.exists()) {
                hasError = !dir.mkdirs();
            }
        }
        if (hasError) {
            throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorLocalRootCreateFailure,
                                                       null, rootFolder, null);
        }

        // clear all read-only flags under the root path - cannot overwrite existing files otherwise.
        String readOnlyClearedFileURL = AdobeDCXUtils.stringByAppendingLastPathComponent(rootFolder,
                                                                                         AdobeLibraryReadOnlyClearedFileName);
        // The read-only clearing walks the whole root tree once. Failures of both the walk and the
        // marker creation are ignored, so a failed marker only means the walk runs again on the
        // next start.
        File f = new File(readOnlyClearedFileURL);
        if (!f.exists()) {
            try {
                AdobeStorageFileUtils.recursivelyClearAnyReadOnlyFlagsInDirectory(rootFolder);
            }catch(AdobeDCXException exp) {
                // do nothing.
            }
            try {
                f.createNewFile();
            }catch(IOException e) {
                // do nothing.
            }
        }

        return true;
    }

    /**
     * Returns the path component right after the trimmed user id. For example, with trimmed id
     * "u1" and path "/data/u1/c9/libraries", the text after "u1/" is "c9/libraries" and the result
     * is "c9". It returns null when the id is not in the path or no "/" follows the cloud id;
     * indexOf matches the first occurrence of the id.
     */
    private String getCloudIDFromFolder(String savedFolder) {
        if (savedFolder != null) {
            String adobeID = trimmedAdobeId();
            int index = savedFolder.indexOf(adobeID);
            if (index != -1) {
                // the cloud id is the path component following the user id
                String s = savedFolder.substring(index + adobeID.length()+1);
                index = s.indexOf("/");
                if (index != -1) {
                    return s.substring(0, index);
                }
            }
        }
        return null;
    }

    /**
     * Keeps the part of the signed-in user's id before the first '@'; for example "u1@x" gives
     * "u1".
     */
    private String trimmedAdobeId() {
        String adobeId = AdobeUXAuthManager.getSharedAuthManager().getUserProfile().getAdobeID();
        String trimmedId = adobeId.split("@")[0];

        return trimmedId;
    }

    /**
     * Starts against the default cloud when sync is enabled, or with no cloud when it is disabled.
     */
    public boolean startWithFolder(String rootFolder) throws AdobeLibraryException {
        return startWithFolder(rootFolder, (AdobeCloud)null);
    }

    /**
     * Everything runs under the monitor of this, so two starts cannot overlap. The order matters:
     * the session must exist before folders and libraries are loaded, and the libraries must be
     * loaded before initializeMonitor, which hands them to the monitor. A monitor starts here only
     * if delegates already exist; otherwise registerDelegate starts it later.
     */
    protected boolean startWithFolder(String rootFolder, AdobeCloud cloud) throws AdobeLibraryException {

        synchronized (this) {
            if (_rootLibrariesURL != null || _cloud != null) {
                throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorStartupAlreadyStarted,
                                                           null, null, null);
            }
            if ((cloud == null) && _syncEnabled) {
                cloud = AdobeCloudManager.getSharedCloudManager().getDefaultCloud();
            }
            // With sync disabled, a null cloud is accepted; there is then no storage session, so
            // canSync stays false.
            if ((rootFolder == null) || ((cloud == null) && _syncEnabled)) {
                throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorBadParameter,
                                                           null, null, null);
            }

            _cloud = cloud;
            if (_cloud != null) {
                _storageSession = (AdobeStorageSession) _cloud.
                        getSessionForService(AdobeCloudServiceType.AdobeCloudServiceTypeStorage);
            }

            boolean started = false;
            // createFolders returns true or throws, so errors surface here as the
            // AdobeLibraryException thrown to the caller.
            if (!createFolders(rootFolder, cloud)) {
                return false;
            }

            // updateLibraries expects the caller to hold _listLock.
            _listLock.lock();
            updateLibraries();
            _listLock.unlock();

            if (_delegates.size() > 0) {
                initializeMonitor();
            }

            // Network status notifications are started only when an application context is
            // available. The observer registration below feeds update(), which calls
            // onNetworkStatus.
            if (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext() != null) {
                AdobeNetworkReachability.createAndGetNetworkReachability().startNotification(AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext());
            }
            AdobeLocalNotificationCenter notificationCenter = AdobeLocalNotificationCenter.getDefaultNotificationCenter();
            notificationCenter.addObserver(AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification, this);

            _unInitialized = false;
            started = true;
            return started;
        }
    }

    /**
     * Older start variant that takes a storage session directly. It has no cloud, so createFolders
     * sees no GUID and only the cached path and default path rules apply.
     */
    @Deprecated
    public boolean startWithFolder(String rootFolder, AdobeStorageSession session) throws AdobeLibraryException {
        boolean started = false;
        synchronized (this) {
            if ((rootFolder == null) || ((session == null) && _syncEnabled)) {
                throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorBadParameter,
                                                           null, null, null);
            }
            if (_rootLibrariesURL != null || _storageSession != null) {
                throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorStartupAlreadyStarted,
                                                           null, null, null);
            }

            _storageSession = session;
            if (createFolders(rootFolder, null)) {
                _listLock.lock();
                updateLibraries();
                _listLock.unlock();

                if (_delegates.size() > 0) {
                    initializeMonitor();
                }

                if (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext() != null) {
                    AdobeNetworkReachability.createAndGetNetworkReachability().startNotification(AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext());
                }
                AdobeLocalNotificationCenter notificationCenter = AdobeLocalNotificationCenter.getDefaultNotificationCenter();
                notificationCenter.addObserver(AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification, this);

                _unInitialized = false;
                started = true;
            }
            return started;
        }
    }

    /**
     * A delegate that is already registered is ignored, along with its new options. Otherwise the
     * settings are merged again, and if the manager is started with no running monitor, the
     * monitor is created outside the list lock.
     */
    public void registerDelegate(AdobeLibraryDelegate delegate, AdobeLibraryStartupOptions options) {
        boolean bStartMonitor = false;
        _listLock.lock();
        if (!_delegates.containsKey(delegate)) {
            _delegates.put(delegate, options);
            _listLock.unlock();
            computeStartupSettings();
            if ((_rootLibrariesURL != null) && (!_monitorStarted)) {
                bStartMonitor = true;
            }
        } else {
            _listLock.unlock();
        }
        if (bStartMonitor) {
            initializeMonitor();
        }


    }

    /**
     * Removing the last delegate shuts the manager down instead of re-merging settings. That also
     * happens when an unregistered delegate is passed while none are registered, because the empty
     * check runs either way.
     */
    public void deregisterDelegate(AdobeLibraryDelegate delegate) {
        boolean bRecomputeStartupSettings = false, bShutdown = false;
        _listLock.lock();
        if (_delegates.containsKey(delegate)) {
            _delegates.remove(delegate);
            bRecomputeStartupSettings = true;
        }
        if (_delegates.size() == 0) {
            bRecomputeStartupSettings = false;
            bShutdown = true;
        }
        _listLock.unlock();
        if (bRecomputeStartupSettings) {
            computeStartupSettings();
        }
        if (bShutdown) {
            try {
                shutDown();
            } catch (AdobeLibraryException e) {
                // Just catch this one if the library isn't shut down - really a case that should be caught during development
                e.printStackTrace();
            }
        }
    }

    /**
     * Folds every delegate's options into one setting each. The smallest positive interval wins,
     * then is raised to at least 60. The download policy with the larger ordinal wins, and network
     * masks are joined. Element and content type filters are joined, and one delegate without a
     * filter turns the result into null (all types). Rendition sizes are joined per content type.
     * With no delegates, the interval is 60, the policy is manifest-only and the filters are null.
     */
    void computeStartupSettings() {

        synchronized (this) {
            long autoSyncInterval = -1;
            AdobeLibraryDownloadPolicyType autoDownloadPolicy = AdobeLibraryDownloadPolicyType.AdobeLibraryDownloadPolicyTypeManifestOnly;
            ArrayList elementTypesFilter = null;
            boolean allElementTypes = false;
            ArrayList autoDownloadContentTypes = null;
            boolean allContentTypes = false;
            HashMap<String, ArrayList<Integer>> renditionSizes = null;
            ArrayList<Integer> wildCardRenditionSizes = null;

            EnumSet<AdobeNetworkReachability.AdobeNetworkStatusCode> networkStatusSet = null;

            _listLock.lock();
            AdobeLibraryStartupOptions option;

            for (Iterator iterator = _delegates.values().iterator(); iterator.hasNext(); ) {
                option = (AdobeLibraryStartupOptions) iterator.next();

                if (option != null) {
                    // Example: intervals 300 then 120 give 300 on the first option and min(300,
                    // 120) = 120 on the second. A first value of -1 or 0 is simply replaced by the
                    // next option's value.
                    if (autoSyncInterval > 0) {
                        autoSyncInterval = Math.min(autoSyncInterval, option.autoSyncInterval);
                    } else {
                        autoSyncInterval = option.autoSyncInterval;
                    }

                    // Picks the policy whose enum ordinal is larger, so the most demanding policy
                    // among the delegates is used.
                    autoDownloadPolicy = AdobeLibraryDownloadPolicyType.values()[Math.max(autoDownloadPolicy.ordinal(),
                            option.autoDownloadPolicy.ordinal())];

                    if (option.syncAllowedByNetworkStatusMask != null) {
                        if (networkStatusSet == null) {
                            networkStatusSet = option.syncAllowedByNetworkStatusMask;
                        } else {
                            for (AdobeNetworkReachability.AdobeNetworkStatusCode code : option.syncAllowedByNetworkStatusMask) {
                                if (!networkStatusSet.contains(code)) {
                                    networkStatusSet.add(code);
                                }
                            }
                        }
                    }
                    if (option.elementTypesFilter != null) {
                        if (!allElementTypes) {
                            if (elementTypesFilter == null) {
                                elementTypesFilter = new ArrayList(option.elementTypesFilter);
                            } else {
                                for (Object elementFilter : option.elementTypesFilter) {
                                    if (elementTypesFilter.indexOf(elementFilter) == -1) {
                                        elementTypesFilter.add(elementFilter);
                                    }
                                }
                            }
                        }
                    } else {
                        // Once one delegate accepts every element type, later filters are ignored,
                        // because allElementTypes keeps the result null.
                        elementTypesFilter = null;
                        allElementTypes = true;
                    }

                    if (option.autoDownloadContentTypes != null) {
                        if (!allContentTypes) {
                            if (autoDownloadContentTypes == null) {
                                autoDownloadContentTypes = new ArrayList(option.autoDownloadContentTypes);
                            } else {
                                for (String contentType : option.autoDownloadContentTypes) {
                                    if (autoDownloadContentTypes.indexOf(contentType) == -1) {
                                        autoDownloadContentTypes.add(contentType);
                                    }
                                }
                            }
                        }
                    } else {
                        // Same rule as the element filter: any delegate without content types
                        // means no content type restriction.
                        autoDownloadContentTypes = null;
                        allContentTypes = true;
                    }

                    if (option.renditionSizes != null) {
                        if (renditionSizes == null) {
                            renditionSizes = new HashMap<>(option.renditionSizes);
                        } else {
                            for (String contentType : option.renditionSizes.keySet()) {
                                ArrayList<Integer> contentRenditionSizes = option.renditionSizes.get(contentType);
                                ArrayList<Integer> existingRendtionSizes = renditionSizes.get(contentType);
                                if (existingRendtionSizes != null) {
                                    for (Integer renditionSize : contentRenditionSizes) {
                                        if (existingRendtionSizes.indexOf(renditionSize) == -1) {
                                            existingRendtionSizes.add(renditionSize);
                                        }
                                    }
                                } else {
                                    renditionSizes.put(contentType, new ArrayList<>(contentRenditionSizes));
                                }
                                // Sizes listed under "*" are also gathered into
                                // wildCardRenditionSizes as the options are merged.
                                if (contentType.equals("*")) {
                                    if (wildCardRenditionSizes == null) {
                                        wildCardRenditionSizes = new ArrayList<>(contentRenditionSizes);
                                    } else {
                                        for (Integer renditionSize : contentRenditionSizes) {
                                            if (wildCardRenditionSizes.indexOf(renditionSize) == -1) {
                                                wildCardRenditionSizes.add(renditionSize);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

            // Merges the gathered wildcard sizes back into the "*" entry, skipping sizes already
            // present.
            if ((wildCardRenditionSizes != null) && (wildCardRenditionSizes.size() > 0)) {
                for (String contentType : renditionSizes.keySet()) {
                    if (contentType.equals("*")) {
                        ArrayList<Integer> existingRenditionSizes = renditionSizes.get(contentType);

                        for (Integer renditionSize : wildCardRenditionSizes) {
                            if (existingRenditionSizes.indexOf(renditionSize) == -1) {
                                existingRenditionSizes.add(renditionSize);
                            }
                        }
                    }
                }
            }

            // make sure that the autoSyncInterval value is least 60 seconds
            _autoSyncInterval = Math.max(autoSyncInterval, 60);

            // A running monitor picks up the new interval at once; a monitor that is not running
            // gets it when initializeMonitor runs.
            if ((_monitor != null) && _monitorStarted) {
                _monitor.setUpdateFrequency(_autoSyncInterval);
            }

            _autoDownloadPolicy = autoDownloadPolicy;
            _elementTypesFilter = elementTypesFilter;
            _syncAllowedByNetworkStatusMask = networkStatusSet;

            // Manifest-only downloads never fetch content automatically, so no content type list
            // is kept under that policy.
            if (_autoDownloadPolicy == AdobeLibraryDownloadPolicyType.AdobeLibraryDownloadPolicyTypeManifestOnly) {
                autoDownloadContentTypes = null;
            }

            _autoDownloadContentTypes = autoDownloadContentTypes;

            _renditionSizes = renditionSizes;
            _listLock.unlock();
        }
    }

    // Returns YES if any of the delegates need sync on commit.
    protected boolean shouldSyncOnCommit() {

        boolean syncOnCommit = false;

        Map<AdobeLibraryDelegate, AdobeLibraryStartupOptions> delegatesCopy = new HashMap<>(_delegates);
        for (AdobeLibraryDelegate delegate : _delegates.keySet()) {
            if (syncOnCommit ||  delegate.syncOnCommit) {
                syncOnCommit = true;
            } else {
                syncOnCommit = false;
            }
        }

        return syncOnCommit;
    }

    // Returns YES if all of the delegates want downloaded assets auto-synced.
    protected boolean shouldAutoSyncDownloadAssets() {

        boolean autoSyncDownloadedAssets = true;
        Map<AdobeLibraryDelegate, AdobeLibraryStartupOptions> delegatesCopy = new HashMap<>(_delegates);
        for (AdobeLibraryDelegate delegate : _delegates.keySet()) {
            if (autoSyncDownloadedAssets && delegate.autoSyncDownloadedAssets) {
                autoSyncDownloadedAssets = true;
            } else {
                autoSyncDownloadedAssets = false;
            }
        }

        return autoSyncDownloadedAssets;
    }

    // Returns YES if any of the delegates want to download this library.
    protected boolean shouldDownloadLibrary(String libraryId) {

        boolean shouldDownload = true;

        Map<AdobeLibraryDelegate, AdobeLibraryStartupOptions> delegatesCopy = new HashMap<>(_delegates);
        for (AdobeLibraryDelegate delegate : _delegates.keySet()) {
            if (delegate.assetDownloadLibraryFilter != null) {
                shouldDownload = false;
                ArrayList<String> librariesFilter = new ArrayList<>(delegate.assetDownloadLibraryFilter);
                if (librariesFilter.indexOf(libraryId) != -1) {
                    shouldDownload = true;
                    break;
                }
            }
        }

        return shouldDownload;
    }

    /**
     * Refuses with an error while delegates are registered; deregisterDelegate calls this once the
     * last one is gone.
     */
    public boolean shutDown() throws AdobeLibraryException {
        synchronized (this) {
            if (_delegates.size() > 0)
                throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorCannotShutdownDelegatesExist,
                        null, null, null);

            this.shutdown();

            return true;
        }
    }

    // Shut down the library and get rid of all resources

    public void shutdown() {

        if (_unInitialized == false) {
            AdobeLocalNotificationCenter notificationCenter = AdobeLocalNotificationCenter.getDefaultNotificationCenter();
            notificationCenter.removeObserver(AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification, this);

            if (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext() != null) {
                AdobeNetworkReachability.createAndGetNetworkReachability().stopNotification();
            }

            _requestExecutor.shutdown();
            _requestExecutor = null;

            stopMonitor();
            cancelActivePulls();
            cancelActivePushes();
            cancelActiveDownloads();
            initVars();
            _unInitialized = true;
        }
    }

    /**
     * Calls shutdown when the instance is garbage collected; the _unInitialized flag makes this
     * harmless after an explicit shutdown.
     */
    @Override
    protected void finalize() {
        shutdown();
    }

    /**
     * Started means a libraries root folder has been chosen; initVars clears it again.
     */
    public boolean isStarted() {


        return _rootLibrariesURL != null;
    }



    String getRootLibrariesURL() {
        return _rootLibrariesURL;
    }

    String getRootRenditionsURL() {
        return _rootRenditionsURL;
    }

    //----------------------------------------------------------------------------------------------
    //region AdobeLibraryDelegate messaging methods
    //----------------------------------------------------------------------------------------------

    // Shorthand for the call below with no extra arguments.
    void sendDelegateMessage(String selector)
    {
        // The convenience overloads below fill the unused arguments with null and pass everything
        // to the seven-argument form.
        sendDelegateMessage(selector, null, null, null, null,null, null);
    }


    void sendDelegateMessage(String selector, AdobeNetworkReachability.AdobeNetworkStatusCode networkStatus)
    {
        sendDelegateMessage(selector, null, null, null, null,networkStatus, null);
    }


    void sendDelegateMessage(String selector, String libraryId)
    {
        sendDelegateMessage(selector, null, libraryId, null, null, null, null);
    }


    void sendDelegateMessage(String selector, AdobeLibraryComposite library, AdobeCSDKException error)
    {
        sendDelegateMessage(selector, library, null, null, null, null, error);

    }

    /**
     * Reads the element's type from the library, so the element id must resolve in that library.
     */
    void sendDelegateMessage(String selector, AdobeLibraryComposite library, String elementId)
    {
        sendDelegateMessage(selector, library, null, elementId, library.getElementWithId(elementId).getType(), null,  null);
    }


    void sendDelegateMessage(String selector, AdobeLibraryComposite library, String elementId, String elementType)
    {
        sendDelegateMessage(selector, library, null, elementId, elementType, null,  null);
    }

    void sendDelegateMessage(String selector, AdobeLibraryComposite library) {
        sendDelegateMessage(selector, library, null, null, null,null, null);
    }

    /**
     * For "syncStarted" and "syncFinished", a local notification is also posted on the executor.
     * Then, for each registered delegate, a Runnable that calls the delegate method named by
     * selector is posted to the delegate's handler, or to the executor when it has no handler.
     * Selectors that match no branch do nothing. For "libraryPreDelete", each delegate's answer
     * either queues the delete or resets the binding so the library is kept.
     */
    void sendDelegateMessage(final String selector, final AdobeLibraryComposite library, final String libraryId, final String elementId,
                             final String elementType, final AdobeNetworkReachability.AdobeNetworkStatusCode networkStatus, final AdobeCSDKException error) {

        if (selector.equals("syncStarted")) {
            _requestExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(
                            new AdobeNotification(AdobeInternalNotificationID.AdobeLibraryManagerSyncStartedNotification, null));

                }
            });
        } else if (selector.equals("syncFinished")) {
           _requestExecutor.execute(new Runnable() {
               @Override
               public void run() {

                   AdobeLocalNotificationCenter.getDefaultNotificationCenter().postNotification(
                           new AdobeNotification(AdobeInternalNotificationID.AdobeLibraryManagerSyncFinishedNotification, null));
               }
           });


        }

        for (final AdobeLibraryDelegate delegate : _delegates.keySet()) {

            final AdobeLibraryManager manager = this;


            // Captures the selector and arguments so the call can run later on the delegate's
            // thread. For sync errors, the analytics reporter receives the same error.
            final Runnable poorMansInvoke = new Runnable() {
            @Override
            public void run() {
                AdobeLibraryDelegate strongDelegate = delegate;
                if (strongDelegate != null) {
                    if (selector.equals("elementWasAdded")) {
                        strongDelegate.elementWasAdded(library, elementId);
                    } else if (selector.equals("elementWasRemoved")) {
                        strongDelegate.elementWasRemoved(library, elementId);
                    } else if (selector.equals("elementWasUpdated")) {
                        strongDelegate.elementWasUpdated(library, elementId);
                    } else if (selector.equals("onSyncError")) {
                        strongDelegate.onSyncError(library, error);
                        AdobeLibraryAnalyticsReporter.trackError(error, manager);
                    } else if (selector.equals("libraryWasAdded")) {
                        strongDelegate.libraryWasAdded(library);
                    } else if (selector.equals("libraryPreDelete")) {
                        if (strongDelegate.libraryPreDelete(libraryId)) {
                            queueLibraryForDelete(libraryId);
                        } else {
                            try {
                                resetBindingOnLibrary(libraryId);
                            } catch (AdobeDCXException e) {
                                // Shouldn't fail with no args
                            }
                        }
                    } else if (selector.equals("libraryWasDeleted")) {
                        strongDelegate.libraryWasDeleted(libraryId);
                    } else if (selector.equals("libraryWasUnshared")) {
                        strongDelegate.libraryWasUnshared(libraryId);
                    }else if (selector.equals("libraryWasUpdated")) {
                        strongDelegate.libraryWasUpdated(library);
                    } else if (selector.equals("syncStarted")) {
                        strongDelegate.syncStarted();
                    } else if (selector.equals("syncFinished")) {
                        strongDelegate.syncFinished();
                    } else if (selector.equals("syncUnavailable")) {
                         if (networkStatus == AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkNotReachable) {
                        } else if (networkStatus == AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkReachableViaWiFi) {
                        } else if (networkStatus == AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkReachableViaMobileData) {
                        }
                        strongDelegate.syncUnavailable(networkStatus);
                    } else if (selector.equals("syncAvailable")) {
                          if (networkStatus == AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkNotReachable) {
                          } else if (networkStatus == AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkReachableViaWiFi) {
                          } else if (networkStatus == AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkReachableViaMobileData) {
                          }
                        strongDelegate.syncAvailable(networkStatus);
                    }
                }
            }};

            AdobeLibraryDelegate strongDelegate = delegate;
            if (strongDelegate != null) {
                // A delegate's handler decides which thread it is called on; without one, the call
                // joins the serial executor queue behind any pending sync work.
                if (strongDelegate.delegateHandler != null) {
                    strongDelegate.delegateHandler.post(poorMansInvoke);
                } else {
                   _requestExecutor.execute(poorMansInvoke);
                }
            }
        }
    }

    // Element messages are only for delegates whose element type filter includes the element's type.
    private boolean shouldRespondToSelector(String selector, AdobeLibraryDelegate delegate,
                                            AdobeLibraryComposite library, String elementId, String elementType)
    {
        boolean respond = false;
        if (delegate != null) {
            if (library != null) {

                if (elementId != null) {
                    if ((selector.equals("elementWasAdded")) ||
                        (selector.equals("elementWasUpdated")) ||
                        (selector.equals("elementWasRemoved")))
                    {
                        AdobeLibraryStartupOptions settings = _delegates.get(delegate);
                        if (settings != null) {
                            if ((settings.elementTypesFilter != null) &&
                                (settings.elementTypesFilter.indexOf(elementType) == -1)) {

                                respond = false;
                                return respond;
                            }
                        }
                    }
                }
            }
            respond = true;
        }
        return respond;
    }

    //----------------------------------------------------------------------------------------------
    //region Library management
    //----------------------------------------------------------------------------------------------

    public AdobeLibraryComposite getLibraryWithId(String libraryId) {

        _listLock.lock();
        try {
            if (_libraries == null) {
                updateLibraries();
            }

            if (_libraries != null) {
                for (AdobeLibraryComposite composite : _libraries) {
                    if (composite != null) {
                        if ((libraryId != null) && (composite.getLibraryId().compareTo(libraryId) == 0)) {

                            return composite;
                        }
                    }
                }
            }

            if (_deletedLibraries != null) {
                for (AdobeLibraryComposite composite : _deletedLibraries) {
                    if (composite != null) {
                        if ((libraryId != null) && (composite.getLibraryId().compareTo(libraryId) == 0)) {

                            return composite;
                        }
                    }
                }
            }
        }finally {
            _listLock.unlock();
        }

        return null;
    }

    /**
     * Reads both values under the monitor of this, so the time and the syncing flag come from one
     * moment.
     */
    public AdobeLibrarySyncStatus getSyncStatus() {

        AdobeLibrarySyncStatus status = new AdobeLibrarySyncStatus();
        synchronized (this) {
            status.setLastSyncTime(_lastSyncTime);
            status.setSyncing(_syncInProgress);
        }

        return status;
    }

    /**
     * Rebuilds both lists from disk; with _libraries null, updateLibraries also creates a new
     * _deletedLibraries. It returns the live list itself, not a copy.
     */
    ArrayList<AdobeLibraryComposite> refreshLibraries() {

        _listLock.lock();
        try {
            _libraries = null;
            updateLibraries();
        } finally {
            _listLock.unlock();
        }

        return _libraries;
    }

    //----------------------------------------------------------------------------------------------
    //region Library sync
    //----------------------------------------------------------------------------------------------

    boolean hasActivePulls() {
        synchronized (this) {
            return (_activePullRequests.size() != 0);
        }
    }

    boolean hasActivePushes() {
        synchronized (this) {
            return _activePushRequests.size() != 0;
        }
    }

    /**
     * Clearing the map after cancelling means later completion callbacks find nothing to remove.
     * The two methods below follow the same pattern for pulls and downloads.
     */
    void cancelActivePushes() {
        synchronized (this) {
            for (AdobeNetworkHttpTaskHandle request : _activePushRequests.values()) {
                request.cancel();
            }
            _activePushRequests.clear();
        }
    }

    void cancelActivePulls() {
        synchronized (this) {
            for (AdobeNetworkHttpTaskHandle request : _activePullRequests.values()) {
                request.cancel();
            }
            _activePullRequests.clear();
        }
    }

    void cancelActiveDownloads() {
        synchronized (this) {
            for (AdobeNetworkHttpTaskHandle request : _activeDownloadRequests.values()) {
                request.cancel();
            }
            _activeDownloadRequests.clear();
        }
    }

    public boolean isSyncEnabled() {
        synchronized (this) {
            return _syncEnabled;
        }
    }

    /**
     * Disabling sync cancels every active request and stops the monitor. Enabling it starts the
     * monitor only when delegates exist, and startMonitor still needs canSync to be true.
     */
    public void setSyncEnabled(boolean syncEnabled) {
        synchronized (this) {
            _syncEnabled = syncEnabled;

            if (_syncEnabled) {
                if (_delegates.size() > 0) {
                    startMonitor();
                }
            } else {
                cancelActivePulls();
                cancelActivePushes();
                cancelActiveDownloads();
                stopMonitor();
            }
        }
    }

    /**
     * The new mask is checked against the current network status at once, which may stop or
     * restart sync.
     */
    void setSyncAllowedByNetworkStatusMask(EnumSet<AdobeNetworkReachability.AdobeNetworkStatusCode> mask ) {
        synchronized (this) {
            _syncAllowedByNetworkStatusMask = mask;
            onNetworkStatus(AdobeNetworkReachabilityUtil.getSharedInstance().getNetworkStatus());

        }
    }

    public boolean isSyncAllowedByNetworkStatus() {
        synchronized ( this ) {
            return _syncAllowedByNetworkStatus;
        }
    }

    public boolean isSyncSuspendedDueToAuthenticationError() {
        synchronized ( this ) {
            return _syncSuspendedDueToAuthenticationError;
        }
    }

    /**
     * Only clears the flag; it neither starts the monitor nor schedules a sync.
     */
    public void unsuspendSyncDueToNewAuthenticationStatus() {
        synchronized ( this ) {
            _syncSuspendedDueToAuthenticationError = false;
        }
    }

    /**
     * All four conditions must hold: sync enabled, a storage session, no authentication
     * suspension, and a network status in the allowed mask.
     */
    public boolean canSync() {
        synchronized ( this ) {
            return (_syncEnabled && (_storageSession != null) && !_syncSuspendedDueToAuthenticationError &&
                    _syncAllowedByNetworkStatus);
        }
    }

    /**
     * Appends one error for the first failing condition, checked in this order: sync disabled,
     * then session or authentication, then network. It returns true only when nothing was
     * appended.
     */
    boolean canSyncWithError(ArrayList<AdobeLibraryException> syncError)
    {
        synchronized ( this ) {
            if (!_syncEnabled) {
                syncError.add(AdobeLibraryUtils.createLibraryError(
                        AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotEnabled, null, null, null));

            } else if (_syncSuspendedDueToAuthenticationError || (_storageSession == null)) {
                syncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotAvailableDueToUserSession, null, null, null));
            } else if (!_syncAllowedByNetworkStatus) {
                syncError.add(AdobeLibraryUtils.createLibraryError(
                        AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotAvailableDueToNetwork, null, null, null));
            }
        }
        return (syncError.size() <= 0);
    }

    /**
     * When sync cannot run, delegates receive onSyncError with the first reason and false is
     * returned. Otherwise the monitor is asked to update unless a sync is already running, and the
     * monitor's start and finish callbacks then drive the round.
     */
    public boolean sync() {

        ArrayList<AdobeLibraryException> syncError = new ArrayList<>();
        if (!canSyncWithError(syncError)) {
            sendDelegateMessage("onSyncError", null, syncError.get(0));

            return false;
        }

        synchronized (this) {
            if (!_syncInProgress) {
                _monitor.update();
            }
        }
        return true;
    }

    /**
     * Does nothing while any pull or push is active. Once none remain, the in-progress flag is
     * cleared. syncFinished is sent here only when no follow-up round is requested or sync is no
     * longer possible; otherwise the doPushAndPull(true, false) below sends it once it finds the
     * queues empty.
     */
    void checkSyncComplete(boolean kickAgain)
    {
        boolean finishedSync = false;
        synchronized ( this ) {
            if (!hasActivePulls() && !hasActivePushes()) {
                finishedSync = true;
                if (_syncInProgress) {
                    _syncInProgress = false;
                    if (!kickAgain || !canSync()) {
                        _lastSyncTime = new Date();
                        sendDelegateMessage("syncFinished");
                    }
                }
            }
        }
        if (finishedSync) {
            if (kickAgain) {
                doPushAndPull(true, false);
            }
        }
    }

    /**
     * Counts failures per resource under _listLock. Example: the fourth failure for "lib1-" reads
     * 3, stores 4 and returns true; the fifth reads 4 and returns false.
     */
    boolean incrementRetryStatusWithComposite(AdobeDCXComposite composite, String elementId) {

        String itemId = String.format("%s-%s", composite.getCompositeId(), elementId == null ? "" : elementId);
        int errorCount = 0;
        _listLock.lock();
        try {
            if (_syncErrorCountsForResources.containsKey(itemId)) {
                errorCount = _syncErrorCountsForResources.get(itemId);
            }

            _syncErrorCountsForResources.put(itemId, errorCount + 1);
        } finally {
            _listLock.unlock();
        }
        return errorCount <= ADOBE_LIBRARY_MAXIMUM_RETRY_COUNT;
    }

    /**
     * Decides what a failed push leads to: a retry (true), a conflict (flag in
     * queueAsConflictedPtr[0]), or a thrown error that the caller forwards to delegates. When sync
     * itself is unavailable, the push is always retried later. In retry branches with an
     * unrecognised code, enabling assertions turns the assert into an AssertionError; without
     * them, the retry goes ahead.
     */
    boolean handlePushErrorForLibrary(AdobeLibraryComposite library, AdobeCSDKException error, Boolean[] queueAsConflictedPtr) throws AdobeCSDKException {
        boolean reattemptPush = false;
        if (!canSync()) {
            reattemptPush = true;
        } else if (error instanceof AdobeAssetException) {
            AdobeAssetException assetError = (AdobeAssetException) error;
            switch (assetError.getErrorCode()) {
                // Conflicting changes and unexpected responses are both handled by moving the
                // library to the conflicted list, where a pull and merge happen before the next
                // push.
                case AdobeAssetErrorConflictingChanges:
                    queueAsConflictedPtr[0] = true;
                    break;
                case AdobeAssetErrorFileReadFailure:
                    // rethrow
                    throw error;
                case AdobeAssetErrorUnexpectedResponse:
                    queueAsConflictedPtr[0] = true;
                    break;
                case AdobeAssetErrorExceededQuota:
                    throw error;
                default:
                    reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
                    if (!reattemptPush) {
                        throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncUnexpectedError,
                                error, null, library.getLibraryId());
                    } else {
                        assert false : "Push Library Error - Unknown error:" + error + " " + error.getDescription();
                    }
            }
        } else if (error instanceof AdobeNetworkException) {
            AdobeNetworkException networkError = (AdobeNetworkException) error;
            switch (networkError.getErrorCode()) {
                case AdobeNetworkErrorCancelled:
                    reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
                    if (!reattemptPush) {
                        throw error;
                    }
                    break;
                case AdobeNetworkErrorServiceDisconnected:
                    reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
                    if (!reattemptPush) {
                        throw error;
                    }
                    // After a disconnect, the storage service for the "libraries" schema is
                    // reconnected before the retry.
                    AdobeNetworkHttpService service = _storageSession.getServiceForSchemaId("libraries");
                    if (service != null) {
                        service.reconnect();
                    }
                    break;
                case AdobeNetworkErrorOffline:
                case AdobeNetworkErrorNetworkFailure:
                    reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
                    if (!reattemptPush) {
                        throw error;
                    }
                    break;
                case AdobeNetworkErrorAuthenticationFailed:
                    // One authentication failure suspends all sync, so no further request is
                    // attempted until the suspension is cleared.
                    _syncSuspendedDueToAuthenticationError = true;
                    // once a push encounters an authentication error, we don't really recover  from it, so throw it
                    throw AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotAvailableDueToUserSession,
                            error, null, library.getLibraryId());
                default:
                    reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
                    if (!reattemptPush) {
                        throw AdobeLibraryUtils.createLibraryError(
                                AdobeLibraryErrorCode.AdobeLibraryErrorSyncUnexpectedError, error, null, library.getLibraryId());
                    } else {
                        assert false : "Push Library Error - Unknown error: " + error + " " + error.getDescription();
                    }
                    break;
            }
        } else if (error instanceof AdobeDCXException) {
            AdobeDCXException dcxError = (AdobeDCXException) error;
            switch (dcxError.getErrorCode()) {
                case AdobeDCXErrorCompositeAlreadyExists:
                    // nothing to do - a failed push is followed by a pull of the composite
                    break;
                // The server no longer has this composite. A composite with no committed current
                // branch goes back to the delete queue; otherwise it becomes local-only and
                // delegates decide, through libraryPreDelete, whether to keep it.
                case AdobeDCXErrorUnknownComposite:
                case AdobeDCXErrorDeletedComposite:
                    if ((library.getDcxComposite() == null) || (library.getDcxComposite().getCurrent() == null)) {
                        // state hasn't been committed to disk, so put back in pending delete for next time
                        queueLibraryForDelete(library.getLibraryId());
                    } else {
                        try {
                            // put this library back in local-only state.  The delete must come from the user
                            // deleting it again.  Break the binding so it doesn't attempt to update the server anymore.
                            library.getDcxComposite().resetBinding();
                        } catch (AdobeDCXException e) {
                            // shouldn't due to no args
                        }
                        handleDeleteLibraryWithId(library.getLibraryId());
                    }
                    break;
                default:
                    reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
                    if (!reattemptPush) {
                        throw AdobeLibraryUtils.createLibraryError(
                                AdobeLibraryErrorCode.AdobeLibraryErrorSyncUnexpectedError, error, null, library.getLibraryId());
                    } else {
                        assert false : "Push Library Error: " + error + " " + error.getDescription();
                    }
                    break;
            }
        } else {
            reattemptPush = incrementRetryStatusWithComposite(library.getDcxComposite(), null);
            if (!reattemptPush) {
                throw error;
            } else {
                assert false : "Push Library Error - Unknown error: " + error +  " " + error.getDescription();
            }
        }
        return reattemptPush;
    }

    /**
     * A shared library is queued for local delete at once. All delegates then receive
     * libraryPreDelete, and each answer either queues the delete or resets the binding.
     */
    void handleDeleteLibraryWithId(String libraryId) {

        AdobeLibraryComposite library = getLibraryWithId(libraryId);
        if (library != null) {
            if (library.getCollaboration() == AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER) {
                queueLibraryForDelete(libraryId);
            }
        }
        sendDelegateMessage("libraryPreDelete", libraryId);
    }

    /**
     * On failure the error is classified: a conflict moves the id to _conflictedLibs (unless it is
     * pending delete or being pulled, and it is removed from the pull queue), and a retry appends
     * it to the push queue. On success the pushed branch is accepted, and the library is put back
     * at the front of the queue if it changed again or was deleted meanwhile. Either way the
     * active push entry is removed before checkSyncComplete, so the sync can be seen as finished.
     */
    void pushCompletedForLibrary(AdobeLibraryComposite library, boolean success, AdobeCSDKException error) {

        boolean pendingFlag = false;
        if (!success) {
            Boolean[] queueAsConflicted = {false};
            boolean reattemptPush = false;
            try {
                reattemptPush = handlePushErrorForLibrary(library, error, queueAsConflicted);
            } catch (AdobeCSDKException e) {
                sendDelegateMessage("onSyncError", library, e);
            }
            _listLock.lock();
            try {
                if (queueAsConflicted[0]) {
                    if (!_conflictedLibs.contains(library.getLibraryId())) {
                        if (_libsPendingDelete.contains(library.getLibraryId()) == false) {

                            synchronized (this) {
                                if (_activePullRequests.get(library.getLibraryId()) == null) {
                                    _libsToPull.remove(library.getLibraryId());
                                    _conflictedLibs.add(library.getLibraryId());
                                }
                            }
                        }
                    }
                } else if (reattemptPush) {
                    if (!_libsToPush.contains(library.getLibraryId())) {
                        _libsToPush.add(library.getLibraryId());
                    }
                }
            } finally {
                _listLock.unlock();
            }
        } else {
            boolean requeueForPush = false;
            // A pushed branch exists only when the push produced one; acceptPush then makes it the
            // current branch, under the library lock so local edits cannot interleave.
            if (library.getDcxComposite().getPushed() != null) {
                library.lock();
                try {
                    try {
                        library.getDcxComposite().acceptPush();
                    } catch (AdobeDCXException e) {
                        //we never expect this to occur.  Push always has a branch.
                        assert false : "Accept Push Error: " + e + e.getDescription();
                    }
                    // If the library was changed again or deleted meanwhile, it needs another push.
                    if ((library.getDcxComposite().getCurrent().getCompositeState().compareTo("modified") == 0)
                            ||
                            (library.getDcxComposite().getCurrent().getCompositeState().compareTo("pendingDelete") == 0))
                    {
                        requeueForPush = true;
                    }
                    if ((_monitor != null) && (canSync())) {
                        // The second argument is true only when the composite is now in
                        // committedDelete; otherwise pendingFlag keeps it false.
                        _monitor.updateLocalAsset(_monitor.resourceForComposite(library.getDcxComposite()),
                                (library.getDcxComposite().getCurrent().getCompositeState().compareTo(
                                        "committedDelete") == 0) ? true : pendingFlag);
                    }
                } finally {
                    library.unlock();
                }
            }
            // A committed delete needs no further push or pull. The library waits in the delete
            // queue for the local removal.
            if (library.getDcxComposite().getCurrent().getCompositeState().compareTo("committedDelete") == 0) {
                //don't need to redo any pull or push, we just need to wait for the monitor to send us the delete
                queueLibraryForDelete(library.getLibraryId());
                requeueForPush = false;
            }

            _listLock.lock();
            try {
                _inProgressPushLibs.remove(library.getLibraryId());
                if (requeueForPush) {
                    int prevIndex = _libsToPush.indexOf(library.getLibraryId());
                    if (prevIndex != -1) {
                        _libsToPush.remove(prevIndex);
                    }
                    // Placed at index 0 so that the library's new changes go out before other
                    // queued libraries.
                    _libsToPush.add(0, library.getLibraryId());
                } else {
                    _libsPushDone.add(library.getLibraryId());
                }

                // When nothing is queued or in progress, the done list for this wave is cleared.
                if ((_libsToPush.size() == 0) && (_inProgressPushLibs.size() == 0)) {
                    _libsPushDone.clear();
                }
            } finally {
                _listLock.unlock();
            }
        }

        synchronized (this) {
            _activePushRequests.remove(library.getDcxComposite().getCompositeId());
        }

        // call directly on the sync queue already - no need to queue this again
        checkSyncComplete(true);
    }

    /**
     * Runs on the executor during a sync round and pushes libraries from the head of the queue
     * while sync is allowed. Missing, conflicted or pending-delete libraries are dropped from the
     * queue. A library also queued for pull is moved to the conflicted list, so it is pulled and
     * merged before being pushed. An unbound composite first gets an href under the sync group and
     * commits it.
     */
    void uploadChangedLibraries() {
        while ((_libsToPush.size() > 0) && (canSync())) {
            final String libraryId = _libsToPush.get(0);
            final AdobeLibraryComposite library = getLibraryWithId(libraryId);



            // skip if doesn't exist for some reason
            boolean skip = false;
            _listLock.lock();
            try {
                if ((library == null) || (_conflictedLibs.contains(libraryId)) ||
                        (_libsPendingDelete.contains(libraryId))) {
                    _libsToPush.remove(0);
                    skip = true;
                } else if (_libsToPull.contains(libraryId)) {
                    //shouldn't happen here
                    {
                        if (!_conflictedLibs.contains(libraryId)) {
                            _conflictedLibs.add(libraryId);
                        }
                        _libsToPull.remove(libraryId);
                        _libsToPush.remove(0);
                        skip = true;
                    }
                }
            } finally {
                _listLock.unlock();
            }
            if (skip)
                continue;

            _listLock.lock();
            try {
                _libsToPush.remove(0);
                _inProgressPushLibs.add(libraryId);
            } finally {
                _listLock.unlock();
            }
            final AdobeDCXComposite composite = library.getDcxComposite();
            String encodedLibraryId = composite.getCompositeId();
            try {
                // The id is URL-encoded for use as a path component; for example "a b" becomes
                // "a+b". UTF-8 is a charset every Java platform must support, so the composite-id
                // fallback stays in place only if encoding throws.
                encodedLibraryId = URLEncoder.encode(libraryId, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if (composite.getHref() == null) {
                try {
                    composite.setHref(new URI(AdobeDCXUtils.stringByAppendingLastPathComponent(_storageSession.getHrefForSyncGroup(
                            "adobe-libraries"),encodedLibraryId)));
                } catch (URISyntaxException e) {
                    //unexpected
                }

                try {
                    composite.commitChanges();
                } catch (AdobeDCXException e) {
                    //unexpected
                }

            }
            // Captured so that a success arriving after a shutdown or restart does nothing.
            final int callSessionId = _sessionId;

            AdobeNetworkHttpTaskHandle request = AdobeDCXCompositeXfer.pushComposite(composite, false, _storageSession, new IAdobeDCXPushCompletionHandler() {
                @Override
                public void onSuccess() {
                    if (callSessionId == _sessionId) {
                        pushCompletedForLibrary(library, true, null);
                    }
                }

                @Override
                public void onFailure(AdobeCSDKException error) {
                    pushCompletedForLibrary(library, false, error);
                }
            }, null);

            synchronized (this) {
                // Each composite has at most one push in flight; the assert checks this only when
                // assertions are enabled.
                assert(!_activePushRequests.containsKey(composite.getCompositeId())) : "Already uploading library " +
                        composite.getCompositeId();
                _activePushRequests.put(composite.getCompositeId(), request);
            }
        }
    }

    /**
     * Returns the added-element list for the composite, creating and storing an empty one when
     * missing, so merger callbacks can append to it. Callers hold _listLock, and the next two
     * methods follow the same pattern.
     */
    ArrayList<String> elementsAddedForComposite(AdobeDCXComposite composite)
    {
        ArrayList<String> elements = _elementsAdded.get(composite.getCompositeId());
        if (elements == null) {
            elements = new ArrayList<>();
            _elementsAdded.put(composite.getCompositeId(), elements);
        }
        return elements;
    }

    ArrayList<String> elementsModifiedForComposite(AdobeDCXComposite composite)
    {
        ArrayList<String> elements = _elementsModified.get(composite.getCompositeId());
        if (elements == null) {
            elements = new ArrayList<>();
            _elementsModified.put(composite.getCompositeId(), elements);
        }
        return elements;
    }

    ArrayList<String> elementsDeletedForComposite(AdobeDCXComposite composite)
    {
        ArrayList<String> elements = _elementsDeleted.get(composite.getCompositeId());
        if (elements == null) {
            elements = new ArrayList<>();
            _elementsDeleted.put(composite.getCompositeId(), elements);
        }
        return elements;
    }

    //----------------------------------------------------------------------------------------------
    //region Rendition and representation pulls / caching
    //----------------------------------------------------------------------------------------------

    // Each element keeps track of which renditions it needs to generate (if renditions are needed).
    // When each rendition for an element completes, we take it out of the list.
    // When the list goes empty, we know that we're done.

    void getRenditionSizeCompletedForElement(String elementId, Integer value, AdobeCSDKException error,
                                             AdobeLibraryComposite library, boolean elementIsNew)
    {
        _listLock.lock();
        try {
            boolean sendNotification = false;
            ArrayList<Integer> renditionsForElement = _renditionsToGenerate.get(elementId);
            assert renditionsForElement != null : "Renditions to generate for element empty!";
            // remove(Integer) removes the matching value, not the item at that index; for example
            // remove(256) on [0, 256] leaves [0].
            renditionsForElement.remove(value);
            if (renditionsForElement.size() == 0) {
                sendNotification = true;
                _renditionsToGenerate.remove(elementId);
            }

            if (error != null) {
                sendDelegateMessage("onSyncError", library, error);
            }

            if (sendNotification) {
                if (elementIsNew) {
                    sendDelegateMessage("elementWasAdded", library, elementId);
                } else {
                    sendDelegateMessage("elementWasUpdated", library, elementId);
                }
            }

            synchronized (this) {
                // Matches the key stored in downloadRenditionsForElement, for example "el1:256";
                // Long.toString prints the same digits as the int value.
                _activePullRequests.remove(elementId + ":" + Long.toString(value));
            }
        } finally {
            _listLock.unlock();
        }
        // call directly on the sync queue already - no need to queue this again
        checkSyncComplete(true);
    }

    /**
     * Returns true when at least one rendition request was accepted; the element notification then
     * waits for getRenditionSizeCompletedForElement. A false result means the caller must notify
     * delegates itself. Sizes come from the element's type or, failing that, from "*". Libraries
     * outside the asset download filter, and managers with no rendition sizes, get false.
     */
    boolean downloadRenditionsForElement(final String elementId, final AdobeLibraryComposite library, final boolean elementIsNew)
    {
        boolean shouldPullComponents;
        // check if the library should be downloaded, at all
        if ((_assetDownloadLibraryFilter != null) &&
                (!_assetDownloadLibraryFilter.contains(library.getLibraryId())))
        {
            shouldPullComponents = false;
        } else {
            shouldPullComponents = true;
        }
        if (shouldPullComponents && (_renditionSizes != null)) {

            AdobeLibraryElement element = library.getElementWithId(elementId);
            if (element == null) {
                //Unexpected.
                return false;
            }
            ArrayList<Integer> sizes;
            _listLock.lock();
            try {
                sizes = _renditionSizes.get(element.getType());
                if (sizes == null) {
                    sizes = _renditionSizes.get("*");
                }

            } finally {
                _listLock.unlock();
            }
            if ((sizes != null) && (sizes.size() > 0)) {
                // The tracking list is registered before any request is issued, so a completion
                // that arrives quickly still finds it.
                final ArrayList<Integer> renditionsForElement = new ArrayList<>(sizes.size());
                _listLock.lock();
                try {
                    _renditionsToGenerate.put(elementId, renditionsForElement);
                } finally {
                    _listLock.unlock();
                }
                boolean requested = false;

                for (final Integer value : sizes) {
                    if (value == null) {
                        continue;
                    }
                    _listLock.lock();
                    try {
                        renditionsForElement.add(value);
                    } finally {
                        _listLock.unlock();
                    }

                    ArrayList<AdobeNetworkHttpTaskHandle> request = new ArrayList<>();
                    final int callSessionId = _sessionId;
                    if (library.internalGetRenditionPath(elementId, value, (value == 0), new IAdobeGenericCompletionCallback<String>() {
                        @Override
                        public void onCompletion(String path) {
                            if (callSessionId == _sessionId) {
                                getRenditionSizeCompletedForElement(elementId, value, null, library, elementIsNew);
                            }
                        }
                    }, new IAdobeGenericErrorCallback<AdobeLibraryException>() {
                        @Override
                        public void onError(AdobeLibraryException error) {
                            if (callSessionId == _sessionId) {
                                // Errors with the no-rendition-candidate code are not passed on,
                                // so that size is not removed from the tracking list.
                                if ((error == null) || (error.getErrorCode() != AdobeLibraryErrorCode.AdobeLibraryErrorNoRenditionCandidate)) {
                                    getRenditionSizeCompletedForElement(elementId, value, error, library, elementIsNew);
                                }
                            }
                        }
                    }, null, request)) {
                        // Not every accepted request returns a handle; only returned handles are
                        // tracked for cancellation.
                        if (request.size() > 0) {
                            synchronized (this) {
                                _activePullRequests.put(elementId + ":" + value, request.get(0));
                            }
                        }
                        requested = true;
                    }
                }
                return requested;
            }
        }
        return false;
    }

    /**
     * For a known library, the library is refreshed from the composite and only those added or
     * modified elements with no components still to pull are reported; the rest wait for
     * pullComponentsCompletedForElement. Deleted elements are copied and cleared. Delegates hear
     * libraryWasUpdated first, then updated and removed elements. For an unknown library, a new
     * library is built, any collaboration type the monitor reported earlier is applied, and the
     * library is announced. In both cases added elements then get renditions or elementWasAdded.
     */
    void updateLibraryAndSendNotificationForComposite(AdobeDCXComposite composite) {

        ArrayList<String> elementsAddedForComposite = null, elementsModifiedForComposite = null, elementsDeletedForComposite = null;
        AdobeLibraryComposite library = getLibraryWithId(composite.getCompositeId());
        if (library != null) {
            library.refreshWithComposite(composite);

            _listLock.lock();
            try {
                elementsDeletedForComposite = null;
                HashMap<String, ArrayList<AdobeDCXComponent>> compsToPullForComposite = _componentsToPull.get(composite.getCompositeId());
                ArrayList<String> elementsAdded = _elementsAdded.get(composite.getCompositeId());
                ArrayList<String> elementsModified = _elementsModified.get(composite.getCompositeId());
                ArrayList<String> elementsDeleted = _elementsDeleted.get(composite.getCompositeId());

                if (elementsAdded != null) {
                    elementsAddedForComposite = new ArrayList<>();
                    for (String elementAddedId : elementsAdded) {
                        ArrayList<AdobeDCXComponent> compsToPullForElement = compsToPullForComposite.get(elementAddedId);
                        if ((compsToPullForElement == null) || (compsToPullForElement.size() == 0)) {
                            elementsAddedForComposite.add(elementAddedId);
                        }
                    }
                    elementsAdded.removeAll(elementsAddedForComposite);
                }
                if (elementsModified != null) {
                    elementsModifiedForComposite = new ArrayList<>();
                    for (String elementModifiedId : elementsModified) {
                        ArrayList<AdobeDCXComponent> compsToPullForElement = compsToPullForComposite.get(elementModifiedId);
                        if ((compsToPullForElement == null) || (compsToPullForElement.size() == 0)) {
                            // The modified element's cached renditions are dropped so they are
                            // generated again from the new content.
                            library.removeRenditionCacheForElement(elementModifiedId);
                            elementsModifiedForComposite.add(elementModifiedId);
                        }
                    }
                    elementsModified.removeAll(elementsModifiedForComposite);
                }
                if (elementsDeleted != null) {
                    // Copied because the shared list is cleared right after, while the copy is
                    // used for notifications outside the lock.
                    elementsDeletedForComposite = new ArrayList<>(elementsDeleted);
                }
                if (elementsDeleted != null) {
                    elementsDeleted.clear();
                }

            } finally {
                _listLock.unlock();
            }

            sendDelegateMessage("libraryWasUpdated", library);

            if ((elementsModifiedForComposite != null) && (elementsModifiedForComposite.size() > 0)) {
                for (String elementId : elementsModifiedForComposite) {
                    if (!downloadRenditionsForElement(elementId, library, false)) {
                        if (isElementWithIdInElementTypesFilter(elementId, library)) {
                            sendDelegateMessage("elementWasUpdated", library, elementId,
                                    library.getElementWithId(elementId).getType());
                        }
                    }
                }
            }

            if ((elementsDeletedForComposite != null) && (elementsDeletedForComposite.size() > 0)) {
                for (String elementId : elementsDeletedForComposite) {
                    // The element is looked up after the refresh, so a deleted id may no longer
                    // resolve; its type is then null.
                    AdobeLibraryElement deletedElement = library.getElementWithId(elementId);
                    sendDelegateMessage("elementWasRemoved", library, elementId,
                            (deletedElement != null) ? deletedElement.getType() : null);
                }
            }
        } else {
            // this is a library we don't have yet
            elementsDeletedForComposite = null;
            try {
                library = new AdobeLibraryCompositeInternal(composite, this);
            } catch (AdobeLibraryException e) {
                //silent
            }
            if ((library != null) && (library.getVersion() == 1)) {
                _listLock.lock();
                try {
                    // The monitor may have reported the collaboration type before the library
                    // existed locally; it is stored on the composite and committed here.
                    AdobeCollaborationType collaborationState = _collaborationStateForNewLibs.get(library.getLibraryId());
                    if (collaborationState != null) {
                        library.getDcxComposite().setCollaborationType(collaborationState);
                        _collaborationStateForNewLibs.remove(library.getLibraryId());
                        try {
                            composite.commitChanges();
                        } catch (AdobeDCXException e) {
                            //unexpected
                        }
                    }
                    _libraries.add(library);
                } finally {
                    _listLock.unlock();
                }

                sendDelegateMessage("libraryWasAdded", library);
                elementsAddedForComposite = new ArrayList<>();
                ArrayList<AdobeLibraryElement> elements = library.getAllElements();
                HashMap<String, ArrayList<AdobeDCXComponent>> compsToPullForComposite = _componentsToPull.get(composite.getCompositeId());
                for (AdobeLibraryElement element : elements) {
                    // Only under the full-download policy are elements with components still
                    // pending held back; they are announced once their components arrive.
                    if (_autoDownloadPolicy == AdobeLibraryDownloadPolicyType.AdobeLibraryDownloadPolicyTypeManifestRenditionsAndAssets) {
                        ArrayList<AdobeDCXComponent> components = library.getDcxComposite().getCurrent().getComponentsOf(element.getNode());
                        if ((components != null) && (components.size() > 0)) {
                            ArrayList<AdobeDCXComponent> compsToPullForElement = compsToPullForComposite.get(element.getElementId());
                            if ((compsToPullForElement != null) && (compsToPullForElement.size() > 0)) {
                                continue;
                            }
                        }
                    }
                    elementsAddedForComposite.add(element.getElementId());
                }
            }
        }

        if ((elementsAddedForComposite != null) && (elementsAddedForComposite.size() > 0)) {
            for (String elementId : elementsAddedForComposite) {
                if (!downloadRenditionsForElement(elementId , library, true)) {

                    if (isElementWithIdInElementTypesFilter(elementId, library)) {
                        sendDelegateMessage("elementWasAdded", library, elementId,
                                library.getElementWithId(elementId).getType());
                    }
                }
            }
        }
    }

    /**
     * True when the element id is in the composite's added list. The list must already exist, as
     * it does after a merge or change scan for that composite.
     */
    boolean isNewElementAdded(String elementId, AdobeDCXComposite composite) {
        long index;
        _listLock.lock();
        try {
            ArrayList<String> elementsAdded = _elementsAdded.get(composite.getCompositeId());
            index = elementsAdded.indexOf(elementId);
        }finally {
            _listLock.unlock();
        }
        return (index != -1);

    }

    /**
     * Same check against the composite's modified list.
     */
    boolean isElementModified(String elementId, AdobeDCXComposite composite) {
        long index;
        _listLock.lock();
        try {
            ArrayList<String> elementsModified = _elementsModified.get(composite.getCompositeId());
            index = elementsModified.indexOf(elementId);
        }finally {
            _listLock.unlock();
        }
        return (index != -1);
    }

    /**
     * Classifies a component download failure. It returns true to retry and appends an error to
     * sendSyncError when delegates should be told. Offline is grouped with authentication failure
     * here: both suspend sync and report a session error without retrying. Disconnects reconnect
     * the service before the retry.
     */
    private boolean handlePullErrorForComponents(AdobeCSDKException error, String elementId,
                                                 AdobeDCXComposite composite, ArrayList<AdobeCSDKException> sendSyncError) {
        boolean reattemptPull = false;
        if (!canSync()) {
            reattemptPull = true;
        } else {
            reattemptPull = false;
            if (error instanceof AdobeNetworkException)
            {
                AdobeNetworkException networkError = (AdobeNetworkException)error;
                switch (networkError.getErrorCode()) {
                    case AdobeNetworkErrorCancelled:
                    case AdobeNetworkErrorNetworkFailure:
                        reattemptPull = incrementRetryStatusWithComposite(composite, elementId);
                        if (!reattemptPull) {
                            sendSyncError.add(networkError);
                        }
                        break;
                    case AdobeNetworkErrorServiceDisconnected:
                        reattemptPull = incrementRetryStatusWithComposite(composite, elementId);
                        if (!reattemptPull) {
                            sendSyncError.add(networkError);
                        } else {
                            if (_storageSession != null) {
                                AdobeNetworkHttpService service = getStorageSession().
                                        getServiceForSchemaId("libraries");
                                if (service != null) {
                                    service.reconnect();
                                }
                            }
                        }
                        break;
                    case AdobeNetworkErrorOffline:
                    case AdobeNetworkErrorAuthenticationFailed: {
                        _syncSuspendedDueToAuthenticationError = true;
                        AdobeLibraryUtils utils = new AdobeLibraryUtils();
                        sendSyncError.add(utils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotAvailableDueToUserSession,
                                error, null, composite.getCompositeId()));
                        break;
                    }
                    default:
                        reattemptPull = incrementRetryStatusWithComposite(composite, elementId);
                        if (!reattemptPull) {
                            AdobeLibraryUtils utils = new AdobeLibraryUtils();
                            sendSyncError.add(utils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncUnexpectedError,
                                    error, null, composite.getCompositeId()));
                        }
                        break;
                }
            } else if (error instanceof AdobeDCXException) {
                AdobeDCXException dcxError = (AdobeDCXException) error;
                switch (dcxError.getErrorCode()) {
                    // A missing component asset marks the library composite as invalid and is
                    // reported without a retry.
                    case AdobeDCXErrorMissingComponentAsset: {
                        AdobeLibraryUtils utils = new AdobeLibraryUtils();
                        sendSyncError.add(utils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorInvalidLibraryComposite,
                                error, null, composite.getCompositeId()));
                    }
                    break;
                    case AdobeDCXErrorComponentWriteFailure:
                    case AdobeDCXErrorComponentCopyFailure: {
                        AdobeLibraryUtils utils = new AdobeLibraryUtils();
                        sendSyncError.add(utils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncWriteFailure,
                                error, null, composite.getCompositeId()));
                        break;
                    }
                    default:
                        reattemptPull = incrementRetryStatusWithComposite(composite, elementId);
                        if (!reattemptPull) {
                            AdobeLibraryUtils utils = new AdobeLibraryUtils();
                            sendSyncError.add(utils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncUnexpectedError,
                                    error, null, composite.getCompositeId()));
                        }
                        assert false : "Pull components unexpected error:";
                        break;
                }
            } else {
                reattemptPull = incrementRetryStatusWithComposite(composite, elementId);
                if (!reattemptPull) {
                    sendSyncError.add(error);
                }
                assert false : "Pull components error - Unknown error:";
            }
        }
        return reattemptPull;
    }

    /**
     * Handles the end of one element's component download. A branch means success and is
     * committed; no branch with an error is classified. The element leaves the pending map unless
     * it is retried. On success, the element is announced as added or updated, or renditions are
     * requested first. Then the composite's empty map is removed, the active entry cleared, a
     * retry re-issues the composite's remaining downloads, and checkSyncComplete runs.
     */
    private void pullComponentsCompletedForElement(final String elementId, final AdobeDCXComposite composite,
                                                   AdobeDCXCompositeBranch branch, boolean isNewLibrary,
                                                   final AdobeCSDKException error) {
        boolean pullFailed = false;
        boolean reattemptPull = false;
        if (branch == null) {
            if (error != null) {
                pullFailed = true;
                ArrayList<AdobeCSDKException> sendSyncError = new ArrayList<>();
                reattemptPull = handlePullErrorForComponents(error, elementId, composite, sendSyncError);

                if (sendSyncError.size() > 0) {
                    AdobeLibraryComposite library = getLibraryWithId(composite.getCompositeId());
                    sendDelegateMessage("onSyncError", library, sendSyncError.get(0));
                }
            }
        } else {
            try {
                composite.commitChanges();
            } catch (AdobeDCXException e) {
                //should not see exception
            }
        }

        ArrayList <String> elementsAdded;
        ArrayList <String> elementsModified;
        HashMap<String, ArrayList<AdobeDCXComponent>> compsToPullForComposite;
        _listLock.lock();
        try {
            elementsAdded = _elementsAdded.get(composite.getCompositeId());
            elementsModified = _elementsModified.get(composite.getCompositeId());
            compsToPullForComposite = _componentsToPull.get(composite.getCompositeId());
            if (!reattemptPull) {
                compsToPullForComposite.remove(elementId);
            }
        } finally {
            _listLock.unlock();
        }

        final AdobeLibraryComposite library = getLibraryWithId(composite.getCompositeId());
        if (!pullFailed && (library != null)) {
            // An element counts as new when the whole library is new or the merge reported it as
            // added; after notifying, it is removed from the added list so it is not announced
            // twice.
            if ((isNewLibrary) || (isNewElementAdded(elementId, composite))) {
                if (!downloadRenditionsForElement(elementId, library, true)) {
                    sendDelegateMessage("elementWasAdded", library, elementId,
                            library.getElementWithId(elementId).getType());
                }
                _listLock.lock();
                try {
                    if (elementsAdded != null) {
                        elementsAdded.remove(elementId);
                    }
                } finally {
                    _listLock.unlock();
                }
            } else if (isElementModified(elementId, composite)) {
                library.removeRenditionCacheForElement(elementId);
                if (!downloadRenditionsForElement(elementId, library, false)) {
                    sendDelegateMessage("elementWasUpdated", library, elementId,
                            library.getElementWithId(elementId).getType());
                }
                _listLock.lock();
                try {
                    if (elementsModified != null) {
                        elementsModified.remove(elementId);
                    }
                } finally {
                    _listLock.unlock();
                }
            } else {
                if (!downloadRenditionsForElement(elementId, library, false)) {
                    sendDelegateMessage("elementWasUpdated", library, elementId,
                            library.getElementWithId(elementId).getType());
                }
            }
        }
        _listLock.lock();
        try {
            // Once every element of the composite is done, the composite's entry is removed so
            // later checks see no pending components.
            if (compsToPullForComposite.size() == 0) {
                _componentsToPull.remove(composite.getCompositeId());
            }
        } finally {
            _listLock.unlock();
        }

        synchronized (this) {
            // Component pulls are tracked under the element id, matching the key used in
            // downloadUpdatedComponents.
            _activePullRequests.remove(elementId);
        }
        if (reattemptPull) {
            downloadUpdatedComponents(composite, false);
        }
        // call directly on the sync queue already - no need to queue this again
        checkSyncComplete(true);
    }

    /**
     * Downloads one representation's component into the current branch on demand. If sync cannot
     * run, the first reason is delivered to onError on the executor and null is returned. On
     * success, the branch is committed and the component's local path is passed to onCompletion on
     * the executor. On failure, the original exception is reported when classification says to
     * report it, and a retry calls this method again with a new request whose handle is not
     * returned to the first caller.
     */
    AdobeNetworkHttpTaskHandle downloadRepresentation(final AdobeLibraryRepresentation representation,
                                                final String elementId, final AdobeDCXComposite composite,
                                                final IAdobeGenericRequestCallback<String, AdobeCSDKException> callCompletionHandler)
    {
        AdobeNetworkHttpTaskHandle request;
        final ArrayList<AdobeLibraryException> syncError = new ArrayList<>();
        if (!canSyncWithError(syncError)) {
            _requestExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callCompletionHandler.onError(syncError.get(0));

                }
            });
            request = null;

        }
        else
        {
            final AdobeDCXComponent component = representation.getComponent();
            final int callSessionId = _sessionId;
            final AdobeLibraryManager manager = this;
            final ArrayList<AdobeDCXComponent> componentArrayList = new ArrayList<>();
            componentArrayList.add(component);
            request = AdobeDCXCompositeXfer.downloadComponents(componentArrayList, composite.getCurrent(),
                    _storageSession, new IAdobeDCXPullCompletionHandler() {
                        @Override
                        public void onSuccess(AdobeDCXCompositeBranch compositeBranch) {
                            synchronized (manager) {
                                // The active entry is removed before the session check, so it is
                                // cleared even for callbacks from an earlier session.
                                _activeDownloadRequests.remove(component.getComponentId());
                            }
                            if (callSessionId == _sessionId) {
                                boolean result = false;
                                try {
                                    result = composite.commitChanges();
                                } catch (AdobeDCXException e) {
                                    //don't see if from commitChanges otherwise.
                                }
                                String path = null;
                                try {
                                    path = composite.getCurrent().getPathForComponent(component);
                                } catch (AdobeDCXException e) {
                                    //do nothing, shouldn't happen
                                }
                                final String finalPath = path;

                                _requestExecutor.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        callCompletionHandler.onCompletion(finalPath);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(AdobeDCXCompositeBranch compositeBranch, final AdobeCSDKException exception) {
                            synchronized (manager) {
                                _activeDownloadRequests.remove(component.getComponentId());
                            }
                            if (callSessionId == _sessionId) {
                                if (exception != null) {
                                    ArrayList<AdobeCSDKException> sendSyncError = new ArrayList<>();
                                    boolean reattemptPull = handlePullErrorForComponents(exception, elementId, composite, sendSyncError);
                                    if (sendSyncError.size() > 0) {
                                        _requestExecutor.execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                callCompletionHandler.onError(exception);
                                            }
                                        });
                                    }
                                    if (reattemptPull) {
                                        downloadRepresentation(representation, elementId, composite, callCompletionHandler);
                                    }
                                }
                            }
                        }
                    }, null);

            synchronized (this) {
                _activeDownloadRequests.put(component.getComponentId(), request);
            }
        }

        return request;
    }

    //----------------------------------------------------------------------------------------------
    //region Library merging / pulling
    //----------------------------------------------------------------------------------------------

    private AdobeDCXCompositeMutableBranch mergePulledBranchWithCurrent(AdobeDCXComposite composite,
                                                                       AdobeDCXCompositeBranch branch)
    throws AdobeLibraryException
    {
        AdobeDCXCompositeMutableBranch mergedBranch = null;
        _listLock.lock();
        try {
            final ArrayList<String> elementsAddedForComposite = elementsAddedForComposite(composite);
            final ArrayList<String> elementsModifiedForComposite = elementsModifiedForComposite(composite);
            final ArrayList<String> elementsDeletedForComposite = elementsDeletedForComposite(composite);
            try {
                mergedBranch = AdobeLibraryMerger.mergePulledBranchWithCurrent(composite, branch, new IAdobeLibraryMergerCallback() {

                            @Override
                            public boolean onElementAdded(String elementId) {
                                elementsAddedForComposite.add(elementId);
                                return true;
                            }

                            @Override
                            public boolean onElementModified(String elementId) {
                                elementsModifiedForComposite.add(elementId);
                                return true;
                            }

                            @Override
                            public boolean onElementDeleted(String elementId) {
                                elementsDeletedForComposite.add(elementId);
                                return true;
                            }
                        }, _elementTypesFilter,
                        this);

            } catch (AdobeLibraryException e) {
                throw e;
            }
        } finally {
            _listLock.unlock();
        }

        return mergedBranch;
    }

    /**
     * Used when there are no local edits to merge: the pulled branch is compared with the
     * composite and each change is recorded in the composite's change lists, limited to the
     * element filter.
     */
    private void determineChangesInPulledBranch(AdobeDCXComposite composite, AdobeDCXCompositeBranch branch)
    {
        _listLock.lock();
        try {
            final ArrayList<String> elementsAddedForComposite = elementsAddedForComposite(composite);
            final ArrayList<String> elementsModifiedForComposite = elementsModifiedForComposite(composite);
            final ArrayList<String> elementsDeletedForComposite = elementsDeletedForComposite(composite);

            AdobeLibraryMerger.determineChangesInBranch(composite, branch, null,
                    new IAdobeLibraryMergerCallback() {

                        @Override
                        public boolean onElementAdded(String elementId) {
                            elementsAddedForComposite.add(elementId);
                            return true;
                        }

                        @Override
                        public boolean onElementModified(String elementId) {
                            elementsModifiedForComposite.add(elementId);
                            return true;
                        }

                        @Override
                        public boolean onElementDeleted(String elementId) {
                            elementsDeletedForComposite.add(elementId);
                            return true;
                        }
                    } , _elementTypesFilter);
        } finally {
            _listLock.unlock();
        }
    }

    // Compare the pulled component to the current one.  If they have the same etag, they're same.
    // A component with no local copy, or missing from the pulled branch, also counts as changed.
    boolean componentChanged(AdobeDCXComponent component, AdobeDCXCompositeBranch currentBranch,
                             AdobeDCXCompositeBranch pulledBranch) {

        AdobeDCXComponent pulledBranchComponent;
        if (pulledBranch != null) {
            pulledBranchComponent = pulledBranch.getComponentWithId(component.getComponentId());
        }
        else {
            pulledBranchComponent = null;
        }
        String path =null;
        if(currentBranch != null) {
            try {
                path = currentBranch.getPathForComponent(component);
            } catch (AdobeDCXException e) {
                // do nothing
            }
        } else {
            path = null;
        }
        return ((currentBranch == null) || (path == null) || (pulledBranchComponent == null) ||
                !(pulledBranchComponent.getEtag().equals(component.getEtag())));
    }

    /**
     * Copies the list so later changes by the caller have no effect. Pending component pulls of
     * libraries outside the new filter are dropped. A null filter lifts the restriction without
     * dropping anything.
     */
    public void setAssetDownloadLibraryFilter(ArrayList<String> assetDownloadLibraryFilter)
    {
        _listLock.lock();
        try {
            if (assetDownloadLibraryFilter != null) {

                _assetDownloadLibraryFilter = new ArrayList<>(assetDownloadLibraryFilter);
            }
            else {
                _assetDownloadLibraryFilter = null;
            }
        }finally {
            _listLock.unlock();
        }
        _listLock.lock();
        try {
            // remove all components to pull for libraries not covered by the filter
            if (_libraries != null) {
                for (AdobeLibraryComposite library : _libraries) {
                    if ((_assetDownloadLibraryFilter != null) &&
                            (!_assetDownloadLibraryFilter.contains(library.getLibraryId()))){
                        _componentsToPull.remove(library.getLibraryId());
                    }
                }
            }
        }finally {
            _listLock.unlock();
        }
    }

    //----------------------------------------------------------------------------------------------
    //region Sync collection management
    //----------------------------------------------------------------------------------------------

    private void queueLibraryForPull(String libraryId) {
        synchronized (this) {
            _listLock.lock();
            try {

                // don't add the library to the queue if it is actively being pulled
                if (_activePullRequests.get(libraryId) != null)
                    return;

                // don't add the library to the queue if it is already queued
                if (_libsToPull.contains(libraryId))
                    return;

                // don't add the library to queue if it is in a conflicted state
                if (_conflictedLibs.contains(libraryId))
                    return;

                // don't pull if we have a pending leave for this library
                if (_libsToLeave.contains(libraryId))
                    return;

                _libsToPull.add(libraryId);
            } finally {
                _listLock.unlock();
            }
        }
    }

    /**
     * A pending leave takes precedence, so the id is left alone. Otherwise every other queue entry
     * is dropped and the id is added to the delete queue without a duplicate check; a repeated id
     * finds the library gone on its later pass in deletePendingLibraries and is skipped.
     */
    private void queueLibraryForDelete(String libraryId)
    {
        _listLock.lock();
        try {
            // we may have a leave in progress, so simply return without action
            if (_libsToLeave.contains(libraryId))
                return;

            _libsToPull.remove(libraryId);
            _libsToPush.remove(libraryId);
            _conflictedLibs.remove(libraryId);
            _componentsToPull.remove(libraryId);
            _libsPendingDelete.remove(libraryId);
            _libsToDelete.add(libraryId);
        } finally {
            _listLock.unlock();
        }
    }

    /**
     * Clears every other queue entry for the id so that no pull, push or delete competes with the
     * leave.
     */
    private void queueLibraryForLeave(String libraryId)
    {
        _listLock.lock();
        try {
            _libsToPull.remove(libraryId);
            _libsToPush.remove(libraryId);
            _conflictedLibs.remove(libraryId);
            _componentsToPull.remove(libraryId);
            _libsPendingDelete.remove(libraryId);
            _libsToDelete.remove(libraryId);
            _libsToLeave.add(libraryId);
        } finally {
            _listLock.unlock();
        }
    }

    /**
     * The id is refused when it is being pulled or pushed, already queued for pull, conflicted or
     * waiting to be left. The push already in flight re-queues the library itself, and a queued
     * pull runs first. Otherwise the id moves to the front of the queue, and a sync round may be
     * scheduled if any delegate syncs on commit.
     */
    private void queueLibraryForPush(final String libraryId) {
        synchronized (this) {
            _listLock.lock();
            try {
                // don't add the library to queue if it is actively being pulled
                if (_activePullRequests.get(libraryId) != null)
                    return;

                //don't add the library to queue if it is being actively pushed - this will already happen when the push is finished, and this makes sure we get in line
                if (_activePushRequests.get(libraryId) != null)
                    return;

                // don't add the library to queue if it we have a pull pending - it will happen first, and our push work may get overwritten
                if (_libsToPull.contains(libraryId))
                    return;

                // don't add the library to queue if it is in a conflicted state
                if (_conflictedLibs.contains(libraryId))
                    return;

                // don't push if we have a pending leave for this library
                if (_libsToLeave.contains(libraryId))
                    return;


                int prevIndex = _libsToPush.indexOf(libraryId);
                if (prevIndex != -1) {
                    _libsToPush.remove(prevIndex);
                }
                _libsToPush.add(0, libraryId);
            } finally {
                _listLock.unlock();
            }
            if (shouldSyncOnCommit() && (!_syncInProgress)) {
                doPushAndPull(false, false);
            }
        }
    }

    /**
     * Runs when each monitor update ends. Modified live libraries not pending delete, queued or
     * being deleted are appended to the push queue. Deleted libraries owned by the user are
     * appended too, so their delete reaches the server; shared ones go through the leave queue
     * instead.
     */
    private void queueChangedLibrariesForPush() {
        _listLock.lock();
        try {
            for (AdobeLibraryComposite library : _libraries) {
                AdobeDCXComposite composite = library.getDcxComposite();
                if ((composite != null) && (composite.getCurrent() != null) &&
                        ((composite.getCurrent().getCompositeState().equals("modified")))) {
                    if ((!_libsPendingDelete.contains(library.getLibraryId())) &&
                            (!_libsToPush.contains(library.getLibraryId())) &&
                            (!_libsToDelete.contains(library.getLibraryId()))) {
                        _libsToPush.add(library.getLibraryId());
                    }
                }
            }
            for (AdobeLibraryComposite library : _deletedLibraries) {
                AdobeDCXComposite composite = library.getDcxComposite();
                if ((composite != null) && (composite.getCurrent() != null)) {
                    assert composite.getCurrent().getCompositeState().equals("pendingDelete") :
                            "Library in local deleted list not in pending delete state!";

                    if (library.getCollaboration() != AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER) {

                        if (!_libsToPush.contains(library.getLibraryId())) {
                            _libsToPush.add(library.getLibraryId());
                        }
                    }
                }
            }
        } finally {
            _listLock.unlock();
        }
    }

    // If the user wants to retain a library that's being deleted, we have to reset the binding on the library,
    // mark the library as not deleted, and remove the elements whose components have no local copy.
    //
    void resetBindingOnLibrary(String libraryId) throws AdobeDCXException
    {
        _listLock.lock();
        try {
            _libsPendingDelete.remove(libraryId);
        }finally {
            _listLock.unlock();
        }

        AdobeLibraryComposite library = getLibraryWithId(libraryId);
        if (library != null) {
            library.lock();
            try {
                library.getDcxComposite().resetBinding();
            } catch (AdobeDCXException e) {
                // The lock is released before rethrowing, because the code below releases it
                // manually and would never run on this path.
                library.unlock();
                throw e;
            }
            ArrayList<String> elementsRemoved = new ArrayList<>();
            ArrayList<AdobeDCXComponent> missingComponents = AdobeLibraryMerger.
                    determineComponentsWithoutLocalCopy(library.getDcxComposite());
            if (missingComponents != null) {
                for (AdobeDCXComponent component : missingComponents) {
                    AdobeDCXManifestNode elementNode = (AdobeDCXManifestNode) library.getDcxComposite().
                            getCurrent().findParentOfComponent(component);
                    if (elementNode != null) {
                        library.getDcxComposite().getCurrent().removeChild(elementNode);
                        elementsRemoved.add(elementNode.getNodeId());
                    }
                }
            }
            library.unlock();

            for (String elementId : elementsRemoved) {
                if (isElementWithIdInElementTypesFilter(elementId, library)) {
                    sendDelegateMessage("elementWasRemoved", library, elementId,
                            library.getElementWithId(elementId).getType());
                }
            }
            queueLibraryForPush(libraryId);
        }
    }

    /**
     * Classifies a failed composite pull. It returns true to re-queue the pull and appends errors
     * meant for delegates to sendSyncError. An unknown composite with local edits goes to the
     * delegates' pre-delete decision; without local edits it is deleted locally. Write failures
     * discard the pulled branch and are reported, and a missing manifest goes to the pre-delete
     * decision.
     */
    private boolean handlePullErrorForComposite(AdobeDCXComposite composite,
                                                AdobeCSDKException error,
                                                ArrayList<AdobeCSDKException> sendSyncError) {
        boolean reattemptPull = false;

        if (!canSync()) {
            reattemptPull = true;
        } else {
            reattemptPull = false;
            if (error instanceof AdobeNetworkException)
            {
                AdobeNetworkException networkError = (AdobeNetworkException) error;
                switch (networkError.getErrorCode()) {
                    case AdobeNetworkErrorCancelled:
                        reattemptPull = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptPull) {
                            sendSyncError.add(networkError);
                        }
                        break;

                    case AdobeNetworkErrorServiceDisconnected:
                        reattemptPull = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptPull) {
                            sendSyncError.add(networkError);
                        } else {
                            AdobeNetworkHttpService service = getStorageSession().
                                    getServiceForSchemaId("libraries");
                            if (service != null) {
                                service.reconnect();
                            }
                        }
                        break;

                    case AdobeNetworkErrorOffline:
                    case AdobeNetworkErrorNetworkFailure:
                        reattemptPull = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptPull) {
                            sendSyncError.add(networkError);
                        }
                        break;

                    case AdobeNetworkErrorAuthenticationFailed:
                        _syncSuspendedDueToAuthenticationError = true;
                        sendSyncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotAvailableDueToUserSession,
                                error, null, composite.getCompositeId()));
                        break;
                    default:
                        reattemptPull = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptPull) {
                            sendSyncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncUnexpectedError,
                                    error, null, composite.getCompositeId()));
                        }
                        break;
                }
            } else if (error instanceof AdobeDCXException) {
                AdobeDCXException dcxError = (AdobeDCXException) error;
                switch (dcxError.getErrorCode()) {
                    case AdobeDCXErrorUnknownComposite:
                        if ((composite.getCurrent() != null) && (composite.getCurrent().getCompositeState().
                                equals("modified"))) {


                            handleDeleteLibraryWithId(composite.getCompositeId());
                        } else {
                            queueLibraryForDelete(composite.getCompositeId());
                        }
                        break;

                    case AdobeDCXErrorComponentWriteFailure:
                    case AdobeDCXErrorComponentCopyFailure:
                    case AdobeDCXErrorManifestWriteFailure:
                        try {
                            composite.discardPulledBranch();
                        } catch (AdobeDCXException e) {
                            //shouldn't happen
                        }
                        sendSyncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.
                                AdobeLibraryErrorSyncWriteFailure, error, null, composite.getCompositeId()));
                        break;
                    case AdobeDCXErrorMissingManifest:
                        // if there is no manifest, we can only really retry by deleting the library and trying anew
                        handleDeleteLibraryWithId(composite.getCompositeId());
                        break;
                    default:
                        reattemptPull = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptPull) {
                            sendSyncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.
                                            AdobeLibraryErrorSyncUnexpectedError, error, null,
                                    composite.getCompositeId()));
                        }
                        break;
                }
            } else {
                reattemptPull = incrementRetryStatusWithComposite(composite, null);
                if (!reattemptPull) {
                    sendSyncError.add(error);
                }
            }
        }
        return reattemptPull;
    }

    /**
     * With no content type list, every type may auto-download; otherwise the type must be
     * compatible with one of the listed types.
     */
    private boolean shouldAutoDownloadType(String type) {

        boolean allowed = true;
        if (_autoDownloadContentTypes != null) {
            allowed = false;
            for (String aType : _autoDownloadContentTypes) {
                if (AdobeLibraryUtils.isCompatibleType(type, aType)) {
                    allowed = true;
                    break;
                }
            }
        }
        return allowed;
    }

    /**
     * Records, per element, the components to download, and returns true if there is any. It runs
     * only when all delegates auto-sync downloaded assets or the policy downloads everything. It
     * checks the pulled branch when one is given, otherwise the current one, and it replaces the
     * composite's previous entry even when the new map stays empty.
     */
    private boolean determineComponentsToPullForComposite(AdobeDCXComposite composite,
                                                          AdobeDCXCompositeBranch branch) {
        boolean hasComponents = false;
        // Are any components to download?  If not, just return.
        if (shouldAutoSyncDownloadAssets() ||
          (_autoDownloadPolicy == AdobeLibraryDownloadPolicyType.AdobeLibraryDownloadPolicyTypeManifestRenditionsAndAssets)) {
            _listLock.lock();
            try {
                AdobeDCXCompositeBranch branchToCheck;
                if (branch != null) {
                    branchToCheck = branch;
                } else {
                    branchToCheck = composite.getCurrent();
                }
                AdobeDCXManifestNode elementsNode = null;
                try {
                    elementsNode = AdobeLibraryComposite.
                            getElementsNodeOfCompositeBranch(branchToCheck);
                } catch (AdobeLibraryException e) {
                    // no elements node
                }
                if (elementsNode != null) {
                    ArrayList<AdobeDCXManifestNode> children = branchToCheck.getChildren(elementsNode);
                    if (children != null) {
                        HashMap<String, ArrayList<AdobeDCXComponent>> compsToPull = new HashMap<>(children.size());
                        _componentsToPull.put(composite.getCompositeId(), compsToPull);
                        for (AdobeDCXManifestNode elementNode : children) {
                            String elementType;
                            if (elementNode.getDictionary() != null) {
                                elementType = elementNode.getType();
                            } else {
                                elementType = null;
                            }
                            if (isTypeInElementTypesFilter(elementType)) {
                                ArrayList<AdobeDCXComponent> components = branchToCheck.getComponentsOf(elementNode);
                                if (components.size() > 0) {
                                    ArrayList<AdobeDCXComponent> componentsToPullForElement = new ArrayList<>(components.size());
                                    for (AdobeDCXComponent component : components) {
                                        String path = null;
                                        try {
                                            if (composite.getCurrent() != null) {
                                                path = composite.getCurrent().getPathForComponent(component);
                                            } else {
                                                path = null;
                                            }
                                        } catch (AdobeDCXException e) {
                                            //don't see it
                                        }
                                        // A component qualifies when the full-download policy
                                        // allows its type, or when downloaded assets are
                                        // auto-synced and it already has a local file. For
                                        // example, under manifest-only with auto-sync on, a
                                        // component with a local path is checked for changes,
                                        // while one without a path is not eligible under this
                                        // clause.
                                        if (((_autoDownloadPolicy ==
                                                AdobeLibraryDownloadPolicyType.
                                                AdobeLibraryDownloadPolicyTypeManifestRenditionsAndAssets) &&
                                                (shouldAutoDownloadType(component.getType()))) ||
                                                (shouldAutoSyncDownloadAssets() && (composite.getCurrent() != null) &&
                                                        (path != null))) {
                                            // check to see if not modified locally
                                            if (!component.getState().equals("modified")) {
                                                // check for changes
                                                String pathForComp = null;
                                                try {
                                                    if (composite.getCurrent() != null) {
                                                        pathForComp = composite.getCurrent().getPathForComponent(component);
                                                    } else {
                                                        pathForComp = null;
                                                    }
                                                } catch (AdobeDCXException e) {
                                                    //don't see it
                                                }
                                                // Without a pulled branch there is nothing to
                                                // compare against, so only components with no local
                                                // file are taken.
                                                if (((branch != null) &&
                                                        componentChanged(component, composite.getCurrent(), branch))
                                                        || (pathForComp == null)) {
                                                    componentsToPullForElement.add(component);
                                                }
                                            }
                                        }
                                    }
                                    if (componentsToPullForElement.size() > 0) {
                                        hasComponents = true;
                                        compsToPull.put(elementNode.getNodeId(), componentsToPullForElement);
                                    }
                                }
                            }
                        }

                    }

                }
            } finally {
                _listLock.unlock();
            }
        }
        return hasComponents;
    }

    /**
     * True when the library is in any pull, push, conflict, delete or pending-delete list.
     */
    private boolean isPushOrPullPendingForLibrary(String libraryId) {
        _listLock.lock();
        try {
            return ((_libsToPull.contains(libraryId)) || (_libsToPush.contains(libraryId)) || (_conflictedLibs.contains(libraryId)) ||
                    (_libsToDelete.contains(libraryId)) || (_libsPendingDelete.contains(libraryId)));
        }finally{
            _listLock.unlock();
        }
    }

    /**
     * Iterates over a copy, because downloads may change the live list. With an asset filter set,
     * libraries outside it or with pending work are skipped. Every other library is checked
     * against its current branch, and any components found are downloaded. Returns whether any
     * library had components to pull.
     */
    private boolean checkComponentsToPullForAllUnchangedLibraries() {
        boolean haveComponentsToPull = false;
        ArrayList<AdobeLibraryComposite> libs = new ArrayList<> (_libraries);
        for (AdobeLibraryComposite library : libs) {
            // skip libraries that shouldn't be downloaded
            if (((_assetDownloadLibraryFilter != null) && ((!_assetDownloadLibraryFilter.contains(library.getLibraryId())
              || (isPushOrPullPendingForLibrary(library.getLibraryId()))))) || (!determineComponentsToPullForComposite(
              library.getDcxComposite(), null))) {
                continue;
            }
            haveComponentsToPull = true;
            downloadUpdatedComponents(library.getDcxComposite(), false);
        }
        return haveComponentsToPull;
    }

    /**
     * Takes a snapshot of the keys so that completions removing entries do not disturb the loop in
     * downloadUpdatedComponents.
     */
    private static ArrayList<String> getAllKeys(HashMap<String, ArrayList<AdobeDCXComponent>> componentsDict) {

        ArrayList<String> keys = new ArrayList<String>();
        Set<Map.Entry<String, ArrayList<AdobeDCXComponent>>> entrySet = componentsDict.entrySet();
        for (Iterator it = entrySet.iterator(); it.hasNext(); )
        {
            Map.Entry<String, ArrayList<AdobeDCXComponent>> entry = ((Map.Entry) it.next());
            keys.add(entry.getKey());
        }
        return keys;
    }

    /**
     * Issues one download per element that still has components pending, into the composite's
     * current branch, and tracks it under the element id. The loop stops at the first element seen
     * while sync cannot run, leaving the rest in the map for a later round.
     */
    private void downloadUpdatedComponents(final AdobeDCXComposite composite, final boolean isNewLibrary) {

        HashMap<String, ArrayList<AdobeDCXComponent>> compsToPullForComposite = _componentsToPull.get(composite.getCompositeId());
        if ((compsToPullForComposite != null) && (compsToPullForComposite.size() > 0)) {
            ArrayList<String> elementIds = getAllKeys(compsToPullForComposite);
            final int callSessionId = _sessionId;
            for (final String elementId : elementIds) {
                if (!canSync())
                    return;

                ArrayList<AdobeDCXComponent> compsToPull = compsToPullForComposite.get(elementId);
                if ((compsToPull != null) && (compsToPull.size() > 0)) {
                    AdobeNetworkHttpTaskHandle compsPullRequest = AdobeDCXCompositeXfer.downloadComponents(compsToPull,
                            composite.getCurrent(), _storageSession, new IAdobeDCXPullCompletionHandler() {
                                @Override
                                public void onSuccess(AdobeDCXCompositeBranch compositeBranch) {
                                    if (callSessionId == _sessionId) {
                                        pullComponentsCompletedForElement(elementId, composite, compositeBranch, isNewLibrary, null);
                                    }
                                }

                                @Override
                                public void onFailure(AdobeDCXCompositeBranch compositeBranch, AdobeCSDKException exception) {
                                    if (callSessionId == _sessionId) {
                                        pullComponentsCompletedForElement(elementId, composite, compositeBranch, isNewLibrary, exception);
                                    }
                                }
                            }, null);
                    synchronized (this) {
                        _activePullRequests.put(elementId, compsPullRequest);
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a composite pull. A composite without a current branch is new. With a
     * pulled branch: local edits are merged, and changes are otherwise only recorded; components
     * to fetch are chosen; then the pull is resolved and delegates are notified. Without a branch,
     * an error is classified and may re-queue the pull, and no error means only missing components
     * are fetched. Finally the queues are updated and checkSyncComplete runs.
     */
    private void pullCompletedForComposite(AdobeDCXComposite composite, AdobeDCXCompositeBranch branch, AdobeCSDKException error)
                                                                    throws AdobeCSDKException {
        boolean isNewLibrary;
        if (composite.getCurrent() == null) {
            isNewLibrary = true;
        } else {
            isNewLibrary = false;
        }

        boolean shouldPullComponents;
        if ((_assetDownloadLibraryFilter != null) &&
           (!_assetDownloadLibraryFilter.contains(composite.getCompositeId()))) {
            shouldPullComponents = false;
        } else {
            shouldPullComponents = true;
        }

        AdobeLibraryComposite library = null;
        if (!isNewLibrary) {
            library = getLibraryWithId(composite.getCompositeId());
        }

        boolean queueForPush = false;
        boolean reattemptPull = false;
        if (branch != null) {
            AdobeDCXCompositeMutableBranch mergedBranch = null;
            if (library != null) {
                // The library object is locked while merging and resolving, so local edits cannot
                // interleave; a new library has no object to lock yet.
                library.lock();
            }
            try {
                AdobeCSDKException mergeError = null;
                if ((composite.getCurrent() != null) && (composite.getCurrent().getCompositeState().
                        equals("modified"))) {
                    try {
                        mergedBranch = mergePulledBranchWithCurrent(composite, branch);
                    } catch (AdobeLibraryException e) {
                        mergeError = e;
                    }

                    // if we can't merge the branch, this is a major problem - we should not pull at all.
                    // Send a sync error to the delegate so it can try again.
                    if (mergedBranch == null) {
                        sendDelegateMessage("onSyncError", getLibraryWithId(composite.getCompositeId()), mergeError);
                    }
                } else if ((composite.getCurrent() != null) && (!composite.getCurrent().getCompositeState().
                        equals("committedDelete")) && (!composite.getCurrent().getCompositeState().
                        equals("pendingDelete"))) {
                    determineChangesInPulledBranch(composite, branch);
                }

                composite.removeUnusedLocalFiles();

                // determine which components to pull if this is a full pull
                if (shouldPullComponents) {
                    // Libraries that are being deleted get no component downloads. A non-new
                    // library always has a current branch here.
                    if (isNewLibrary || (!(composite.getCurrent().getCompositeState().
                            equals("committedDelete") ||
                            (composite.getCurrent().getCompositeState().equals("pendingDelete")))))
                    {
                        determineComponentsToPullForComposite(composite,
                                (mergedBranch != null)? mergedBranch : branch);
                    }

                }

                HashMap<String, ArrayList<AdobeDCXComponent>> compsToPullForComposite = null;
                if (shouldPullComponents) {
                    compsToPullForComposite = _componentsToPull.get(composite.getCompositeId());
                }

                // A merged result is resolved into the composite, committed and queued for push,
                // so the server receives the combined changes. If resolving fails, the planned
                // component downloads are cleared.
                if (!isNewLibrary && !composite.getCurrent().getCompositeState().equals("unmodified")) {
                    if (mergedBranch != null) {
                        boolean result = false;
                        try {
                            result = composite.resolvePullWithBranch(mergedBranch);
                        } catch (AdobeDCXException e) {
                            //not expected
                        }
                        if (!result) {
                            if (compsToPullForComposite != null) {
                                compsToPullForComposite.clear();
                            }
                        } else {
                            try {
                                composite.commitChanges();
                            } catch (AdobeCSDKException e) {
                                //not expected
                            }

                            if ((_monitor != null) && (canSync())) {
                                _monitor.updateLocalAsset(_monitor.resourceForComposite(composite), false);
                            }

                            queueForPush = true;
                        }
                    }
                } else {
                    // new or unmodified library - just resolve it
                    boolean result = false;
                    try {
                        result = composite.resolvePullWithBranch(null);
                    } catch (AdobeDCXException e) {
                        //not expected
                    }
                    if (!result) {
                        composite.discardPulledBranch();
                        if (compsToPullForComposite != null) {
                            compsToPullForComposite.clear();
                        }
                    } else if ((_monitor != null) && (canSync())) {
                        _monitor.updateLocalAsset(_monitor.resourceForComposite(composite), false);
                    }
                }

            } finally {
                if (library != null) {
                    library.unlock();
                }
            }

            // Runs after the library lock is released, because it locks the lists and sends
            // delegate messages.
            updateLibraryAndSendNotificationForComposite(composite);

            if (shouldPullComponents) {
                downloadUpdatedComponents(composite, isNewLibrary);
            }
        } else {
            // no branch: either report the pull error, or check for components still to download
            if (error != null) {
                ArrayList<AdobeCSDKException> sendSyncError = new ArrayList<>();
                if (handlePullErrorForComposite(composite, error, sendSyncError)) {
                    reattemptPull = true;
                }
                if (sendSyncError.size() > 0) {

                    sendDelegateMessage("onSyncError", getLibraryWithId(composite.getCompositeId()), sendSyncError.get(0));
                }
            } else {
                if (shouldPullComponents) {
                    if (library != null) {
                        library.lock();
                    }
                    try {
                        determineComponentsToPullForComposite(composite, null);
                    } finally {
                        if (library != null) {
                            library.unlock();
                        }
                    }
                    downloadUpdatedComponents(composite, false);
                }
            }
        }

        _listLock.lock();
        try {
            _inProgressPullLibs.remove(composite.getCompositeId());
            _libsPullDone.add(composite.getCompositeId());
            if ((_libsToPull.size() == 0) && (_inProgressPullLibs.size() == 0)) {
                _libsPullDone.clear();
            }
        } finally {
            _listLock.unlock();
        }

        // The active entry must be removed before re-queueing, since both queueLibraryForPush and
        // queueLibraryForPull refuse ids that still have an active pull.
        synchronized (this) {
            _activePullRequests.remove(composite.getCompositeId());
        }
        if (queueForPush) {
            queueLibraryForPush(composite.getCompositeId());
        }
        if (reattemptPull) {
            queueLibraryForPull(composite.getCompositeId());
        }
        // call directly on the sync queue already - no need to queue this again
        checkSyncComplete(true);
    }

    /**
     * Called twice per round, first for conflicted libraries and then for the normal pull queue.
     * For each id a composite is created at its local folder with the sync group href. A minimal
     * pull is used when any filter applies or the policy does not download everything, and a full
     * pull otherwise. Exceptions thrown by pullCompletedForComposite inside the callbacks are
     * dropped.
     */
    private void downloadUpdatedLibraries(boolean conflictedLibs) throws AdobeDCXException {
        ArrayList<String> listToPull = conflictedLibs ? _conflictedLibs : _libsToPull;
        while (listToPull.size() > 0 && (canSync())) {
            String libraryId;
            _listLock.lock();
            try {
                libraryId = listToPull.get(0);
                listToPull.remove(0);
                _inProgressPullLibs.add(libraryId);
            } finally {
                _listLock.unlock();
            }

            String encodedLibraryId = libraryId;
            try {
                encodedLibraryId = URLEncoder.encode(libraryId, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String libraryPath = pathToLibrary(libraryId);
            String href = AdobeDCXUtils.stringByAppendingLastPathComponent(
                    _storageSession.getHrefForSyncGroup("adobe-libraries"),encodedLibraryId);

            // The local copy uses copy-on-write storage at the library's folder under the
            // libraries root.
            final AdobeDCXComposite composite = AdobeDCXComposite.createCompositeFromHref(URI.create(href),
                    libraryId, libraryPath, AdobeDCXLocalStorageScheme.AdobeDCXLocalStorageSchemeCopyOnWrite);
            final AdobeNetworkHttpTaskHandle request;
            final int callSessionId = _sessionId;
            if (((_elementTypesFilter != null) && (_elementTypesFilter.size() != 0)) ||
              (_autoDownloadContentTypes != null) || (_autoDownloadPolicy !=
              AdobeLibraryDownloadPolicyType.AdobeLibraryDownloadPolicyTypeManifestRenditionsAndAssets)) {
                // If we have a content type filter, or we are using an auto-download policy that does not fully
                // download all assets, we only pull a minimal composite.
                 request = AdobeDCXCompositeXfer.pullMinimalComposite(composite, _storageSession,
                         new IAdobeDCXPullCompletionHandler() {
                             @Override
                             public void onSuccess(AdobeDCXCompositeBranch compositeBranch) {
                                 if (callSessionId == _sessionId) {
                                     try {
                                         pullCompletedForComposite(composite, compositeBranch, null);
                                     } catch (AdobeCSDKException e) {

                                     }
                                 }
                             }

                             @Override
                             public void onFailure(AdobeDCXCompositeBranch compositeBranch, AdobeCSDKException exception) {
                                 if (callSessionId == _sessionId) {
                                     try {
                                         pullCompletedForComposite(composite, compositeBranch, exception);
                                     } catch (AdobeCSDKException e) {

                                     }
                                 }
                             }

                         }, null);
            }
            else
            {
                request = AdobeDCXCompositeXfer.pullComposite(composite, _storageSession,
                        new IAdobeDCXPullCompletionHandler() {
                            @Override
                            public void onSuccess(AdobeDCXCompositeBranch compositeBranch) {
                                if (callSessionId == _sessionId) {
                                    try {
                                        pullCompletedForComposite(composite, compositeBranch, null);
                                    } catch (AdobeCSDKException e) {
                                    }
                                }
                            }

                            @Override
                            public void onFailure(AdobeDCXCompositeBranch compositeBranch, AdobeCSDKException exception) {
                                if (callSessionId == _sessionId) {
                                    try {
                                        pullCompletedForComposite(composite, compositeBranch, exception);
                                    } catch (AdobeCSDKException e) {
                                    }
                                }
                            }

                        }, null);
            }
            synchronized (this) {
                // Each library has at most one composite pull in flight; the assert checks this
                // only when assertions are enabled.
                assert _activePullRequests.get(composite.getCompositeId()) == null :
                        "Already downloading library " + composite.getCompositeId();
                _activePullRequests.put(composite.getCompositeId(), request);
            }
        }
    }

    /**
     * Removes each queued library locally and tells delegates it was unshared (if shared with the
     * user) or deleted. A failed removal sends onSyncError instead, and ids that no longer resolve
     * are skipped.
     */
    private void deletePendingLibraries() {
        while (_libsToDelete.size() > 0) {
            String libId = null;
            _listLock.lock();
            try {
                libId = _libsToDelete.get(0);
                _libsToDelete.remove(0);
            } finally {
                _listLock.unlock();
            }

            AdobeLibraryComposite library = getLibraryWithId(libId);
            if (library != null) {
                final AdobeCollaborationType collaborationState = library.getCollaboration();
                AdobeLibraryException error = null;
                boolean res = false;

                try {
                    res = deleteLibrary(library, false);
                }catch (AdobeLibraryException aError) {
                    error = aError;
                }

                if (!res) {
                    sendDelegateMessage("onSyncError", library, error);
                } else {
                    if (collaborationState == AdobeCollaborationType.ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER) {
                        sendDelegateMessage("libraryWasUnshared", libId);
                    } else {
                        sendDelegateMessage("libraryWasDeleted", libId);
                    }
                }
            }
        }
    }

    /**
     * Classifies a failed leave and returns true to retry. Offline and authentication failures
     * both suspend sync, retry later and report a session error. Errors that are not network
     * errors are reported without a retry.
     */
    private boolean handleLeaveErrorForComposite(AdobeCSDKException error, AdobeDCXComposite composite,
                                                 ArrayList<AdobeCSDKException> sendSyncError) {
        boolean reattemptLeave = false;
        if (!canSync()) {
            reattemptLeave = true;
        } else {
            reattemptLeave = false;

            if (error instanceof AdobeNetworkException) {
                AdobeNetworkException networkError = (AdobeNetworkException) error;
                switch (networkError.getErrorCode()) {
                    case AdobeNetworkErrorCancelled:
                    case AdobeNetworkErrorNetworkFailure:
                        reattemptLeave = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptLeave) {
                            sendSyncError.add(networkError);
                        }
                        break;

                    case AdobeNetworkErrorServiceDisconnected:
                        reattemptLeave = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptLeave) {
                            sendSyncError.add(networkError);
                        } else {
                            if (_storageSession != null) {
                                AdobeNetworkHttpService service = getStorageSession().
                                        getServiceForSchemaId("libraries");
                                if (service != null) {
                                    service.reconnect();
                                }
                            }
                        }
                        break;

                    case AdobeNetworkErrorOffline:
                    case AdobeNetworkErrorAuthenticationFailed:
                        _syncSuspendedDueToAuthenticationError = true;
                        reattemptLeave = true;

                        sendSyncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.AdobeLibraryErrorSyncNotAvailableDueToUserSession,
                                error, null, composite.getCompositeId()));
                        break;
                    default:
                        reattemptLeave = incrementRetryStatusWithComposite(composite, null);
                        if (!reattemptLeave) {
                            sendSyncError.add(AdobeLibraryUtils.createLibraryError(AdobeLibraryErrorCode.
                                            AdobeLibraryErrorLeavingSharedLibrary, error, null, composite.getCompositeId()));
                        }
                        break;
                }
            } else {
                sendSyncError.add(AdobeLibraryUtils.createLibraryError(
                        AdobeLibraryErrorCode.AdobeLibraryErrorLeavingSharedLibrary, error, null, composite.getCompositeId()));
            }
        }
        return  reattemptLeave;
    }

    /**
     * Sends a leave request for each queued library. A retryable error puts the id back in the
     * queue for a later round. Otherwise, after success or a reported error, the local copy is
     * deleted. Leave requests are not tracked in the active maps, so checkSyncComplete does not
     * wait for them.
     */
    private void leavePendingLibraries() {
        while (_libsToLeave.size() > 0) {
            String libId = null;
            _listLock.lock();
            try {
                libId = _libsToLeave.get(0);
                _libsToLeave.remove(0);
            } finally {
                _listLock.unlock();
            }
            final String finalLibId = libId;
            final AdobeLibraryComposite library = getLibraryWithId(libId);
            _storageSession.leaveSharedComposite(library.getDcxComposite(), new IAdobeDCXCompositeRequestCompletionHandler() {
                @Override
                public void onCompletion(AdobeDCXComposite composite) {
                    completionHandler(composite, null);
                }

                @Override
                public void onError(AdobeCSDKException err) {
                    completionHandler(null, err);
                }

                private void completionHandler(AdobeDCXComposite composite, AdobeCSDKException error) {
                    if (error != null) {
                        ArrayList<AdobeCSDKException> syncError = new ArrayList<>();
                        if (handleLeaveErrorForComposite(error, library.getDcxComposite(), syncError)) {
                            // add this back to the pending leave list if you need to retry
                            _listLock.lock();

                            try {
                                _libsToLeave.add(finalLibId);
                            } finally {
                                _listLock.unlock();
                            }
                            return;
                        } else {
                            sendDelegateMessage("onSyncError", library, syncError.get(0));
                        }
                    }
                    AdobeCSDKException deleteLibError = null;
                    boolean res = false;
                    try {
                        res = deleteLibrary(library, false);
                    }catch(AdobeLibraryException aError){
                        deleteLibError = aError;
                    }
                    if (!res) {
                        sendDelegateMessage("onSyncError", library, deleteLibError);
                    }
                }
            }, null);
        }
    }

    /**
     * Schedules one sync round on the executor. When it runs, under the monitor of this, it
     * returns at once if a round is already running or the manager has shut down. If every queue
     * is empty and nothing is active, it only sends syncFinished when asked. Otherwise it marks
     * sync in progress and runs deletes, leaves, pushes, conflicted pulls and normal pulls in that
     * order, then calls checkSyncComplete(false), which ends the round immediately when no request
     * was started.
     */
    private void doPushAndPull(final boolean sendCompletedToDelegate, final boolean doFullCheckForComponents) {
        final AdobeLibraryManager manager = this;
        if (canSync()) {
            if (_requestExecutor != null) {
                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (manager) {
                            // State is checked again here because the queues and the executor can
                            // change between scheduling and running; shutdown sets the executor to
                            // null.
                            if ((_syncInProgress == false) && (_requestExecutor != null)) {

                                if (doFullCheckForComponents) {
                                    manager.checkComponentsToPullForAllUnchangedLibraries();
                                }

                                if ((_libsToPush.size() == 0) && (_libsToPull.size() == 0) && (_libsToDelete.size() == 0) &&
                                        (_conflictedLibs.size() == 0) && (_libsToLeave.size() == 0) &&
                                        (!manager.hasActivePulls()) && (!manager.hasActivePushes())) {

                                    if (!_syncInProgress) {
                                        if (sendCompletedToDelegate) {
                                            _lastSyncTime = new Date();
                                            sendDelegateMessage("syncFinished");
                                            Date syncTime = new Date();
                                        }
                                    }
                                } else {
                                    _syncInProgress = true;

                                    // first, delete anything pending delete
                                    manager.deletePendingLibraries();

                                    // second, leave anything pending leaving
                                    manager.leavePendingLibraries();

                                    // upload libs that have changed
                                    manager.uploadChangedLibraries();

                                    // download updated libraries
                                    try {
                                        manager.downloadUpdatedLibraries(true);
                                        manager.downloadUpdatedLibraries(false);
                                    } catch (AdobeDCXException e) {
                                        //not expected
                                    }

                                    //check to see if there's actually anything being pulled.  If not, finish the sync
                                    //immediately.
                                    manager.checkSyncComplete(false);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * When the monitor starts an update while no sync is running, the retry counts and stored
     * collaboration types are reset and delegates receive syncStarted.
     */
    @Override
    public void monitorHasStartedUpdate(AdobeDCXSyncGroupMonitor monitor) {
        if (_monitorStarted) {
            synchronized (this) {
                if (!_syncInProgress) {
                    _listLock.lock();
                    try {
                        _syncErrorCountsForResources.clear();
                        _collaborationStateForNewLibs.clear();
                    }finally {
                        _listLock.unlock();
                    }
                    _syncTimer = new Date();
                    sendDelegateMessage("syncStarted");
                }
            }
        }
    }

    /**
     * Queues any local edits, then runs a round that also checks every library for missing
     * components and reports syncFinished when there is nothing to do.
     */
    @Override
    public void monitorHasFinishedUpdate(AdobeDCXSyncGroupMonitor monitor) {
        if (_monitorStarted) {
            queueChangedLibrariesForPush();
            doPushAndPull(true, true);
        }
    }

    /**
     * A server change queues the library for pull. A collaboration change on a known library is
     * committed at once and reported; for an unknown library, the type is stored until the library
     * is built.
     */
    @Override
    public void assetWasUpdated(AdobeStorageResource resource, AdobeDCXSyncGroupMonitor monitor) {
        if (_monitorStarted) {
            queueLibraryForPull(resource.name);
            AdobeLibraryComposite library = getLibraryWithId(resource.name);
            if (library != null) {
                if (resource.collaboration != library.getCollaboration()) {
                    library.getDcxComposite().setCollaborationType(resource.collaboration);
                    try {
                        library.getDcxComposite().commitChanges();
                    } catch (AdobeDCXException e) {
                        //not expected
                    }
                    sendDelegateMessage("libraryWasUpdated", library);
                }
            } else {
                _listLock.lock();
                try {
                    _collaborationStateForNewLibs.put(resource.name, resource.collaboration);
                }finally {
                    _listLock.unlock();
                }

            }
        }
    }

    /**
     * Ignored when the library is already queued for local delete. Otherwise any queued or running
     * push is cancelled, the id is marked pending delete so no push starts, and delegates decide
     * through libraryPreDelete.
     */
    @Override
    public void assetWasDeleted(AdobeStorageResource resource, AdobeDCXSyncGroupMonitor monitor) {
        if (_monitorStarted) {
            if (resource.name != null) {
                boolean haveLib = (getLibraryWithId(resource.name) != null);
                if (haveLib) {

                    _listLock.lock();
                    try {
                        if (_libsToDelete.contains(resource.name)) return;
                        // if we are doing a push for this library, cancel it
                        if (_libsToPush.contains(resource.name)) _libsToPush.remove(resource.name);
                        if (_inProgressPushLibs.contains(resource.name)) {
                            synchronized (this) {
                                AdobeNetworkHttpTaskHandle request = _activePushRequests.get(resource.name);
                                if (request!= null) {
                                    request.cancel();
                                    _activePushRequests.remove(resource.name);
                                }
                            }
                           _inProgressPushLibs.remove(resource.name);
                        }
                        _libsPendingDelete.add(resource.name);
                    }
                    finally
                    {
                        _listLock.unlock();
                    }

                    handleDeleteLibraryWithId(resource.name);
                }
            }
        }
    }

    /**
     * New server libraries are queued for pull, and their collaboration type is kept until the
     * library is built locally.
     */
    @Override
    public void assetWasAdded(AdobeStorageResource resource, AdobeDCXSyncGroupMonitor monitor) {
        if (_monitorStarted) {
            queueLibraryForPull(resource.name);
            _listLock.lock();
            try {
                _collaborationStateForNewLibs.put(resource.name, resource.collaboration);
            }finally {
                _listLock.unlock();
            }
        }
    }

    /**
     * Acts only when the allowed state changes. Becoming disallowed cancels all requests, notes
     * whether a sync was running, stops the monitor unless the network is unreachable, and sends
     * syncUnavailable. Becoming allowed reconnects the service, restarts the monitor and sends
     * syncAvailable. It then syncs if a sync was interrupted, none has completed yet, or the
     * elapsed milliseconds since the last sync exceed the monitor's update frequency.
     */
    private void onNetworkStatus(AdobeNetworkReachability.AdobeNetworkStatusCode networkStatus) {
        synchronized (this) {
            if (!_syncAllowedByNetworkStatusMask.contains(networkStatus)) {
                if (_syncAllowedByNetworkStatus) {
                    _syncAllowedByNetworkStatus = false;
                    _wasSyncInProgress = _syncInProgress;

                    cancelActivePulls();
                    cancelActivePushes();
                    cancelActiveDownloads();
                    if (networkStatus != AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkNotReachable) {
                        stopMonitor();
                    }
                    sendDelegateMessage("syncUnavailable", networkStatus);
                }
            } else {
                if (!_syncAllowedByNetworkStatus) {
                    _syncAllowedByNetworkStatus = true;
                    if (_storageSession != null) {
                        AdobeNetworkHttpService service = getStorageSession().
                                getServiceForSchemaId("libraries");
                        if (service != null) {
                            service.reconnect();
                        }
                    }

                    startMonitor();
                    sendDelegateMessage("syncAvailable", networkStatus);
                    if ((_wasSyncInProgress == true) || (_lastSyncTime == null) ||
                            ((new Date().getTime() - _lastSyncTime.getTime()) > _monitor.getUpdateFrequency()))
                        sync();
                    _wasSyncInProgress = false;
                }
            }
        }
    }

    /**
     * Receives the network status change notifications registered in the start methods; the status
     * is read from the notification's info under the reachability status key.
     */
    @Override
    public void update(Observable observable, Object data) {
        AdobeNotification notification = (AdobeNotification) data;
        AdobeNetworkReachability.AdobeNetworkStatus networkStatus =
                (AdobeNetworkReachability.AdobeNetworkStatus) notification.getInfo().get("AdobeNetworkReachabilityStatusKey");
        onNetworkStatus(networkStatus.networkStatusCode);
    }

    /**
     * Reports an element use to analytics. The operation type, when given, is sent as the "opType"
     * property, and no end time or error is passed.
     */
    public void reportElementUsed(final AdobeLibraryComposite library, final AdobeLibraryElement element,
                                  final AdobeLibraryRepresentation representation, String operationType) {
        String eventStartDateTime = Util.getDateTimeUTCFormat();
        JSONObject properties = null;

        if(operationType != null) {
            properties = new JSONObject();
            try {
                properties.put("opType", operationType);
            } catch (JSONException e) {

            }
        }

        AdobeLibraryAnalyticsReporter.trackAction("useElement", library, element, representation, properties, null,
                eventStartDateTime, null);
    }

}
