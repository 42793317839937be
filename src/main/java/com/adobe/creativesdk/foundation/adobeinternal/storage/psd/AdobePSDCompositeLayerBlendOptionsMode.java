/*
 * Gives the same 28 blend modes as the composite's mode strings, with matching names, as enum
 * constants. The enum holds no string of its own, so converting between a mode string and a
 * constant needs separate mapping code.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.psd;

public enum AdobePSDCompositeLayerBlendOptionsMode {
    AdobePSDCompositeLayerBlendOptionsModeDissolve,
    AdobePSDCompositeLayerBlendOptionsModeDarken,
    AdobePSDCompositeLayerBlendOptionsModeMultiply,
    AdobePSDCompositeLayerBlendOptionsModeColorBurn,
    AdobePSDCompositeLayerBlendOptionsModeLinearBurn,
    AdobePSDCompositeLayerBlendOptionsModeDarkerColor,
    AdobePSDCompositeLayerBlendOptionsModeLighten,
    AdobePSDCompositeLayerBlendOptionsModeScreen,
    AdobePSDCompositeLayerBlendOptionsModeColorDodge,
    AdobePSDCompositeLayerBlendOptionsModeLinearDodge,
    AdobePSDCompositeLayerBlendOptionsModeLighterColor,
    AdobePSDCompositeLayerBlendOptionsModeOverlay,
    AdobePSDCompositeLayerBlendOptionsModeSoftLight,
    AdobePSDCompositeLayerBlendOptionsModeHardLight,
    AdobePSDCompositeLayerBlendOptionsModeVividLight,
    AdobePSDCompositeLayerBlendOptionsModeLinearLight,
    AdobePSDCompositeLayerBlendOptionsModePinLight,
    AdobePSDCompositeLayerBlendOptionsModeHardMix,
    AdobePSDCompositeLayerBlendOptionsModeDifference,
    AdobePSDCompositeLayerBlendOptionsModeExclusion,
    AdobePSDCompositeLayerBlendOptionsModeSubtract,
    AdobePSDCompositeLayerBlendOptionsModeDivide,
    AdobePSDCompositeLayerBlendOptionsModeHue,
    AdobePSDCompositeLayerBlendOptionsModeSaturation,
    AdobePSDCompositeLayerBlendOptionsModeColor,
    AdobePSDCompositeLayerBlendOptionsModeLuminosity,
    AdobePSDCompositeLayerBlendOptionsModePassThrough,
    /**
     * Normal is declared last, so its ordinal is 27 while its string comes first among the
     * constants; code must not rely on ordinals lining up with that list.
     */
    AdobePSDCompositeLayerBlendOptionsModeNormal,
}
