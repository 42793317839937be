/*
 * Bundles one library analytics event: its name, the library, element and representation it
 * concerns, and optional start and end timestamp strings. Callers fill it through the public
 * constructor or the setters, in any order. They then call trackAction, which reads the field
 * values at that moment and hands them to AdobeLibraryAnalyticsReporter.trackAction.
 */
package com.adobe.creativesdk.foundation.adobeinternal.storage.library;

import com.adobe.creativesdk.foundation.storage.AdobeLibraryComposite;
import com.adobe.creativesdk.foundation.storage.AdobeLibraryElement;
import com.adobe.creativesdk.foundation.storage.AdobeLibraryException;
import com.adobe.creativesdk.foundation.storage.AdobeLibraryRepresentation;

public class AdobeLibraryAnalyticsOperation {
    /**
     * Both timestamps stay null unless their setters are called, because neither constructor fills
     * them.
     */
    private String _eventStartDateTime = null;
    private String _eventEndDateTime = null;

    /**
     * Package-private, so only code in this package can start from an empty operation whose fields
     * are all null.
     */
    AdobeLibraryAnalyticsOperation(){

    }

    /**
     * Stores the four arguments as given, null included. Callers must catch or declare
     * AdobeLibraryException because the signature lists it.
     */
    public AdobeLibraryAnalyticsOperation(String eventName,AdobeLibraryComposite library, AdobeLibraryElement element,
                                   AdobeLibraryRepresentation representation) throws AdobeLibraryException {
        _eventName = eventName;
        _library = library;
        _element = element;
        _representation = representation;
    }

    public void setEventName(String eventName) {
        _eventName = eventName;
    }

    public void setLibrary(AdobeLibraryComposite _library) {
        this._library = _library;
    }

    public void setElement(AdobeLibraryElement _element) {
        this._element = _element;
    }

    public void setRepresentation(AdobeLibraryRepresentation _representation) {
        this._representation = _representation;
    }

    public void setEventStartDateTime(String eventStartDateTime) {
        this._eventStartDateTime = eventStartDateTime;
    }

    public void setEventEndDateTime(String eventEndDateTime) {
        this._eventEndDateTime = eventEndDateTime;
    }

    private String _eventName;

    private AdobeLibraryComposite _library;

    private AdobeLibraryElement _element;

    private AdobeLibraryRepresentation _representation;

    public String getEventName() {
        return _eventName;
    }

    public AdobeLibraryComposite getLibrary() { return _library; }

    public AdobeLibraryElement getElement() {
        return _element;
    }

    public AdobeLibraryRepresentation getRepresentation() {
        return _representation;
    }

    public String getEventStartDateTime() {
        return _eventStartDateTime;
    }

    public String getEventEndDateTime() {
        return _eventEndDateTime;
    }

    /**
     * The two nulls fill the reporter's fifth and sixth parameters, which this class has no fields
     * for. Calling again after a setter reports the changed values.
     */
    public void trackAction()
    {
        AdobeLibraryAnalyticsReporter.trackAction(_eventName, _library, _element, _representation, null, null, _eventStartDateTime, _eventEndDateTime);
    }

}
