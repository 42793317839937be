/*
 * A minimal IPrinter that holds only an address, model, status and alias, alongside lookup tables
 * indexed by connection type. connectionTypes gives the type name and printerIcons the drawable
 * for the same index, so index 1 is "bluetooth" with the Bluetooth icon. Only the four stored
 * values come back through the IPrinter methods, while the remaining methods return null or false
 * or do nothing. The printer crosses component boundaries as a Parcel holding one four-entry
 * string array, with status turned into text and parsed back through FormatUtils.parseInt.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.FormatUtils;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.OptionSection;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageListener;
import com.torrofen.printservice.PrintItem;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrinterDetails;
import com.torrofen.printservice.PrinterFeature;
import com.torrofen.printservice.PrinterListener;

import java.util.List;
import java.util.Vector;

public class XPrinter implements Parcelable, IPrinter {

    /**
     *  connection type names by array index
     *  "wifi"        - 0
     *  "bluetooth"   - 1
     *  "remote"      - 2
     *  "cloud"       - 3
     *  "usb"         - 4
     *  "PHClient"    - 5
     *  "business"    - 6
     *  "wifidirect"  - 7
     */
    public static final String[] connectionTypes = {"wifi", "bluetooth", "remote", "cloud", "usb", "PHClient", "business", "wifidirect"};

    /**
     *  printerIcons[] is in the same order as connectionTypes[]
     */

    public static final int[] printerIcons = {
            R.drawable.icon_printer2_wf,
            R.drawable.icon_printer2_bt,
            R.drawable.icon_printer2,
            R.drawable.icon_printer2,
            R.drawable.icon_printer2_usb,
            R.drawable.icon_printer2_ph,
            R.drawable.icon_printer2_business,
            R.drawable.icon_printer2_wf
    };

    public String address;
    public String model;
    /**
     * A status code supplied by the creator, carried through the Parcel as text.
     */
    public int status;
    public String alias ;

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * model and alias start as null and are filled later through the public fields or setAlias.
     */
    public XPrinter(String address, int status) {
        super();

        this.address = address;
        this.model = null;
        this.status = status;
        alias = null;

    }

    /**
     * The listener is discarded, so no printer callbacks ever arrive.
     */
    @Override
    public void setListener(PrinterListener callerInterface) {

    }

    /**
     * Returns null rather than an empty list, and the same holds for getSections and getOptions,
     * so callers must check for null.
     */
    @Override
    public List<PrinterFeature> getFeatures() {
        return null;
    }

    @Override
    public List<OptionSection> getSections() {
        return null;
    }

    @Override
    public List<OptionValue> getOptions(OptionSection section) {
        return null;
    }

    @Override
    public OptionValue getSelectedOption(OptionSection section) {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getLocation() {
        return null;
    }

    /**
     * Always reports failure and changes nothing.
     */
    @Override
    public boolean setOption(OptionSection section, OptionValue what) {
        return false;
    }

    @Override
    public void setSizeRange(int minSize, int maxSize) {

    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public void requestPage(int page, PageListener callerInterface) {

    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Does nothing, so the print listener is never called.
     */
    @Override
    public void print(String priceCheck, Vector<PrintItem> ids, int from, PrintListener callerInterface) {

    }

    @Override
    public PrinterDetails getDetails() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fixed order is address, model, status, alias, and XPrinter(Parcel) reads by the same
        // indexes. A status of 3 travels as "3".
        String[] data = new String[4];
        data[0] = address;
        data[1] = model;
        data[2] = Integer.toString(status);
        data[3] = alias;
        dest.writeStringArray(data);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public XPrinter createFromParcel(Parcel source) {
            return new XPrinter(source);
        }

        @Override
        public XPrinter[] newArray(int size) {
            return new XPrinter[size];
        }
    };

    /**
     * Android's readStringArray needs an array of the same length as the one written, which is
     * four here.
     */
    public XPrinter(Parcel parcel) {
        String[] data = new String[4];
        parcel.readStringArray(data);

        address = data[0];
        model = data[1];
        // Turns the text form written by writeToParcel back into the status code.
        status = FormatUtils.parseInt(data[2]);
        alias = data[3];

    }
}
