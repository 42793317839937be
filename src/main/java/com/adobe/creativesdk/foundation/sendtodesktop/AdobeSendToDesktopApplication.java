package com.adobe.creativesdk.foundation.sendtodesktop;

import android.graphics.Bitmap;

import com.adobe.creativesdk.foundation.adobeinternal.sendtodesktop.AdobeSendToDesktopApplicationAdobeInternal;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;

/**
 * This class specifies the various Destination Applications to which the content needs to be sent
 */
public class AdobeSendToDesktopApplication {

    /**
     * Push content to 'Photoshop'
     */
    private static final String kAdobeSendToDesktopApplicationDestinationPushToPhotoshop = "AdobeSendToDesktopApplicationDestinationPushToPS";

    /**
     * Push content to 'Illustrator'
     */
    private static final String kAdobeSendToDesktopApplicationDestinationPushToIllustrator = "AdobeSendToDesktopApplicationDestinationPushToAI";

    /**
     * Push content to 'IndesignDesktopApplication'
     */
    private static final String kAdobeSendToDesktopApplicationDestinationPushToInDesign = "AdobeSendToDesktopApplicationDestinationPushToInDesign";

    /**
     * Copy CC files to your collection
     */
    private static final String kAdobeSendToDesktopApplicationDestinationCopyCC = "AdobeSendToDesktopApplicationDestinationCopyCC";

    /**
     * show more destination options under additional apps screen
     */
    private static final String kAdobeSendToDesktopApplicationDestinationMore = "AdobeSendToDesktopApplicationDestinationMore";

    /**
     * Behance destination
     */
    private static final String kAdobeSendToDesktopApplicationDestinationBehanceWIP = "AdobeSendToDesktopApplicationDestinationBehanceWIP";

    /**
     * Key denotes the sendToDesktop status
     */
    private static final String kAdobeSendToDesktopApplicationKeyCompleted = "AdobeSendToDesktopApplicationKeyCompleted";


    /**
     * Sends image data to the CC application specified by <code>requestedCCApplication</code>.
     *
     * @param imageObj - A Bitmap containing the image data.
     * @param requestedCCApplication - An AdobeCreativeCloudApplication enum constant that indicates the Creative Cloud application type in which the image data is opened.
     * @param fileType - String used as the name of the sent file.
     * @param listener - A callback object containing methods for "success" or "failure" responses.
     */

    public static void sendImage (Bitmap imageObj, AdobeCreativeCloudApplication requestedCCApplication,
                                  final String fileType, final IAdobeSendToDesktopCallBack listener) {
        // Delegates with null for the fourth argument, which the other public entry points also
        // pass in some position; this overload exposes no way to set it.
        AdobeSendToDesktopApplicationAdobeInternal.sendImage(imageObj, requestedCCApplication,fileType, null,listener);
    }


    /**
     * Sends raw data to the CC Application specified by <code>requestedCCApplication</code>. More generic than sendImage object.
     *
     * @param data - An array of bytes containing raw data for any file type.
     * @param filename - String with the MIME type of the data.
     * @param requestedCCApplication - An AdobeCreativeCloudApplication enum constant that indicates the Creative Cloud application type in which the image data is opened.
     * @param fileNameWithExtension - String that the Cloud Service will use to name the created file. The name should be compatible with the target CC Application.
     * @param listener - A callback object containing methods for "success" or "failure" responses.
     */
    public static void sendData (byte[] data, String filename, AdobeCreativeCloudApplication requestedCCApplication,
                                 String fileNameWithExtension, IAdobeSendToDesktopCallBack listener) {
        // The null goes in the fifth position here, after fileNameWithExtension, so the argument
        // order differs from sendImage and must be kept when editing either call.
        AdobeSendToDesktopApplicationAdobeInternal.sendData(data,filename,requestedCCApplication,fileNameWithExtension,null,listener);

    }


    /**
     * Sends an image to the CC application specified by <code>requestedCCApplication</code>.
     *
     * @param asset - An AdobeAssetFile instance that represents an image that is stored in Creative Cloud. The file type of this file may be incompatible with the destination app.
     * @param requestedCCApplication - An AdobeCreativeCloudApplication enum constant that indicates the Creative Cloud application type in which the image data is opened.
     * @param fileNameWithExtension - A String that will be used as a filename.
     * @param listener - A callback object containing methods for "success" or "failure" responses.
     */

    public static void sendAsset (AdobeAssetFile asset, AdobeCreativeCloudApplication requestedCCApplication,
                                  String fileNameWithExtension,IAdobeSendToDesktopCallBack listener) {

        // Here the null sits in the third position, before fileNameWithExtension, unlike sendData
        // and sendLocalFile where the file name comes before the null.
        AdobeSendToDesktopApplicationAdobeInternal.sendAsset(asset,requestedCCApplication,null,fileNameWithExtension,listener);
    }


    /**
     * Sends the file specified by <code>path</code> to the CC application specified by <code>requestedCCApp</code>.
     *
     * @param path - A String with the path of a local file. The file type of this file may be incompatible with the destination app.
     * @param fileType - A String that contains a file type identifier that identifies the file type in which the image is opened.
     * @param requestedCCApplication - An AdobeCreativeCloudApplication enum constant that indicates the Creative Cloud application type in which the image is opened.
     * @param fileNameWithExtension - A String that will be used as a filename. The name should be compatible with the target Creative Cloud application.
     * @param completion - A callback object containing methods for "success" or "failure" responses.
     */

    public static void sendLocalFile (String path, String fileType, AdobeCreativeCloudApplication requestedCCApplication,
                                      String fileNameWithExtension, IAdobeSendToDesktopCallBack completion) {
        // Passes the path and fileType straight through with null as the fifth argument; no
        // checking of the path or type happens in this class.
        AdobeSendToDesktopApplicationAdobeInternal.sendLocalFile(path,fileType,requestedCCApplication,fileNameWithExtension,null,completion);
    }

}
