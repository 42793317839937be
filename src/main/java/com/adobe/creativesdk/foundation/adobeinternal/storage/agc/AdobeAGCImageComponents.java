/*
 * Holds an ordered, growable list of AdobeAGCImageComponent entries that callers append to and
 * read back by position. Because lookups go straight to the ArrayList, an index outside 0 to
 * getSize() - 1 throws.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.agc;

import java.util.ArrayList;

public class AdobeAGCImageComponents {

    private ArrayList<AdobeAGCImageComponent> imageComponents;

    public AdobeAGCImageComponents() {
        this.imageComponents = new ArrayList<AdobeAGCImageComponent>();
    }

    public void addImageComponent(AdobeAGCImageComponent imageComponent) {
        this.imageComponents.add(imageComponent);
    }

    public AdobeAGCImageComponent getImageComponent(int index) {
        return this.imageComponents.get(index);
    }

    public int getSize() {
        return this.imageComponents.size();
    }

}
