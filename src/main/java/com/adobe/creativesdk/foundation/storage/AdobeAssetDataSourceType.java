package com.adobe.creativesdk.foundation.storage;

/**
 * Types of data source for asset manager
 */
public enum AdobeAssetDataSourceType {
    /**
     * File data source.
     */
    AdobeAssetDataSourceFiles,
    /**
     * Photo data source.
     */
    AdobeAssetDataSourcePhotos,
    /**
     * PSMix data source.
     */
    AdobeAssetDataSourcePSMix,
    /**
     * Compositions data source.
     */
    AdobeAssetDataSourceCompositions,
    /**
     * Draw data source.
     */
    AdobeAssetDataSourceDraw,
    /**
     * Sketches data source.
     */
    AdobeAssetDataSourceSketches,
    /**
     * Library data source.
     */
    AdobeAssetDataSourceLibrary
}
