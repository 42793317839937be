/*
 * Collects the string keys and values used to read and write a PSD composite's JSON: node ids,
 * bounds and color fields, layer type and fill class values, blend option keys with 28 blend mode
 * names, mask settings, and version and layer comp fields. Each is a public static final String
 * set from a literal or from another such constant. That makes it a compile-time constant that
 * Java copies into every class using it, so changing a value means recompiling those classes too.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.psd;

/**
 * Holds only static constants and keeps no instance state, though the implicit public constructor
 * still allows instances.
 */
public class AdobePSDCompositeConstants {
    // constants used in composite
    public static final String AdobePSDCompositePreviewManifestFileName = "preview.manifest";
    public static final String AdobePSDCompositeLayerCompsNodeId = "layerComps";
    public static final String AdobePSDCompositeLayersNodeId = "layers";
    /**
     * Field names for the four edges inside a bounds dictionary, such as one found under the
     * "psd#bounds" key.
     */
    public static final String AdobePSDCompositeBoundsTopKey = "top";
    public static final String AdobePSDCompositeBoundsLeftKey = "left";
    public static final String AdobePSDCompositeBoundsRightKey = "right";
    public static final String AdobePSDCompositeBoundsBottomKey = "bottom";
    public static final String AdobePSDCompositeSourceLinkKey = "source";
    public static final String AdobePSDCompositeLinkHrefKey = "href";
    /**
     * The same "psd#bounds" string serves below as the pixels bounds key (by alias) and the mask
     * bounds key (by literal), so all three name the same field.
     */
    public static final String AdobePSDCompositePSDBoundsKey = "psd#bounds";
    /**
     * Key for a color entry, followed by its channel keys; the string "color" is also the Color
     * blend mode value below, so a key match and a mode match on "color" are different checks.
     */
    public static final String AdobePSDCompositeColorKey = "color";
    public static final String AdobePSDCompositeColorRedKey = "red";
    public static final String AdobePSDCompositeColorGreenKey = "green";
    public static final String AdobePSDCompositeColorBlueKey = "blue";
    /**
     * The four strings after this key are the only layer type values defined here: pixels, group,
     * adjustment and fill; none is defined for the text or background node types.
     */
    public static final String AdobePSDCompositeLayerTypeKey = "psd#type";
    public static final String AdobePSDCompositeLayerTypePixelsKey = "layer";
    public static final String AdobePSDCompositeLayerTypeGroupKey = "layerSection";
    public static final String AdobePSDCompositeLayerTypeAdjustmentKey = "adjustmentLayer";
    public static final String AdobePSDCompositeLayerTypeFillKey = "contentLayer";
    /**
     * Fill data sits under "psd#properties" and its "class" is paired with "solidColorLayer", the
     * only fill class string defined, while the content layer class enum also lists gradient and
     * pattern fills.
     */
    public static final String AdobePSDCompositeLayerFillDataKey  = "psd#properties";
    public static final String AdobePSDCompositeLayerFillClassKey  = "class";
    public static final String AdobePSDCompositeLayerFillClassSolidKey = "solidColorLayer";
    public static final String AdobePSDCompositeLayerComponentPixelsKey  = "pixelLayer";
    public static final String AdobePSDCompositeLayerComponentMaskKey  = "pixelMask";
    public static final String AdobePSDCompositeLayerVisibleKey  = "psd#visible";
    public static final String AdobePSDCompositeLayerIdKey = "psd#layerId";
    public static final String AdobePSDCompositeLayerCompIdKey = "psd#layerCompId";
    public static final String AdobePSDCompositeLayerPixelsDataKey  = "psd#pixelLayer";

    /**
     * Aliases of constants above, so changing "pixelLayer" or "psd#bounds" there changes these as
     * well.
     */
    public static final String AdobePSDCompositeLayerPixelsRelKey  = AdobePSDCompositeLayerComponentPixelsKey;
    public static final String AdobePSDCompositeLayerPixelsBoundsKey  = AdobePSDCompositePSDBoundsKey;
    /**
     * Mask keys mirror the pixel keys, but the relation key is a separate literal equal to the
     * component mask key rather than an alias, so editing one does not change the other.
     */
    public static final String AdobePSDCompositeLayerMaskDataKey  = "psd#pixelMask";
    public static final String AdobePSDCompositeLayerMaskRelKey  = "pixelMask";
    public static final String AdobePSDCompositeLayerMaskBoundsKey  = "psd#bounds";
    public static final String AdobePSDCompositeLayerBlendOptionsKey = "psd#blendOptions";
    /**
     * Key for the mode inside the blend options object; the 28 mode names that follow are its
     * values.
     */
    public static final String AdobePSDCompositeLayerBlendOptionsModeKey = "mode";
    /**
     * Normal comes first here, but the blend mode enum declares it last, so the two lists do not
     * share an order.
     */
    public static final String AdobePSDCompositeLayerBlendOptionsModeNormal = "normal";
    public static final String AdobePSDCompositeLayerBlendOptionsModeDissolve = "dissolve";
    public static final String AdobePSDCompositeLayerBlendOptionsModeDarken = "darken";
    public static final String AdobePSDCompositeLayerBlendOptionsModeMultiply = "multiply";
    public static final String AdobePSDCompositeLayerBlendOptionsModeColorBurn = "colorBurn";
    public static final String AdobePSDCompositeLayerBlendOptionsModeLinearBurn = "linearBurn";
    public static final String AdobePSDCompositeLayerBlendOptionsModeDarkerColor = "darkerColor";
    public static final String AdobePSDCompositeLayerBlendOptionsModeLighten = "lighten";
    public static final String AdobePSDCompositeLayerBlendOptionsModeScreen = "screen";
    public static final String AdobePSDCompositeLayerBlendOptionsModeColorDodge = "colorDodge";
    public static final String AdobePSDCompositeLayerBlendOptionsModeLinearDodge = "linearDodge";
    public static final String AdobePSDCompositeLayerBlendOptionsModeLighterColor = "lighterColor";
    public static final String AdobePSDCompositeLayerBlendOptionsModeOverlay = "overlay";
    public static final String AdobePSDCompositeLayerBlendOptionsModeSoftLight = "softLight";
    public static final String AdobePSDCompositeLayerBlendOptionsModeHardLight = "hardLight";
    public static final String AdobePSDCompositeLayerBlendOptionsModeVividLight = "vividLight";
    public static final String AdobePSDCompositeLayerBlendOptionsModeLinearLight = "linearLight";
    public static final String AdobePSDCompositeLayerBlendOptionsModePinLight = "pinLight";
    public static final String AdobePSDCompositeLayerBlendOptionsModeHardMix = "hardMix";
    public static final String AdobePSDCompositeLayerBlendOptionsModeDifference = "difference";
    public static final String AdobePSDCompositeLayerBlendOptionsModeExclusion = "exclusion";
    public static final String AdobePSDCompositeLayerBlendOptionsModeSubtract = "subtract";
    public static final String AdobePSDCompositeLayerBlendOptionsModeDivide = "divide";
    public static final String AdobePSDCompositeLayerBlendOptionsModeHue = "hue";
    public static final String AdobePSDCompositeLayerBlendOptionsModeSaturation = "saturation";
    public static final String AdobePSDCompositeLayerBlendOptionsModeColor = "color";
    public static final String AdobePSDCompositeLayerBlendOptionsModeLuminosity = "luminosity";
    public static final String AdobePSDCompositeLayerBlendOptionsModePassThrough = "passThrough";
    /**
     * Opacity is read from the same blend options object as the mode.
     */
    public static final String AdobePSDCompositeLayerBlendOptionsOpacityKey = "opacity";
    /**
     * Mask setting keys: enabled, linked, density and feather.
     */
    public static final String AdobePSDCompositeLayerMaskEnabledKey = "enabled";
    public static final String AdobePSDCompositeLayerMaskLinkedKey = "linked";
    public static final String AdobePSDCompositeLayerMaskDensityKey = "density";
    public static final String AdobePSDCompositeLayerMaskFeatherKey = "feather";
    /**
     * Keys for the composite version, the applied layer comp id and the layer id list.
     */
    public static final String AdobePSDCompositeVersionKey = "psd#version";
    public static final String AdobePSDCompositeAppliedLayerCompKey = "psd#appliedLayerCompId";
    public static final String AdobePSDCompositeLayerCompLayerIdsKey = "psd#layerIds";
}
