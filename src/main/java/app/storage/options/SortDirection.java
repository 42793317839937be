/*
 * Ascending or descending order for sorting pages of storage items.
 */
package app.storage.options;

public enum SortDirection {
    ADOBE_STORAGE_ORDER_ASCENDING,
    ADOBE_STORAGE_ORDER_DESCENDING
}
