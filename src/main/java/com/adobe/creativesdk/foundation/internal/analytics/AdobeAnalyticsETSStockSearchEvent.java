/*
 * Builds a stock browser search event for a caller-chosen action, recording the keyword when
 * present plus filter, sort order, orientation filter and a fixed grid view type.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

public class AdobeAnalyticsETSStockSearchEvent extends AdobeAnalyticsETSEvent {

    public AdobeAnalyticsETSStockSearchEvent(String action_type,String searchString,String orientationFilterString, String searchOrderString,String searchFilterString) {
        super(action_type);
        this._data.put("env.com.name", "stock_browser");

        // Only the keyword is null-checked; the filter, sort and orientation values are written
        // without a check.
        if (searchString != null) {
            this._data.put("ui.search_keyword", searchString);
        }

        this._data.put("app.filter",searchFilterString);
        this._data.put("app.sort", searchOrderString);
        this._data.put("app.orientation_filter", orientationFilterString);
        this._data.put( "ui.view_type","grid");
    }
}
