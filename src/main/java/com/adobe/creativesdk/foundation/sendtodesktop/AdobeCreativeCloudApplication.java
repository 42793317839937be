package com.adobe.creativesdk.foundation.sendtodesktop;

/**
 * This class  specifies the various Destination Applications(CC) to which the content needs to be send
 */
public enum AdobeCreativeCloudApplication {

    AdobeUnknownCreativeCloud(0), /* Unknown application */
    AdobePhotoshopCreativeCloud(1),
    AdobeIllustratorCreativeCloud(2),
    AdobeInDesignCreativeCloud(3);

    /**
     * Fixed per constant at construction; getValue exposes it as the integer form of the
     * application, and 0 stands for an unknown application.
     */
    private int id; /* Unique identifier */

    private AdobeCreativeCloudApplication(int id){
        this.id = id;
    }

    /**
     * This method is to fetch the identifier associated with the invoked Enum value.
     *
     * @return value- The integer associated with the Enum values.
     */
    public int getValue() {
        return this.id;
    }

}
