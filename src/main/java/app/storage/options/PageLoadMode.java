package app.storage.options;

/**
 * Defines the mode in which the next page will be loaded
 */
public enum PageLoadMode {
        /**
         * First page, next page added after the loaded items, or next page replacing them.
         */
        AdobeStorageFirstPage,
        AdobeStorageNextPageAppend,
		AdobeStorageNextPageReplace
}
