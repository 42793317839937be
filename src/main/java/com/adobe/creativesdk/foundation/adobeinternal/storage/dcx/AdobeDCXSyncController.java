package com.adobe.creativesdk.foundation.adobeinternal.storage.dcx;

import android.util.Pair;

import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachability;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpRequestExecutor;
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkHttpTaskHandle;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageResourceCollection;
import com.adobe.creativesdk.foundation.internal.storage.model.services.AdobeStorageSession;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

class AdobeDCXSyncController implements IAdobeDCXSyncGroupMonitorDelegate, Observer {

    /* ****************************************************************************
    *
    * MARK:  AdobeDCXSyncControllerPullOperationKeys enum
    *
    ***************************************************************************** */

    /**
     * * Key for sync controller pull operation type (kInfoKeyPullOperationType).
     */
    public static final String AdobeDCXSyncControllerPullOperationTypeKey = "pullOperationType";

    /**
     * Key for sync controller pull href (kInfoKeyPullHref).
     */
    public static final String AdobeDCXSyncControllerPullHrefKey = "href";

    /**
     * Key for sync controller partial pull components (kInfoKeyPartialPullComponents).
     */
    public static final String AdobeDCXSyncControllerPullComponentsKey = "partialPullComponents";

    private static final String DCXNotImplementedException = "This method or property has not yet been implemented.";

    /* **********************************************************************
     *
     * MARK: iVars
     *
     * ********************************************************************** */

    // server update frequency
    private long _serverUpdateFrequency = 60000;

    // maximum number of simultaneous server calls
    private int _numConcurrentRequests = 10;

    // request executor for this controller
    private AdobeNetworkHttpRequestExecutor _requestExecutor = null;

    // unitialization flag
    private boolean _unInitialized = false;

    // sync group name
    private String _syncGroup;

    // owning session
    private AdobeStorageSession _session;

    // delegate
    private WeakReference<IAdobeDCXSyncControllerDelegate> _delegate;

    // delegate queue
    private ThreadPoolExecutor _delegateQueue;

    // sync group monitor
    private AdobeDCXSyncGroupMonitor _monitor;

    // flag indicating whether monitor is running
    private boolean _monitorIsRunning;

    // lists of composite IDs to manage
    private ArrayList<String> _compositeIDsToPull;
    private ArrayList<String> _compositeIDsToPush;
    private ArrayList<String> _compositeIDsToDelete;
    private ArrayList<String> _unresolvedPulledCompositeIDs;
    private ArrayList<String> _unresolvedPushedCompositeIDs;
    private ArrayList<String> _conflictedCompositeIDs;
    private HashSet<String> _lockedCompositeIDs;

    // tracking active push requests
    private HashMap<String, AdobeNetworkHttpTaskHandle> _activePushRequests;

    // tracking active pull requests
    private HashMap<String, AdobeNetworkHttpTaskHandle> _activePullRequests;
    // properties for pull
    private HashMap<String, Object> _propertiesForPull;
    // local assets scanned while deactivated
    private ArrayList<AdobeStorageResource> _scannedLocalAssets;

    // the operating mode of the controller
    private AdobeDCXSyncControllerMode _mode;

    // flag to track whether a sync is in progress
    private boolean _syncInProgress;

    // flag to indicate whether syncing is allowed
    private boolean _syncAllowedByNetworkStatus;

    // sync allowed by network status mask
    private EnumSet<AdobeNetworkReachability.AdobeNetworkStatusCode> _syncAllowedByNetworkStatusMask;

    // regex pattern for minimal composite component test
    private Pattern _minimalCompositeComponentTest;

    // stored value for maximum local storage in MB
    private long _maxLocalStorageInMB;

    // flag to indicate whether to run in background
    private boolean _permitBackgroundExecution;

    /*
    *!
    * Gets the sync group monitor for this sync controller.
    *
    * This method is mainly used for internal purposes.
    * @return The sync group monitor.
    */
    AdobeDCXSyncGroupMonitor getMonitor() {
        return _monitor;
    }

    /**
     * Returns a new {@link AdobeDCXSyncController} object for a given sync group name and delegate.
     *
     * @param syncGroup The sync group name to work with.
     * @param session   The managed storage session to work with.
     * @param delegate  The delegate to notify with controller events.
     * @param queue     The executor at which the delegate should be invoked. If null, the delegate is invoked
     *                  at the request executor queue.
     * @return A new {@link AdobeDCXSyncController} object.
     */
    static public AdobeDCXSyncController controllerForSyncGroup(String syncGroup,
                                                                AdobeStorageSession session,
                                                                IAdobeDCXSyncControllerDelegate delegate,
                                                                ThreadPoolExecutor queue) {
        return new AdobeDCXSyncController(syncGroup, session, delegate, queue);
    }

    /**
     * Called when object is deallocated.
     */
    protected void finalize() {
        // make sure the object is uninitialized
        unInitialize();
    }

    /**
     * Explicitly uninitialize this object.
     */
    public void unInitialize() {
        // if not uninitialized
        if (!_unInitialized) {
            // unregister for various notifications
            AdobeLocalNotificationCenter notificationCenter = AdobeLocalNotificationCenter.getDefaultNotificationCenter();

            notificationCenter.removeObserver(AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification, this);

            if (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext() != null) {
                AdobeNetworkReachability.createAndGetNetworkReachability().stopNotification();
            }

            // stop the executor
            _requestExecutor.shutdown();

            // set the uninitialization flag
            _unInitialized = true;
        }
    }

    /**
     * Gets an array of composite IDs that are pending pulls.
     *
     * @return The array of composite IDs pending pull.
     * @remarks Each of the composite IDs returned here can be used to obtain a corresponding composite.
     * You can track active pulls using the delegate's controllerHasStartedPull callback.
     */
    public ArrayList<String> getCompositeIDsToPull() {
        synchronized (this) {
            return _compositeIDsToPull;
        }
    }

    /**
     * Gets an array objects of composite IDs that are pending push.
     *
     * @return The array of composite IDs pending push.
     * @remarks Each of the composite IDs returned here can be used to obtain a corresponding composite.
     * You can track active push operations using the delegate's controllerHasStartedPush callback.
     */
    public ArrayList<String> getCompositeIDsToPush() {
        synchronized (this) {
            return _compositeIDsToPush;
        }
    }

    /**
     * Gets an array of composite IDs that are pending delete.
     *
     * @return The array of composite IDs pending delete.
     * @remarks Each of the strings returned here can be used to obtain a corresponding composite.
     */
    public ArrayList<String> getCompositeIDsToDelete() {
        synchronized (this) {
            return _compositeIDsToDelete;
        }
    }

    /*
     *
     * Gets the sync controller's array of unresolved pulled composite IDs.
     *  You can directly modify the pulled array when using this method.
     *
     * @return The array of unresolved pulled composite IDs.
     */
    final ArrayList<String> getUnresolvedPulledCompositeIDs() {
        synchronized (this) {
            return _unresolvedPulledCompositeIDs;
        }
    }

    /*
     *!
     * Gets the sync controller's array of unresolved pushed composite IDs.
     *  You can directly modify the pushed array when using this method.
     *
     * @return The array of unresolved pushed composite IDs.
     */
    final ArrayList<String> getUnresolvedPushedCompositeIDs() {
        synchronized (this) {
            return _unresolvedPushedCompositeIDs;
        }
    }

    /**
     * Gets the operating mode for the sync controller.
     *
     * @return The current mode.
     */
    public AdobeDCXSyncControllerMode getMode() {
        synchronized (this) {
            return _mode;
        }
    }

    /**
     * Sets the operating mode for the sync controller.
     *
     * @param mode The mode.
     * @remarks The controller's mode setting dictates how it behaves when changes are detected in the sync group:
     * <p>
     * In the `SyncAll` mode, the controller enumerates all changes in the
     * sync group, initiating pulls and pushes as appropriate.
     * The `TrackPendingOnly` option enables local sync events to be handled immediately,
     * but does not perform a full iteration of the sync group. This setting is suitable when you are only interested
     * in receiving notifications for locally-initiated push and pull operations.
     * The `Suspended` setting will temporarily halt sync activity, suspending the AdobeDCXSyncController's behavior,
     * but allows bookkeeping to continue.
     */
    public void setMode(AdobeDCXSyncControllerMode mode) {
        // Changes mode and starts or stops the monitor and active requests to match. Setting the
        // current mode again returns early, except Suspended, which falls through harmlessly.
        // kickSync runs only when entering SyncAll, and outside the monitor.
        boolean kickSync = false;

        synchronized (this) {
            AdobeDCXSyncControllerMode prevMode = _mode;

            _mode = mode;

            switch (mode) {
                case AdobeDCXSyncControllerSyncAll:
                    if (prevMode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll) {
                        if (!_monitorIsRunning)
                            startSyncGroupMonitor();
                        kickSync = true;
                    } else
                        return;
                    break;

                case AdobeDCXSyncControllerTrackPendingOnly:
                    // Leaving SyncAll cancels in-flight requests, but the monitor keeps running
                    // for bookkeeping. Coming from Suspended, the monitor restarts.
                    if (prevMode == AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll) {
                        cancelActivePulls();
                        cancelActivePushes();
                    } else if (prevMode == AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSuspended)
                        startSyncGroupMonitor();
                    else
                        return;
                    break;

                case AdobeDCXSyncControllerSuspended:
                    if (prevMode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSuspended) {
                        stopSyncGroupMonitor();
                        cancelActivePulls();
                        cancelActivePushes();
                    }
                    break;
                default:
                    return;
            }

            if (!kickSync)
                return;
        }

        kickSync();
    }

    /**
     * Scans the local filesystem for locally-modified composites and tracks changes.
     *
     * @return If the path is valid, it returns true.  Otherwise it returns false.
     * @remarks This method is used in conjunction with the Sync delegate scanForLocalCompositesInPath.
     * Each subfolder under the specified path is enumerated, the callback is invoked,
     * and each composite with a locally-modified branch is added to the controller's list of
     * pending push composites.
     * <p>
     * This method is useful when your application does not have a specific change tracking feature
     * available.
     */
    public boolean scanLocalCompositesInPath(String path, AdobeDCXLocalStorageScheme localStorageScheme) {
        // The delegate is read once so the whole scan uses one reference even if the weak
        // reference clears.
        IAdobeDCXSyncControllerDelegate strongDelegate;

        synchronized (this) {
            if (_delegate != null)
                strongDelegate = _delegate.get();
            else
                strongDelegate = null;
        }

        File file = new File(path);

        // there is no directory of scan
        if ((!file.exists()) || (!file.isDirectory()))
            return false;

        // get all children in the directory
        File[] pathContents = file.listFiles();

        // return if there are no components
        if ((pathContents == null) || (pathContents.length <= 0))
            return false;

        // iterate over array building ArrayList
        for (File subPath : pathContents) {
            // if the subPath is actually a directory
            if (subPath.isDirectory()) {
                // create the composite
                AdobeDCXComposite composite = null;

                try {
                    composite = AdobeDCXComposite.createCompositeFromPath(subPath.getPath(), localStorageScheme);
                } catch (AdobeDCXException e) {
                    AdobeLogger.log(Level.DEBUG, "AdobeDCXSyncController.scanLocalCompositesInPath", e.getMessage());
                }

                // if the composite could not be created, return false
                if (composite == null)
                    return false;

                // if we have a delegate
                if (strongDelegate != null) {
                    // ask if we should track the composite
                    if (!strongDelegate.controllerWillTrackLocalComposite(this, composite))
                        continue;
                }

                // track the composite
                synchronized (this) {
                    AdobeStorageResource resource = _monitor.resourceForComposite(composite);

                    if (resource != null)
                        _scannedLocalAssets.add(resource);

                    // has the composite has a pushed composite branch
                    if (composite.getPushed() != null) {
                        // this is an unresolved composite
                        if (!_unresolvedPushedCompositeIDs.contains(composite.getCompositeId()))
                            _unresolvedPushedCompositeIDs.add(composite.getCompositeId());

                        // if there is also a pulled composite branch
                        if (composite.getPulled() != null) {
                            // discard the branch
                            try {
                                composite.discardPulledBranch();
                            } catch (AdobeDCXException e) {
                                AdobeLogger.log(Level.DEBUG, "AdobeDCXSyncController.scanLocalCompositesInPath", e.getMessage());
                            }

                            // make sure the composite isn't listed here
                            _unresolvedPulledCompositeIDs.remove(composite.getCompositeId());
                        }
                    }
                    // else if it has a pulled composite branch
                    else if (composite.getPulled() != null) {
                        // this is an unresolved composite
                        if (!_unresolvedPulledCompositeIDs.contains(composite.getCompositeId()))
                            _unresolvedPulledCompositeIDs.add(composite.getCompositeId());
                    }
                    // it has a current composite branch
                    else if (composite.getCurrent() != null) {
                        // has the composite been modified
                        if ((composite.getCurrent().getCompositeState() != null) &&
                                (composite.getCurrent().getCompositeState().equals("modified") ||
                                        composite.getCurrent().getCompositeState().equals("pendingDelete"))) {
                            // and it isn't already on the list
                            if (!_compositeIDsToPush.contains(composite.getCompositeId()))
                                _compositeIDsToPush.add(composite.getCompositeId());
                        }
                    }
                }
            }
        }

        // if syncing is enabled
        synchronized (this) {
            // and the sync group monitor is running
            if (_monitorIsRunning) {
                for (AdobeStorageResource resource : _scannedLocalAssets)
                    _monitor.updateLocalAsset(resource, false);
                _scannedLocalAssets.clear();
            }
        }

		/* This assumes there is a direct mapping between a scanned composite and a resource discovered from the repo. */
		/* If there is not, we'll need to build in code to convert from composite to resource URI                      */

        // kick the sync
        kickSync();

        // indicate success
        return true;
    }

    /*
     *!
     * Locks a composite.
     *
     * @param composite The composite to lock.
     * @remarks Locks prevent sync operations on a particular composite. While the sync controller
     * is running, it holds an internal list of locked composites.
     */
    public void lockComposite(AdobeDCXComposite composite) {
        synchronized (this) {
            _lockedCompositeIDs.add(composite.getCompositeId());
        }
    }

    /*
     *!
     * Unlocks a composite.
     *
     * @param composite The composite to unlock.
     * @remarks The controller removes the composite from its internal list of locked composites.
     */
    public void unlockComposite(AdobeDCXComposite composite) {
        synchronized (this) {
            _lockedCompositeIDs.remove(composite.getCompositeId());
        }
    }

    /*
     *!
     * Checks if a composite is locked in the controller.
     *
     * @param composite The composite to check.
     * @return True if the composite has been locked, false otherwise.
     */
    public boolean isCompositeLocked(AdobeDCXComposite composite) {
        synchronized (this) {
            return _lockedCompositeIDs.contains(composite.getCompositeId());
        }
    }

    /**
     * Update the controller with a composite's updates so it can track pushes and pulls.
     *
     * @param composite The composite.
     */
    public void recordCompositeUpdate(AdobeDCXComposite composite) {
        // kickSync is set only when a locally-modified composite is queued for push.
        boolean kickSync = false;

        synchronized (this) {
            // remove the composite from the unresolved lists
            _unresolvedPushedCompositeIDs.remove(composite.getCompositeId());
            _unresolvedPulledCompositeIDs.remove(composite.getCompositeId());

            // if the composite is pending delete
            if (_compositeIDsToDelete.contains(composite.getCompositeId()))
                return;

                // else if the current composite has a locally-modified state
            else if ((composite.getCurrent() != null) &&
                    (composite.getCurrent().getCompositeState() != null) &&
                    (composite.getCurrent().getCompositeState().equals("modified") ||
                            composite.getCurrent().getCompositeState().equals("pendingDelete"))) {
                if (!_compositeIDsToPush.contains(composite.getCompositeId()))
                    _compositeIDsToPush.add(composite.getCompositeId());
                kickSync = true;
                if (composite.isBound())
                    _monitor.updateLocalAsset(_monitor.resourceForComposite(composite), false);
            }
            // else if the current composite has an unmodified state
            else if ((composite.getCurrent() != null) &&
                    (composite.getCurrent().getCompositeState() != null) &&
                    (composite.getCurrent().getCompositeState().equals("unmodified"))) {
                _compositeIDsToPush.remove(composite.getCompositeId());
                if (composite.isBound())
                    _monitor.updateLocalAsset(_monitor.resourceForComposite(composite), false);
            }
            // else if the current composite is deleted
            else if ((composite.getCurrent() != null) && (composite.getCurrent().getCompositeState() != null)
                    && (composite.getCurrent().getCompositeState().equals("committedDelete"))) {
                if (composite.isBound())
                    _monitor.updateLocalAsset(_monitor.resourceForComposite(composite), true);
            }
        }

        if (kickSync)
            kickSync();
    }

    /**
     * Adds a pending push for a local composite, and adds it to the top of the list of pushes to execute.
     *
     * @param composite The composite.
     * @remarks The sync controller first executes pushes or pulls of composites that have been added
     * to either the top or bottom of these lists.
     */
    public void addCompositeToPushQueue(AdobeDCXComposite composite) {
        // Moves the composite to the front of the push list, removing any earlier entry so it
        // appears once. Does nothing if a push for it is already running. Sync is kicked only in
        // modes other than TrackPendingOnly and Suspended.
        boolean kickSync = false;

        synchronized (this) {
            // if there is already a composite push in progress
            if (_activePushRequests.containsKey(composite.getCompositeId()))
                return;

                // else if this composite is already in the push list
            else {
                int prevIndex = _compositeIDsToPush.indexOf(composite.getCompositeId());

                if (prevIndex != -1)
                    _compositeIDsToPush.remove(prevIndex);
            }

            // add composite to the top of the push list
            _compositeIDsToPush.add(0, composite.getCompositeId());

            // push the composite if appropriate
            if ((_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerTrackPendingOnly) &&
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSuspended))
                kickSync = true;
        }

        if (kickSync)
            kickSync();
    }

    /*
     *!
     * Removes a push for the specified composite from the push queue.
     *
     * @param composite The composite.
     */

    public void removeCompositeFromPushQueue(AdobeDCXComposite composite) {
        synchronized (this) {
            _compositeIDsToPush.remove(composite.getCompositeId());
        }
    }

    /**
     * Add a full composite pull for the specified composite.
     *
     * @param composite The composite to pull.
     * @param conflicted Whether or not this pull resolves a conflict.
     * @param minimalPull Whether or not to do a minimal pull.
     * @throws Exception if minimalPull is set, since minimal pulls are not implemented.
     * @remarks In some cases, you'll be able to initiate a pull that
     * your application observed, for example, if you're using the sync controller in the push-
     * only mode and another client initiated a push. You can add a pull for this composite to
     * the top of the controller's pull queue, and it will be fetched immediately.
     * <p>
     * Set the flag if you know that the push that triggered this pull was due to a conflict.
     */
    public void addCompositeToPullQueue(AdobeDCXComposite composite,
                                        boolean conflicted, boolean minimalPull) throws Exception {
        // Minimal pulls are unsupported, and the check comes before any queue is touched.
        if (minimalPull == true)
            throw new Exception(DCXNotImplementedException);

        boolean kickSync = false;

        synchronized (this) {
            // don't pull the composite if it's already in the process of being pulled
            if (_activePullRequests.containsKey(composite.getCompositeId()))
                return;

            // set the appropriate pull queue
            ArrayList<String> list = conflicted ? _conflictedCompositeIDs : _compositeIDsToPull;

            // remove the composite from all pull queues first, then add it to the correct queue
            int prevIndex = _compositeIDsToPull.indexOf(composite.getCompositeId());
            if (prevIndex != -1)
                _compositeIDsToPull.remove(prevIndex);
            prevIndex = _conflictedCompositeIDs.indexOf(composite.getCompositeId());
            if (prevIndex != -1)
                _conflictedCompositeIDs.remove(prevIndex);

            // add composite to the top of the queue
            list.add(0, composite.getCompositeId());

            // store composite properties for the pull
            HashMap<String, Object> pullProperties = new HashMap<String, Object>();

            pullProperties.put(AdobeDCXSyncControllerPullHrefKey, composite.getHref().toString());
            pullProperties.put(AdobeDCXSyncControllerPullOperationTypeKey, AdobeDCXSyncControllerPullOperation.AdobeDCXSyncControllerPullFullComposite);

            _propertiesForPull.put(composite.getCompositeId(), pullProperties);

            if ((_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerTrackPendingOnly) &&
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSuspended))
                kickSync = true;
        }

        if (kickSync)
            kickSync();
    }

    /*
     *!
     * Removes a pull for the specified composite from the pull queue.

     * @param composite The composite.
     */
    public void removeCompositeFromPullQueue(AdobeDCXComposite composite) {
        synchronized (this) {
            _compositeIDsToPull.remove(composite.getCompositeId());
        }
    }

    // #region Sync Controller Partial Pull

    /**
     * Adds a partial pull for specified components of a composite to the partial pull queue.
     *
     * @param composite  The composite to pull.
     * @param components The branch components to pull.
     * @throws Exception
     */
    public void addCompositeForPartialPull(AdobeDCXComposite composite, ArrayList<String> components) throws Exception {
        throw new Exception(DCXNotImplementedException);
    }

    /**
     * Gets pull href for a composite ID.
     *
     * @param compositeID The composite ID.
     * @return The pull href for that composite.
     */
    public String hrefForCompositeToPull(String compositeID) {
        synchronized (this) {
            // Throws if the ID has no stored properties, because get returns null before the cast.
            // The null test covers only the map itself.
            return _propertiesForPull == null ? null :
                    (String) ((HashMap) _propertiesForPull.get(compositeID)).get(AdobeDCXSyncControllerPullHrefKey);
        }
    }

    /**
     * Gets pull properties for a composite ID.
     *
     * @param compositeID The composite ID.
     * @return The pull properties for that composite.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> propertiesForCompositeToPull(String compositeID) {
        synchronized (this) {
            return _propertiesForPull == null ? null :
                    (HashMap<String, Object>) _propertiesForPull.get(compositeID);
        }
    }

    //! Triggers a pull, push, or delete operation.
    private void kickSync() {

        final AdobeDCXSyncController controller = this;

        // place the sync operation on the request executor's queue
        _requestExecutor.execute(new Runnable() {

            @Override
            public void run() {

                synchronized (controller) {
                    // make sure syncing is allowed
                    if ((!_syncAllowedByNetworkStatus) ||
                            (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll) ||
                            (_compositeIDsToDelete.size() == 0 && _compositeIDsToPush.size() == 0 &&
                                    _compositeIDsToPull.size() == 0 && _conflictedCompositeIDs.size() == 0) ||
                            (_syncInProgress))
                        return;

                    // set the flag to indicate that we've started syncing
                    _syncInProgress = true;
                }

                IAdobeDCXSyncControllerDelegate strongDelegate = null;

                if (_delegate != null) {
                    strongDelegate = _delegate.get();
                }

                // if we have a delegate
                if (strongDelegate != null) {

                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                    // if the delegate queue exists
                    if (_delegateQueue != null) {
                        // invoke the delegate on the delegate queue
                        _delegateQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.controllerHasStartedSync(controller);
                            }
                        });
                    } else {
                        _requestExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.controllerHasStartedSync(controller);
                            }
                        });
                    }
                }

                // delete pendings
                deletePendingComposites();

                // push pendings
                pushPendingComposites();

                // pulled conflicted pendings
                pullConflictedComposites();

                // pull pending
                pullPendingComposites();

                // check and notify for sync completion
                checkAndNotifyForSyncCompletion(false);

            }
        });
    }

    /**
     * Removes deletable IDs from the pending list and reports each to the delegate; no request is
     * made here. Locked or unresolved IDs stay pending. The delegate tasks are queued while the
     * monitor is held.
     */
    private void deletePendingComposites() {
        ArrayList<String> myCompositeIDsToDelete = new ArrayList<String>();

        // get all composites pending delete
        synchronized (this) {
            // if the controller is in the wrong mode for syncing
            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;

            // make a copy for local execution
            // iterate through all composite IDs
            for (String compositeID : _compositeIDsToDelete) {
                // remove this composite if it's not locked or unresolved
                if (!_lockedCompositeIDs.contains(compositeID) && !isCompositeUnresolved(compositeID))
                    myCompositeIDsToDelete.add(compositeID);
            }

            // remove composites we're going to work on from the original list
            _compositeIDsToDelete.removeAll(myCompositeIDsToDelete);

            // perform delete operations for all composites pending delete
            // initialize the strong delegate reference
            IAdobeDCXSyncControllerDelegate strongDelegate = null;

            if (_delegate != null)
                strongDelegate = _delegate.get();

            for (final String compositeID : myCompositeIDsToDelete) {
                if (strongDelegate != null) {
                    if (_delegateQueue != null) {

                        final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                        _delegateQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.compositeWasDeletedWithID(compositeID);
                            }
                        });
                    } else {

                        final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                        _requestExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.compositeWasDeletedWithID(compositeID);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Starts pushes in three phases. First it copies the push IDs under the monitor, then resolves
     * the composites without the monitor because the delegate may block, then checks sync
     * permission again and starts requests under the monitor. The second check is needed because
     * the mode or network can change while the monitor is released.
     */
    private void pushPendingComposites() {
        ArrayList<String> myCompositeIDsToPush = new ArrayList<String>();
        HashMap<String, AdobeDCXComposite> compositeMap = new HashMap<String, AdobeDCXComposite>();
        ArrayList<Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>> pushedList = new ArrayList<Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>>();
        ArrayList<AdobeDCXComposite> unresolvedList = new ArrayList<AdobeDCXComposite>();

        synchronized (this) {
            // if the controller is in the wrong mode for syncing
            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;

            // make a copy of the push list for local execution
            for (String compositeID : _compositeIDsToPush) {
                // save the composite ID
                myCompositeIDsToPush.add(compositeID);
            }
        }
        // loop on the composite IDs
        // tag composites accordingly
        for (String compositeID : myCompositeIDsToPush) {
            // get the composite
            AdobeDCXComposite composite = compositeForCompositeID(compositeID, false);

            // if there is a composite to work with
            if (composite != null)
                // save the composite reference to the dictionary
                compositeMap.put(compositeID, composite);
        }

        // synchronize to being work on the composites to push
        synchronized (this) {

            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;

            ArrayList<String> removedIDs = new ArrayList<String>();

            for (String compositeID : myCompositeIDsToPush) {
                // retrieve the composite from the map
                AdobeDCXComposite composite = compositeMap.get(compositeID);

                // move to the next composite if this one doesn't exist or is locked
                if (composite == null || _lockedCompositeIDs.contains(compositeID))
                    continue;

                // if the composite is in the conflict list, remove it from the push list
                if (_conflictedCompositeIDs.contains(compositeID)) {
                    // save the ID to the removed list
                    removedIDs.add(compositeID);
                    // move to the next one
                    continue;
                } else if (_compositeIDsToPull.contains(compositeID)) {
                    // else if the composite is in the pull list, move it to the conflict list
                    if (!_conflictedCompositeIDs.contains(compositeID))
                        _conflictedCompositeIDs.add(compositeID);
                    _compositeIDsToPull.remove(compositeID);
                    // save the ID to the removed list
                    removedIDs.add(compositeID);
                    // move to the next one
                    continue;
                } else if (_activePullRequests.containsKey(compositeID) ||
                        _activePushRequests.containsKey(compositeID))
                    continue;

                // if the composite is unresolved
                if (isCompositeUnresolved(compositeID)) {
                    // add the composite to the unresolved list
                    unresolvedList.add(composite);
                } else {
                    // push and track the composite

                    // define a completion handler
                    final AdobeDCXSyncController controller = this;

                    final AdobeDCXComposite strongComposite = composite;
                    IAdobeDCXPushCompletionHandler pushCompletionHandler = new IAdobeDCXPushCompletionHandler() {
                        @Override
                        public void onSuccess() {
                            controller.pushCompletedForComposite(strongComposite, true, null);
                        }

                        @Override
                        public void onFailure(AdobeCSDKException error) {
                            controller.pushCompletedForComposite(strongComposite, false, error);
                        }
                    };

                    AdobeNetworkHttpTaskHandle request =
                            AdobeDCXCompositeXfer.pushComposite(composite, false, _session, pushCompletionHandler, null);

                    // The handle is recorded before the request can complete. A completion removes
                    // this entry, so keeping the entry is what keeps the sync marked as in
                    // progress.
                    _activePushRequests.put(compositeID, request);
                    removedIDs.add(compositeID);
                    pushedList.add(new Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>(composite, request));
                }
            }
            // delete the composite ID objects from push list
            _compositeIDsToPush.removeAll(removedIDs);
        }

        // inform the delegate of the push for any started composites
        // get the delegate
        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        if (_delegate != null)
            strongDelegate = _delegate.get();

        final AdobeDCXSyncController controller = this;

        for (final Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle> pushedTuple : pushedList) {

            final AdobeDCXComposite strongComposite = pushedTuple.first;
            // if no handler, drop to next iteration step
            if (strongDelegate == null) continue;

            // if the delegate queue exists
            if (_delegateQueue != null) {
                // invoke the delegate on the delegate queue
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasStartedPush(controller, strongComposite, pushedTuple.second);
                    }
                });
            } else {
                // invoke the delegate on the request executor
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasStartedPush(controller, strongComposite, pushedTuple.second);
                    }
                });
            }
        }

        final AdobeDCXSyncController strongController = this;

        for (final AdobeDCXComposite unresolvedComposite : unresolvedList) {
            // if no handler, drop to next iteration step
            if (strongDelegate == null) continue;

            // if the delegate queue exists
            if (_delegateQueue != null) {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                // invoke the delegate on the delegate queue
                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerSkippedUnresolvedComposite(strongController, unresolvedComposite);
                    }
                });
            } else {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                // invoke the delegate on the request executor
                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerSkippedUnresolvedComposite(strongController, unresolvedComposite);
                    }
                });
            }
        }
    }

    /**
     * Pulls composites on the conflict list, creating local composites when missing. It follows
     * the same three phases as pushPendingComposites: copy IDs, resolve without the monitor, then
     * start requests under the monitor. Pull properties for started IDs are discarded after the
     * requests start.
     */
    private void pullConflictedComposites() {
        ArrayList<String> myCompositeIDsToPull = new ArrayList<String>();
        HashMap<String, AdobeDCXComposite> compositeMap = new HashMap<String, AdobeDCXComposite>();
        ArrayList<Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>> pulledList = new ArrayList<Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>>();
        ArrayList<AdobeDCXComposite> unresolvedList = new ArrayList<AdobeDCXComposite>();

        // synchronize to begin work on the conflicted composites
        synchronized (this) {
            // if the controller is in the wrong mode for syncing
            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;
            // locate all conflicted composites queue
            for (String compositeID : _conflictedCompositeIDs) {
                // save the composite ID
                myCompositeIDsToPull.add(compositeID);
            }
        }

        // loop on the composite IDs
        // tag composites accordingly
        for (String compositeID : myCompositeIDsToPull) {
            // get the composite
            AdobeDCXComposite composite = compositeForCompositeID(compositeID, true);

            // if there is a composite to work with
            if (composite != null) {
                // save the composite reference to the dictionary
                compositeMap.put(compositeID, composite);
            }
        }

        // synchronize to begin work on the composites to conflict pull
        synchronized (this) {

            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;

            // initiate conflict pulls
            ArrayList<String> removedIDs = new ArrayList<String>();

            for (String compositeID : myCompositeIDsToPull) {
                // retrieve the composite from the map
                AdobeDCXComposite composite = compositeMap.get(compositeID);

                // move to the next composite if this one doesn't exist or is locked
                if ((composite == null) || _lockedCompositeIDs.contains(compositeID) ||
                        _activePullRequests.containsKey(compositeID) ||
                        _activePushRequests.containsKey(compositeID))
                    continue;

                // if the composite is unresolved
                if (isCompositeUnresolved(compositeID)) {
                    // add the composite to the unresolved list
                    unresolvedList.add(composite);
                } else {
                    // pull and track the composite
                    // define a completion handler
					final AdobeDCXSyncController controller = this;

                    final AdobeDCXComposite strongComposite = composite;
                    IAdobeDCXPullCompletionHandler pullCompletionHandler = new IAdobeDCXPullCompletionHandler() {
                        @Override
                        public void onSuccess(AdobeDCXCompositeBranch compositeBranch) {
                            controller.pullCompletedForComposite(strongComposite, compositeBranch, null);
                        }

                        @Override
                        public void onFailure(AdobeDCXCompositeBranch compositeBranch, AdobeCSDKException error) {
                            controller.pullCompletedForComposite(strongComposite, compositeBranch, error);
                        }
                    };

                    AdobeNetworkHttpTaskHandle request =
                            AdobeDCXCompositeXfer.pullComposite(composite, _session, pullCompletionHandler, null);

                    _activePullRequests.put(compositeID, request);

                    removedIDs.add(compositeID);

                    pulledList.add(new Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>(composite, request));
                }
            }

            // delete the composite ID objects from conflict list
            _conflictedCompositeIDs.removeAll(removedIDs);

            // purge properties for from the pull property dictionary
            for (String removedID : removedIDs)
                _propertiesForPull.remove(removedID);
        }

        // inform the delegate of the pull for any started composites
        // get the delegate
        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        if (_delegate != null)
            strongDelegate = _delegate.get();

        final AdobeDCXSyncController controller = this;

        for (final Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle> pulledTuple : pulledList) {
            // if no handler, drop to next iteration step
            if (strongDelegate == null)
                continue;

            // if the delegate queue exists
            if (_delegateQueue != null) {
                // invoke the delegate on the delegate queue
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasStartedPull(controller, pulledTuple.first, null, pulledTuple.second);
                    }
                });
            } else {
                // invoke the delegate on the request executor
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasStartedPull(controller, pulledTuple.first, null, pulledTuple.second);
                    }
                });
            }
        }

        // if the strong delegate is not null
        if (strongDelegate != null) {
            for (final AdobeDCXComposite unresolvedComposite : unresolvedList) {
                // if the delegate queue exists
                if (_delegateQueue != null) {
                    // get a copy of the strong delegate
                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                    // invoke the delegate on the delegate queue
                    _delegateQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            delegate.controllerSkippedUnresolvedComposite(controller, unresolvedComposite);
                        }
                    });

                } else {
                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                    // invoke the delegate on the request executor
                    _requestExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            delegate.controllerSkippedUnresolvedComposite(controller, unresolvedComposite);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same as pullConflictedComposites but for the ordinary pull queue. IDs that are skipped keep
     * their queue entry and pull properties for a later pass.
     */
    private void pullPendingComposites() {
        ArrayList<String> myCompositeIDsToPull;
        HashMap<String, AdobeDCXComposite> compositeMap;
        ArrayList<Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>> pulledList;
        ArrayList<AdobeDCXComposite> unresolvedList;

        myCompositeIDsToPull = new ArrayList<String>();
        compositeMap = new HashMap<String, AdobeDCXComposite>();
        pulledList = new ArrayList<Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>>();
        unresolvedList = new ArrayList<AdobeDCXComposite>();

        // synchronize to begin work on the composites to pull
        synchronized (this) {
            // if the controller is in the wrong mode for interaction
            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;

            // loop on all composite pulls
            for (String compositeID : _compositeIDsToPull) {
                // save the composite ID
                myCompositeIDsToPull.add(compositeID);
            }
        }

        // loop on the composite IDs
        // tag composites accordingly
        for (String compositeID : myCompositeIDsToPull) {
            // get the composite
            AdobeDCXComposite composite = compositeForCompositeID(compositeID, true);
            // if there is a composite to work with
            if (composite != null) {
                // save the composite reference to the dictionary
                compositeMap.put(compositeID, composite);
            }
        }

        // synchronize to begin work on the composites to pull
        synchronized (this) {

            // if we can't sync
            if ((!_syncAllowedByNetworkStatus) ||
                    (_mode != AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSyncAll))
                return;

            // initiate pulls
            ArrayList<String> removedIDs = new ArrayList<String>();

            for (String compositeID : myCompositeIDsToPull) {
                // retrieve the composite from the map
                AdobeDCXComposite composite = compositeMap.get(compositeID);

                // move to the next composite if this one doesn't exist or is locked
                if ((composite == null) || _lockedCompositeIDs.contains(compositeID) ||
                        _activePullRequests.containsKey(compositeID) ||
                        _activePushRequests.containsKey(compositeID))
                    continue;

                // if the composite is unresolved
                if (isCompositeUnresolved(compositeID)) {
                    // add the composite to the unresolved list
                    unresolvedList.add(composite);
                } else {
                    // pull and track the composite

                    final AdobeDCXSyncController controller = this;
                    // define a completion handler
                    final AdobeDCXComposite strongComposite = composite;
                    IAdobeDCXPullCompletionHandler pullCompletionHandler = new IAdobeDCXPullCompletionHandler() {
                        public void onSuccess(AdobeDCXCompositeBranch compositeBranch) {
                            controller.pullCompletedForComposite(strongComposite, compositeBranch, null);
                        }

                        public void onFailure(AdobeDCXCompositeBranch compositeBranch, AdobeCSDKException error) {
                            controller.pullCompletedForComposite(strongComposite, compositeBranch, error);
                        }
                    };

                    AdobeNetworkHttpTaskHandle request =
                            AdobeDCXCompositeXfer.pullComposite(composite, _session, pullCompletionHandler, null);

                    _activePullRequests.put(compositeID, request);

                    // save the composite ID to the pulled list
                    removedIDs.add(compositeID);
                    pulledList.add(new Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle>(composite, request));
                }
            }

            // delete the composite ID objects from pull list
            _compositeIDsToPull.removeAll(removedIDs);

            // purge properties for from the pull property dictionary
            for (String removedID : removedIDs)
                _propertiesForPull.remove(removedID);
        }

        // inform the delegate of the pull for any started composites
        // get the delegate
        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        if (_delegate != null)
            strongDelegate = _delegate.get();

        final AdobeDCXSyncController controller = this;

        for (final Pair<AdobeDCXComposite, AdobeNetworkHttpTaskHandle> pulledTuple : pulledList) {
            // if no handler, drop to next iteration step
            if (strongDelegate == null)
                continue;

            // if the delegate queue exists
            if (_delegateQueue != null) {
                // get a copy of the strong delegate
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                // invoke the delegate on the delegate queue

                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasStartedPull(controller, pulledTuple.first, null, pulledTuple.second);
                    }
                });
            } else {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                // invoke the delegate on the request executor
                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasStartedPull(controller, pulledTuple.first, null, pulledTuple.second);
                    }
                });
            }
        }

        // if the strong delegate exists, then there is work to do
        if (strongDelegate != null) {
            for (final AdobeDCXComposite unresolvedComposite : unresolvedList) {
                // if the delegate queue exists
                if (_delegateQueue != null) {
                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                    _delegateQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            delegate.controllerSkippedUnresolvedComposite(controller, unresolvedComposite);
                        }
                    });
                } else {
                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                    // invoke the delegate on the request executor
                    _requestExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            delegate.controllerSkippedUnresolvedComposite(controller, unresolvedComposite);
                        }
                    });
                }
            }
        }
    }

    private void cancelActivePushes() {
        // synchronize to prevent changes to the active push list
        synchronized (this) {
            // cancel any active push requests
            for (AdobeNetworkHttpTaskHandle request : _activePushRequests.values()) {
                request.cancel();
            }

            // clear the active push requests
            _activePushRequests.clear();
        }
    }

    private void cancelActivePulls() {
        // synchronize to prevent changes to the active pull list
        synchronized (this) {
            // cancel any active pull requests
            for (AdobeNetworkHttpTaskHandle request : _activePullRequests.values()) {
                request.cancel();
            }

            // clear the active pull requests
            _activePullRequests.clear();
        }
    }

    /**
     * Marks a pushed composite unresolved only on success, so the app must resolve it through
     * recordCompositeUpdate before it is synced again. It then drops the active entry, notifies
     * the delegate, and checks for completion with a rekick.
     */
    private void pushCompletedForComposite(final AdobeDCXComposite composite, final boolean success, AdobeCSDKException error) {
        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        // synchronize so active requests can be managed
        synchronized (this) {
            // if push is successful
            if (success) {
                // add to the pushed unresolved list
                _unresolvedPushedCompositeIDs.add(composite.getCompositeId());
            }
            // remove the composite from the active push requests
            _activePushRequests.remove(composite.getCompositeId());
        }
        // get the delegate
        if (_delegate != null)
            strongDelegate = _delegate.get();

        final AdobeDCXSyncController controller = this;

        final AdobeCSDKException finalError = error;

        // if a handler exists, call it
        if (strongDelegate != null) {
            // if the delegate queue exists
            if (_delegateQueue != null) {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                // invoke the delegate on the delegate queue
                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasFinishedPush(controller, composite, success, finalError);
                    }
                });
            } else {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                // invoke the delegate on the request executor
                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasFinishedPush(controller, composite, success, finalError);
                    }
                });
            }
        }

        // see if this is the end of syncing, and if so issue the handler
        checkAndNotifyForSyncCompletion(true);
    }

    /**
     * On success with a branch, marks the composite as pulled-unresolved. The delegate is notified
     * before the active entry is removed, unlike the push path. The composite therefore still
     * counts as active until the delegate task has been queued.
     */
    private void pullCompletedForComposite(final AdobeDCXComposite composite, final AdobeDCXCompositeBranch compositeBranch,
                                           AdobeCSDKException error) {
        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        // synchronize so active requests can be managed
        synchronized (this) {
            // if the pull is successful and a branch was pulled
            if ((error == null) && (compositeBranch != null)) {
                // add to the pulled unresolved list
                _unresolvedPulledCompositeIDs.add(composite.getCompositeId());
            }
        }

        // get the delegate
        if (_delegate != null)
            strongDelegate = _delegate.get();

        final AdobeDCXSyncController controller = this;

        final AdobeCSDKException finalError = error;

        // if a handler exists, call it
        if (strongDelegate != null) {
            // if the delegate queue exists
            if (_delegateQueue != null) {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                // invoke the delegate on the delegate queue
                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasFinishedPull(controller, composite, compositeBranch, null, finalError);
                    }
                });
            } else {
                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                // invoke the delegate on the request executor
                _requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        delegate.controllerHasFinishedPull(controller, composite, compositeBranch, null, finalError);
                    }
                });
            }
        }

        // Removal must come before the completion check, or the check would see this pull as still
        // running.
        synchronized (this) {
            // remove the composite from the active pull requests
            _activePullRequests.remove(composite.getCompositeId());
        }

        // see if this is the end of syncing, and if so issue the handler
        checkAndNotifyForSyncCompletion(true);
    }

    /**
     * When no pull or push is active, clears the in-progress flag and tells the delegate the sync
     * finished. If kickAgain is set it then starts another pass so work queued meanwhile gets
     * picked up. kickSync is called outside the monitor.
     */
    private void checkAndNotifyForSyncCompletion(boolean kickAgain) {
        boolean finishedSync = false;

        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        // synchronize to make sure we have no active pull or push requests
        synchronized (this) {

            // check to see if all pushes pulls are complete
            if ((!hasActivePulls()) && (!hasActivePushes())) {
                _syncInProgress = false;
                finishedSync = true;
                strongDelegate = null;

                if (_delegate != null)
                    strongDelegate = _delegate.get();

                final AdobeDCXSyncController controller = this;
                if (strongDelegate != null) {
                    if (_delegateQueue != null) {

                        final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;

                        _delegateQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.controllerHasFinishedSync(controller);
                            }
                        });
                    } else {
                        final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                        _requestExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.controllerHasFinishedSync(controller);
                            }
                        });
                    }
                }

            }
        }

        if (finishedSync && kickAgain)
            kickSync();
    }

    private void startSyncGroupMonitor() {
        synchronized (this) {
            _monitor.startWithLocalAssets(_scannedLocalAssets);
            _monitorIsRunning = true;
        }
    }

    private void stopSyncGroupMonitor() {
        synchronized (this) {
            _monitor.stop();
            _monitorIsRunning = false;
        }
    }

    /**
     * Appends to the end of the pull queue without a duplicate check, and overwrites any stored
     * properties. If the href gives a null ID, nothing is queued.
     */
    private void addCompositeResourceToPull(AdobeStorageResource resource) {
        synchronized (this) {
            String compositeID = AdobeDCXSyncController.compositeIDFromHref(resource.href.toString());

            if (compositeID != null) {
                _compositeIDsToPull.add(compositeID);
                HashMap<String, Object> pullProperties = new HashMap<String, Object>();
                pullProperties.put(AdobeDCXSyncControllerPullHrefKey, resource.href.toString());
                pullProperties.put(AdobeDCXSyncControllerPullOperationTypeKey, AdobeDCXSyncControllerPullOperation.AdobeDCXSyncControllerPullFullComposite);
                _propertiesForPull.put(compositeID, pullProperties);
            }
        }
    }

    /**
     * Caller must hold the monitor; the lists are read without locking.
     */
    private boolean isCompositeUnresolved(String compositeID) {
        return (_unresolvedPulledCompositeIDs.contains(compositeID) ||
                _unresolvedPushedCompositeIDs.contains(compositeID));
    }

    /**
     * Asks the delegate for a composite and, when create is true and none exists, asks it to make
     * one from the stored pull href. With a delegate queue the calls run there while this thread
     * blocks on a lock and condition until the delegate returns, so callers must not hold the
     * controller monitor in a way the delegate queue also needs. Returns null when there is no
     * delegate or the delegate yields nothing.
     */
    private AdobeDCXComposite compositeForCompositeID(final String compositeID, final boolean create) {
        IAdobeDCXSyncControllerDelegate strongDelegate = null;

        // holds the delegate's answer when the delegate runs on the delegate queue
        class Output {
			boolean delegateReturned = false;
			AdobeDCXComposite composite = null;
		}

        final Output output = new Output();

        // get the delegate
        if (_delegate != null)
            strongDelegate = _delegate.get();

        // if a delegate exists
        if (strongDelegate != null) {
            // if no delegate queue exists, call the delegate directly
            if (_delegateQueue == null) {
                output.composite = strongDelegate.compositeForCompositeID(compositeID);

                // if the composite could not be retrieved and creation is specified
                if (output.composite == null && create) {
                    output.composite = strongDelegate.newCompositeWithID(compositeID, hrefForCompositeToPull(compositeID));
                }
            } else {
                final Lock delegateResultLock = new ReentrantLock();

                final Condition delegateResultCondition = delegateResultLock.newCondition();

                output.delegateReturned = false;

                final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                _delegateQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        output.composite = delegate.compositeForCompositeID(compositeID);

                        // The flag is set and signalled under the same lock the waiter holds
                        // between its check and its await, so the signal cannot be lost between
                        // them.
                        delegateResultLock.lock();
                        output.delegateReturned = true;
                        delegateResultCondition.signal();
                        delegateResultLock.unlock();
                    }
                });

                delegateResultLock.lock();
                try {
                    // The loop guards against spurious wakeups. An interrupt is only logged and
                    // the wait resumes, so this thread keeps waiting until the delegate task sets
                    // the flag; a delegate queue that never runs the task blocks the sync thread.
                    while (output.delegateReturned == false) {
                        try {
                            delegateResultCondition.await();
                        } catch (InterruptedException e) {
                            AdobeLogger.log(Level.DEBUG, "AdobeDCXSyncController.compositeForCompositeID", e.getMessage());
                        }
                    }
                } finally {
                    delegateResultLock.unlock();
                }

                // if the composite could not be retrieved and creation is specified
                if (output.composite == null && create) {
                    // The flag is reset before the second task is queued so the wait below cannot
                    // see the value left by the first call.
                    output.delegateReturned = false;
                    final AdobeDCXSyncController controller = this;
                    _delegateQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            // hrefForCompositeToPull takes the controller monitor on the delegate
                            // queue thread. It reads the pull properties map, so an ID with no
                            // stored properties makes that lookup fail.
                            output.composite = delegate.newCompositeWithID(compositeID, controller.hrefForCompositeToPull(compositeID));

                            delegateResultLock.lock();
                            output.delegateReturned = true;
                            delegateResultCondition.signal();
                            delegateResultLock.unlock();
                        }
                    });
                    delegateResultLock.lock();

                    try {
                        while (output.delegateReturned == false) {
                            try {
                                delegateResultCondition.await();
                            } catch (InterruptedException e) {
                                AdobeLogger.log(Level.DEBUG, "AdobeDCXSyncController.compositeForCompositeID", e.getMessage());
                            }
                        }
                    } finally {
                        delegateResultLock.unlock();
                    }
                }
            }
        }

        return output.composite;
    }

    /**
     * Adds a pending delete for a composite ID.
     *
     * @param compositeID The composite ID.
     * @remarks Composite deletes are initiated when an asset is deleted in the monitored sync group.
     * If you add a composite ID to the pending delete list, any corresponding composite objects are
     * deleted when the controller performs sync actions. Optionally, you can initiate deletions from your
     * app directly with this method.
     * <p>
     * If the mode is set to more restrictive modes, this method queues deletion ops until the
     * controller's mode is changed to allow sync processing.
     */
    public void addPendingDeleteForCompositeID(String compositeID) {
        synchronized (this) {
            _compositeIDsToDelete.add(compositeID);
        }
    }

    /**
     * Updates the controller and sync group with updates from the server immediately.
     *
     * @remarks The controller monitors changes in the specified managed storage sync group by
     * periodically querying the server and comparing its contents with its local IDMS data store.
     * You can force an immediate update using this method.
     */
    public void forceServerUpdate() {
        _monitor.update();
    }

    /**
     * Scans a sync group for changes in composite contents and adds.
     *
     * @throws Exception
     * @remarks The controller tracks operations that occur on objects bound to its sync group.
     * Here, you manually instruct the controller to process operations pending update and recalculate
     * its full IDMS database from the server if necessary. You can use this method if you want to temporarily
     * suspend the controller for some duration and then update it to track any changes.
     */
    private void forceManagedStorageUpdate() throws Exception {
        throw new Exception(DCXNotImplementedException);
    }

    /**
     * Migrates an existing {@link AdobeStorageResourceCollection} to the controller's resource bookkeeping.
     *
     * @param collection    The collection to track.
     * @param syncGroupName Extra internal data to associate with the collection.
     * @throws Exception
     * @remarks To migrate IDMS collections that are already tracked in the IDMS between versions of the SDK:
     * <p>
     * + Collect all resource collections to track, along with the IDMS clientData values they have in IDMS.
     * + Delete the collections from the application's IDMS database and/or the IDMS database on the server.
     * + From the delegate `prepareToStartController` call, using the URI of the resources in the object to detect whether the collection is bound to a sync controller.
     * + If so, call this for each migrated collection.
     */
    public void restoreTrackedCollection(AdobeStorageResourceCollection collection, String syncGroupName)
            throws Exception {
        throw new Exception(DCXNotImplementedException);
    }

    /**
     * Gets the collection tracked by the controller for a specific sync group.
     *
     * @param syncGroupName The sync group name.
     * @return The collection being tracked by the controller.
     * @throws Exception
     */
    public AdobeStorageResourceCollection getTrackedCollectionForSyncGroup(String syncGroupName) throws Exception {
        throw new Exception(DCXNotImplementedException);
    }

    /**
     * Indicates whether the controller is in synchronization with the DCX server.
     *
     * @return True if the controller is in sync with the server, false otherwise.
     */
    public boolean isInSync() {
        // The getters re-enter the monitor, which is reentrant. Unresolved composites count as out
        // of sync even with no requests running.
        synchronized (this) {
            // check for versions in either composites to pull or composites to push
            if (getCompositeIDsToPull().size() != 0 || getCompositeIDsToPush().size() != 0 ||
                    getUnresolvedPulledCompositeIDs().size() != 0 || getUnresolvedPushedCompositeIDs().size() != 0 ||
                    getCompositeIDsToDelete().size() != 0) {
                return false;
            }

            // in sync only if no requests are active
            return ((!hasActivePulls()) && (!hasActivePushes()));
        }
    }

    /**
     * Indicates whether the sync controller has pull requests in progress.
     *
     * @return True if the controller has any pending pull requests, false otherwise.
     */
    public boolean hasActivePulls() {
        synchronized (this) {
            boolean hasPulls = false;
            if (_activePullRequests != null && _activePullRequests.size() != 0) {
                hasPulls = true;
            }
            return hasPulls;
        }
    }

    /**
     * Indicates whether the sync controller has push requests in progress.
     *
     * @return True if the controller has any pending push requests, false otherwise.
     */
    public boolean hasActivePushes() {
        synchronized (this) {
            boolean hasPushes = false;
            if (_activePushRequests != null && _activePushRequests.size() != 0) {
                hasPushes = true;
            }
            return hasPushes;
        }
    }

    /**
     * Gets the server update frequency in milliseconds.
     *
     * @return The frequency in milliseconds.
     * @remarks The default value is 60000.
     */
    public long getServerUpdateFrequency() {
        synchronized (this) {
            return _serverUpdateFrequency;
        }
    }

    /**
     * Sets the server update frequency in milliseconds.
     *
     * @param serverUpdateFrequency The frequency in milliseconds.
     * @remarks The default value is 60000.
     */
    public void setServerUpdateFrequency(long serverUpdateFrequency) {
        synchronized (this) {
            _serverUpdateFrequency = serverUpdateFrequency;
        }
    }

    /**
     * Gets the controller's network status mask.
     *
     * @return Gets the sync controller's (@link AdobeNetworkStatusCode) network status mask
     * @remarks This tells the sync controller which network states permit sync.
     */
    public EnumSet<AdobeNetworkReachability.AdobeNetworkStatusCode> getSyncAllowedByNetworkStatusMask() {
        synchronized (this) {
            return _syncAllowedByNetworkStatusMask;
        }
    }

    /**
     * Sets the controller's network status mask. Default  is AdobeNetworkReachableViaWiFi
     *
     * @param syncAllowedByNetworkStatusMask The mask that indicates what network states permit sync.
     * @remarks When sync is suspended or resumed a
     * controllerHasDisabledSync or controllerHasEnabledSync is called on the delegate.
     */
    public void setSyncAllowedByNetworkStatusMask(EnumSet<AdobeNetworkReachability.AdobeNetworkStatusCode> syncAllowedByNetworkStatusMask) {
        synchronized (this) {
            _syncAllowedByNetworkStatusMask = syncAllowedByNetworkStatusMask;
            AdobeNetworkReachability.createAndGetNetworkReachability();
        }
    }

    //! Handler for network status changes.
    private void onNetworkStatus(AdobeNetworkReachability.AdobeNetworkStatusCode networkStatus) {
        IAdobeDCXSyncControllerDelegate strongDelegate = null;
        boolean enabling = false;
        boolean notifyDelegate = false;

        synchronized (this) {
            // if the currently active network connection is disallowed by the sync network this object can be configured by
            if (_syncAllowedByNetworkStatusMask.contains(networkStatus) == false) {
                // and sync enabled
                if (_syncAllowedByNetworkStatus) {
                    // cancel any pending operations
                    _syncAllowedByNetworkStatus = false;
                    cancelActivePulls();
                    cancelActivePushes();
                    enabling = false;
                    notifyDelegate = true;
                }
            } else {
                // else if sync is disabled
                if (_syncAllowedByNetworkStatus == false) {
                    // enable sync
                    _syncAllowedByNetworkStatus = true;
                    enabling = true;
                    notifyDelegate = true;
                }
            }
        }
        // if the delegate should be notified of the enable/disable
        if (notifyDelegate) {
            // get the strong delegate
            if (_delegate != null)
                strongDelegate = _delegate.get();

            final AdobeNetworkReachability.AdobeNetworkStatusCode status = networkStatus;
            // if enabling, notify the delegate of the enable and start synchronizing
            if (enabling) {
                if (strongDelegate != null) {
                    // if the delegate queue exists
                    if (_delegateQueue != null) {
                        final AdobeDCXSyncController controller = this;
                        final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                        // invoke the delegate on the delegate queue
                        _delegateQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.controllerHasEnabledSync(controller, status);
                            }
                        });
                    } else {
                        final AdobeDCXSyncController controller = this;
                        final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                        // invoke the delegate on the request executor
                        _requestExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                delegate.controllerHasEnabledSync(controller, status);
                            }
                        });
                    }
                }

                // do a server update and synchronize
                forceServerUpdate();

                // kick the sync
                kickSync();
            }
            // else notify the delegate of the disable
            else if (strongDelegate != null) {
                // if the delegate queue exists
                if (_delegateQueue != null) {
                    final AdobeDCXSyncController controller = this;
                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                    // invoke the delegate on the delegate queue

                    _delegateQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            delegate.controllerHasDisabledSync(controller, status);
                        }
                    });
                } else {
                    final AdobeDCXSyncController controller = this;
                    final IAdobeDCXSyncControllerDelegate delegate = strongDelegate;
                    // invoke the delegate on the request executor
                    _requestExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            delegate.controllerHasDisabledSync(controller, status);
                        }
                    });
                }
            }
        }
    }

    /**
     * Gets the status of network transport that permits sync.
     *
     * @return True if sync is allowed by the network status, false otherwise.
     */
    public boolean getSyncAllowedByNetworkStatus() {
        synchronized (this) {
            return _syncAllowedByNetworkStatus;
        }
    }

    /**
     * Gets the controller's minimal composite component test regex pattern filter.
     *
     * @return A copy of the pattern used to selectively filter which components on the server will be pulled as part
     * of minimal pulls, or null if none is set.
     */

    public Pattern getMinimalCompositeComponentTest() {
        synchronized (this) {
            // A fresh Pattern is compiled from the stored source, so callers do not get the stored
            // instance. Flags of the stored pattern are not carried over.
            return _minimalCompositeComponentTest == null ? null :
                    Pattern.compile(_minimalCompositeComponentTest.pattern());
        }
    }

    /**
     * Sets the controller's minimal composite component test regex pattern filter.
     *
     * @param minimalCompositeComponentTest The pattern used to selectively filter which components on the server will be pulled as part of minimal pulls.
     *                                      Any pattern used must correctly encode the trailing slash of directory names. Otherwise
     *                                      choose a pattern where the test is for files and the '.' character will match '/'.
     */

    void setMinimalCompositeComponentTest(Pattern minimalCompositeComponentTest) {
        synchronized (this) {
            _minimalCompositeComponentTest = minimalCompositeComponentTest;
        }
    }

    /**
     * Gets the maximum storage space occupied by composites in the controller's sync group (in megabytes).
     *
     * @return The maximum storage size in MB.
     */
    public long getMaxLocalStorageSizeInMB() {
        synchronized (this) {
            return _maxLocalStorageInMB;
        }
    }

    /**
     * Sets the maximum storage space occupied by composites in the controller's sync group (in megabytes).
     *
     * @param maxLocalStorageSizeInMB The maximum storage size in MB.
     * @throws Exception
     */
    public void setMaxLocalStorageSizeInMB(long maxLocalStorageSizeInMB) throws Exception {
        throw new Exception(DCXNotImplementedException);
    }

    /**
     * Gets the current amount of storage space occupied by composites in the controller's sync group (in megabytes).
     *
     * @throws Exception
     */
    public long getCurrentLocalStorageSizeInMB() throws Exception {
        throw new Exception(DCXNotImplementedException);
    }

    private static String compositeIDFromHref(String href) {
        // Takes the last non-empty path segment of the href as the composite ID. For example,
        // "a/b/proj1/" gives "proj1". If every segment is empty, such as "/", the result is an
        // empty string. The result is never null unless the split returns no parts.
        String projID = null;
        String[] urlComponents = href.split("/");

        // loop on the path components in reverse order
        // find the first component where there is a path
        // that component should be the project ID
        for (int i = urlComponents.length - 1; i >= 0; i--) {
            projID = urlComponents[i];

            if (projID.length() > 0)
                break;
        }

        return projID;
    }

    @Override
    public void monitorHasStartedUpdate(AdobeDCXSyncGroupMonitor monitor) {
        // do nothing
    }

    @Override
    public void monitorHasFinishedUpdate(AdobeDCXSyncGroupMonitor monitor) {

        synchronized (this) {

            // if there are composites pending to pull or delete
            if ((_compositeIDsToPull.size() != 0) || (_compositeIDsToDelete.size() != 0))
                // perform a sync
                kickSync();
        }
    }

    /**
     * Decides between an ordinary pull and a conflict. A remote change to a composite that has an
     * unresolved branch or a pending push is added to the conflict list instead of the pull queue.
     * kickSync is called while the monitor is held, which only queues work.
     */
    @Override
    public void assetWasUpdated(AdobeStorageResource resource, AdobeDCXSyncGroupMonitor monitor) {

        synchronized (this) {
            // convert the updated asset's href to a composite ID
            String compositeID = compositeIDFromHref(resource.href.toString());

            // this is a conflict if the composite is tagged as unresoved
            // or the composite has been discovered to have a change while a push is pending
            if (!_unresolvedPulledCompositeIDs.contains(compositeID) &&
                    !_unresolvedPushedCompositeIDs.contains(compositeID) &&
                    !_compositeIDsToPush.contains(compositeID)) {
                // pull the composite if there is not a conflict and the composite isn't
                // already conflicted
                if (!_conflictedCompositeIDs.contains(compositeID)) {
                    // The monitor is reentrant, so addCompositeResourceToPull can take it again
                    // here.
                    addCompositeResourceToPull(resource);
                    kickSync();
                }
            } else {
                if (!_conflictedCompositeIDs.contains(compositeID)) {
                    _conflictedCompositeIDs.add(compositeID);
                }
            }
        }
    }

    @Override
    public void assetWasAdded(AdobeStorageResource resource, AdobeDCXSyncGroupMonitor monitor) {
        // add the asset to the pull queue
        addCompositeResourceToPull(resource);

        // kick off a sync with the new additions to pull
        kickSync();
    }

    /**
     * A remote delete cancels queued push, pull and conflict work for the ID and queues a local
     * delete once. Active requests are not cancelled here.
     */
    @Override
    public void assetWasDeleted(AdobeStorageResource resource, AdobeDCXSyncGroupMonitor monitor) {
        // determine the composite ID fro the href
        String compositeID = compositeIDFromHref(resource.href.toString());

        if (compositeID != null) {
            synchronized (this) {
                // remove pending operations on the composite from all pending lists
                _compositeIDsToPush.remove(compositeID);
                _compositeIDsToPull.remove(compositeID);
                _propertiesForPull.remove(compositeID);
                _conflictedCompositeIDs.remove(compositeID);

                // add the composite ID to the list of composites to delete
                if (!_compositeIDsToDelete.contains(compositeID))
                    _compositeIDsToDelete.add(compositeID);
            }

            // kick the sync to delete the composite locally
            kickSync();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Assumes every notification sent here is a network status change carrying this key. A
        // missing entry throws when networkStatusCode is read.
        AdobeNotification notification = (AdobeNotification) data;

        AdobeNetworkReachability.AdobeNetworkStatus networkStatus =
                (AdobeNetworkReachability.AdobeNetworkStatus)
                        (notification.getInfo().get("AdobeNetworkReachabilityStatusKey"));

        onNetworkStatus(networkStatus.networkStatusCode);
    }

    /**
     * Fields are reset to defaults and then built up. The default mode is Suspended, so the
     * monitor does not start until setMode. The default mask allows sync only over WiFi, while
     * sync starts allowed until the first status notification. The request executor uses 10 core
     * and 10 max threads with a 100 ms keep-alive. Registering as an observer comes last, after
     * all state exists.
     */
    public AdobeDCXSyncController(String syncGroupName, AdobeStorageSession storageSession,
                                  IAdobeDCXSyncControllerDelegate delegate, ThreadPoolExecutor delegateQueue) {
        _delegate = null;
        _delegateQueue = null;
        _syncGroup = null;
        _session = null;
        _serverUpdateFrequency = 60000;

        _numConcurrentRequests = 10;
        _requestExecutor = null;
        _unInitialized = false;

        _monitor = null;
        _monitorIsRunning = false;

        _compositeIDsToPull = null;
        _compositeIDsToPush = null;
        _compositeIDsToDelete = null;
        _unresolvedPulledCompositeIDs = null;
        _unresolvedPushedCompositeIDs = null;
        _conflictedCompositeIDs = null;

        _lockedCompositeIDs = null;

        _activePushRequests = null;

        _activePullRequests = null;

        _propertiesForPull = null;
        _scannedLocalAssets = null;

        _mode = AdobeDCXSyncControllerMode.AdobeDCXSyncControllerSuspended;
        _syncInProgress = false;

        _syncAllowedByNetworkStatus = true;
        // With only WiFi in the mask, any other status disables sync when it is reported.
        _syncAllowedByNetworkStatusMask = EnumSet.of(AdobeNetworkReachability.AdobeNetworkStatusCode.AdobeNetworkReachableViaWiFi);

        _minimalCompositeComponentTest = null;
        _maxLocalStorageInMB = 0;
        _permitBackgroundExecution = true;

        // initialize the delegate
        _delegate = new WeakReference<IAdobeDCXSyncControllerDelegate>(delegate);

        // initialize the delegate queue
        _delegateQueue = delegateQueue;

        // save the sync group
        this._syncGroup = syncGroupName;
        // initialize the storage session
        _session = storageSession;

        // create a sync group monitor
        _monitor = AdobeDCXSyncGroupMonitor.assetMonitorForSyncGroup(syncGroupName, storageSession, this, null);

        _monitorIsRunning = false;

        // initialize the operation lists
        _compositeIDsToPull = new ArrayList<String>();
        _compositeIDsToPush = new ArrayList<String>();
        _compositeIDsToDelete = new ArrayList<String>();
        _unresolvedPulledCompositeIDs = new ArrayList<String>();
        _unresolvedPushedCompositeIDs = new ArrayList<String>();
        _conflictedCompositeIDs = new ArrayList<String>();
        _lockedCompositeIDs = new HashSet<String>();

        _activePushRequests = new HashMap<String, AdobeNetworkHttpTaskHandle>();
        _activePullRequests = new HashMap<String, AdobeNetworkHttpTaskHandle>();

        _propertiesForPull = new HashMap<String, Object>();
        _scannedLocalAssets = new ArrayList<AdobeStorageResource>();

        // initialize the request executor
        _requestExecutor = new AdobeNetworkHttpRequestExecutor(_numConcurrentRequests, _numConcurrentRequests, 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        // start network reachability if we have an application context
        if (AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext() != null)
            AdobeNetworkReachability.createAndGetNetworkReachability().startNotification(AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext());

        // register for various notifications
        AdobeLocalNotificationCenter notificationCenter = AdobeLocalNotificationCenter.getDefaultNotificationCenter();

        notificationCenter.addObserver(AdobeInternalNotificationID.AdobeNetworkStatusChangeNotification, this);
    }
}
