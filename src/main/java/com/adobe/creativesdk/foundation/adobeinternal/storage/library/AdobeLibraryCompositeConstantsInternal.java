/*
 * Holds string and integer constants shared by library classes: the composite's media type and
 * manifest version, a namespace, group name, rendition file type and content type, a domain list,
 * and keys naming properties and child nodes inside the composite's manifest. Every member is
 * public static final and read directly, and the class holds no state and defines no methods.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.library;

/**+
 * Static class for general constants definition for library related classes
 */
public class AdobeLibraryCompositeConstantsInternal {
	//region Library related constants
	public static final String AdobeLibraryCompositeTypeValue = "application/vnd.adobe.library+dcx";
	public static final int AdobeLibraryManifestVersion = 1;
	public static final String AdobeLibraryNamespace = "library";
	public static final String AdobeLibraryDCXGroupName = "adobe-libraries";
	public static final String AdobeLibraryRenditionFileExtension = "png";
	public static final String AdobeLibraryRenditionContentType = "image/png";
	/**
	 * Each entry begins with a dot, so the entries read as domain suffixes rather than full host
	 * names.
	 */
	public static final String[] AdobeLibraryWhitelistedDomains = {".adobe.com",".adobe.io", ".fotolia.net"};
	//endregion
	
	//region Library composite node constants
	public static final String AdobeLibraryCompositeCategoryKey = "library#category";
	/**
	 * Property keys here share the "library#" prefix, which is AdobeLibraryNamespace followed by
	 * '#'.
	 */
	public static final String AdobeLibraryCompositeCreatedKey = "library#created";
	public static final String AdobeLibraryCompositeModifiedKey = "library#modified";
	public static final String AdobeLibraryCompositeVersionKey = "library#version";
	/**
	 * Plain child node names with no namespace prefix, unlike the property keys above them.
	 */
	public static final String AdobeLibraryCompositeCategoriesNodeName = "categories";
	public static final String AdobeLibraryCompositeElementsNodeName = "elements";
	//endregion
	
	//region Library composite element node constants
	public static final String AdobeLibraryCompositeRepresentationOrderKey = "library#representationOrder";
	//endregion
	
	//region Library composite representation node constants
	public static final String AdobeLibraryCompositeRepresentationRelationshipKey = "library#rel";
	public static final String AdobeLibraryCompositeRepresentationLinkURLKey = "library#linkurl";
	public static final String AdobeLibraryCompositeRepresentationLinkContentTypeKey = "library#linktype";
	public static final String AdobeLibraryCompositeRepresentationLinkContentLengthKey = "library#length";
	public static final String AdobeLibraryCompositeRepresentationWidthKey = "library#width";
	public static final String AdobeLibraryCompositeRepresentationHeightKey = "library#height";
	/**
	 * Unprefixed counterparts of the library#width and library#height keys just above.
	 */
	public static final String AdobeLibraryCompositeRepresentationOldWidthKey = "width";
	public static final String AdobeLibraryCompositeRepresentationOldHeightKey = "height";
	public static final String AdobeLibraryCompositeRepresentationFullSizeKey = "library#isfullSize";
	/**
	 * A marker value rather than a key, unlike its neighbours in this region.
	 */
	public static final String AdobeLibraryCompositeRepresentationLinkFailedToDownload = "ERROR";
	/**
	 * A media type string of the same form as AdobeLibraryCompositeTypeValue, not a property key.
	 */
	public static final String AdobeLibraryRepresentationLinkType = "application/vnd.adobe.library.link+dcx";
	//endregion
}
