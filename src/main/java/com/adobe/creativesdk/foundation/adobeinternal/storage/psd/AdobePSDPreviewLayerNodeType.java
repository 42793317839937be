/*
 * Lists seven kinds of layer node; the text and background kinds have no matching type string
 * among the composite constants.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.psd;

public enum AdobePSDPreviewLayerNodeType {
    AdobePSDPreviewLayerNodeTypePixelsLayer,
    AdobePSDPreviewLayerNodeTypeTextLayer,
    AdobePSDPreviewLayerNodeTypeLayerGroup,
    AdobePSDPreviewLayerNodeTypeContentLayer,
    AdobePSDPreviewLayerNodeTypeBackgroundLayer,
    AdobePSDPreviewLayerNodeTypeAdjustmentLayer,
    AdobePSDPreviewLayerNodeTypeUnknown
}
