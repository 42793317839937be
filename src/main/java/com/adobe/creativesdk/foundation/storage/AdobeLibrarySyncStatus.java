package com.adobe.creativesdk.foundation.storage;

import java.util.Date;

/**
 * AdobeLibrarySyncStatus is a class which reports the sync status of a library.
 *
 */
public class AdobeLibrarySyncStatus {

    private Date lastSyncTime = null;
    private boolean syncing = false;

    /**
     * Get the last sync time.
     * @return the last sync time.
     */

    public Date getLastSyncTime() {return (lastSyncTime == null) ? null : new Date(lastSyncTime.getTime());}
    
    /**
     * Return whether or not the library is currently syncing.
     * @return a value indicating whether or not the library is currently syncing.
     */
    
    public boolean isSyncing() {return this.syncing;}

    /**
     * Stores the caller's Date directly, whereas the getter hands out a copy, so a later change to
     * the passed Date still shows through.
     */
    void setLastSyncTime(Date lastSyncTime) {this.lastSyncTime = lastSyncTime;}
    
    void setSyncing(boolean syncing) {this.syncing = syncing;}

}
