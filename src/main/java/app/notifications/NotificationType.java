/*
 * Lists the notification names that can be posted and observed through NotificationCenter, since
 * the enum implements its marker interface. Each constant is a distinct key: NotificationCenter
 * keeps a separate observer list per constant, so posting one never reaches observers of another.
 * The constants are grouped by area, covering authentication, storage asset selection and paging,
 * upload sessions, photo data sources, file and collaboration refreshes, cloud selection, and
 * service disconnection.
 */
package app.notifications;

public enum NotificationType implements NotificationName
{

    AdobeAuthLoginNotification,
    AdobeAuthLoginExternalNotification,
    AdobeAuthLogoutNotification,
    AdobeAuthContiuableEventNotification,

    AdobeStorageSelectedAssetAssetCountChangeNotification,
    AdobeStorageSelectedAssetMultiselectModeDidChangeNotification,
    CCContainerViewControllerEndRefreshNotification,
    AdobeStorageDataSourceDidLoadNewPageNotification,
    AdobeNetworkStatusChangeNotification,


    // Uploader ================

    AdobeStorageLocalAssetUploadSessionStarted,
    /**
     * Upload session events; like every constant here they carry no data, so any details travel in
     * the notification's user info map.
     */
    AdobeStorageLocalAssetUploadStatusChange,
    AdobeStorageLocalAssetUploadSessionHandleUICancelAction,
    AdobeStorageLocalAssetUploadSessionCancelled,
    AdobeStorageLocalAssetUploadSessionCompleted,

    /**
     * This notification is fired when the storage service is disconnected
     */
    AdobeStorageServiceDisconnectedNotification,

    // Photos ================

    AdobePhotoCollectionsDataSourceDidLoadNewPageNotification,
    AdobePhotoAssetsDataSourceDidLoadNewPageNotification,


    AdobeAssetViewNavigateToCollectionNotification,

    AdobeCCFilesForceRefreshAssetsList,
    AdobeCCFilesUploadSessionStarted,
    AdobeCCFilesUploadSessionCancelled,
    AdobeCCFilesUploadSessionComplete,
    AdobeCCFilesUploadSessionStorageFull,


    AdobeLibraryOneUpControllerInitialized,
    AdobeMobilePackageOneUpControllerInitialized,
    AdobeAppOrientationConfigurationChanged,



    AdobeAssetEditProgressChanged,
    AdobeAssetHideMenu,
    AdobeAssetShowMenu,
    AdobeDataSourceReady,
    AdobeUxTabDataSourceChanged,



    AdobeCCFilesRefreshNotificationCount,

    AdobeCCFilesNotificationRefreshInvitation,
    AdobeCCFilesNotificationRefreshActivity,
    AdobeCCFilesNotificationRefreshCommentCount,
    AdobeCCFilesNotificationRefreshComment,

    AdobeCCFilesCollaborationChangeTitleToCollaborator,

    AdobeCCFilesCollaborationChangeTitleToTargetAsset,

    /**
     * Cloud manager events, with distinct keys for changes to the cloud list and to the default
     * cloud.
     */
    AdobeCloudManagerCloudsUpdatedNotification,
    AdobeCloudManagerDefaultCloudUpdatedNotification,

    AdobeEntitlementServiceDisconnectedNotification,
    AdobeEntilementUserProfileDataFetchNotification,

    AdobeImageServiceDisconnectedNotification,
    AdobePhotoServiceDisconnectedNotification,
    AdobeNotificationServiceDisconnectedNotification,



    AdobeNotificationManagerSwitchedToPublicCloudNotification,
    AdobeNotificationManagerSwitchedToPrivateCloudNotification,
    AdobeNotificationManagerNotificationSwitchChange,
    AdobeNotificationLibraryRoleChange,
    AdobeNotificationLibraryDeleted,
    /**
     * Adding constants after this one keeps the ordinal values of the existing ones unchanged.
     */
    AdobeNotificationContinualActivityClosed
}
