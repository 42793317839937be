/*
 * Builds a stock browser event for a caller-chosen action, recording the asset id when present, a
 * fixed grid view type and the sort order.
 */
package com.adobe.creativesdk.foundation.internal.analytics;

public class AdobeAnalyticsETSStockAssetEvent extends AdobeAnalyticsETSEvent {

    public AdobeAnalyticsETSStockAssetEvent(String action_type,String assetID, String sortOrder) {
        super(action_type);
        this._data.put("env.com.name", "stock_browser");
        if (assetID != null) {
            this._data.put("content.id", assetID);
        }
        this._data.put( "ui.view_type","grid");
        this._data.put("app.sort",sortOrder);

    }
}
