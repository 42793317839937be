/*
 * Names the fill classes a content layer can have: solid color, gradient, pattern or unknown.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.psd;

public enum AdobePSDPreviewContentLayerClass {
    AdobePSDPreviewContentLayerClassSolidColorFill,
    AdobePSDPreviewContentLayerClassGradientFill,
    AdobePSDPreviewContentLayerClassPatternFill,
    AdobePSDPreviewContentLayerClassUnknown
}
