package app.storage.options;

public enum SortField {
    /**
     * Sort keys for storage listings.
     */
    ADOBE_STORAGE_ORDER_BY_NAME,
    ADOBE_STORAGE_ORDER_BY_MODIFIED,
    /**
     * Order in which the asset appears in the listing
     */
    ADOBE_STORAGE_ORDER_BY_ORDINAL
}
