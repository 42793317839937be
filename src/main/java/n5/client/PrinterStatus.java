/*
 * Holds the client's last known printer and service state in static fields shared across the
 * process. ReplyHandler fills it from service replies, PrinterStatusMonitor from status
 * broadcasts, and the ready receivers and N5Connection set the ready flag, while
 * PrinterStatusQuery reads it. Until a setter runs, flags read false, the temperature 0.0 and the
 * ids null.
 */
package n5.client;

/**
 * Contains static info at runtime on the current status of the printer.
 * 
 */
public class PrinterStatus {

    /**
     * Set by the ready and not-ready receivers and by PLATFORM_AVAILABLE replies, and cleared by
     * N5Connection when the service disconnects.
     */
    private static boolean n5Ready;
    private static boolean printDone;
    /**
     * The six printer flags from here down are written by two paths with different rules:
     * broadcasts keep old values for missing extras, replies reset missing ones to false.
     */
    private static boolean coverOpen;
    private static boolean platenOpen;
    private static boolean paperOut;
    private static boolean overTemp;
    private static boolean hardwareFault;
    private static double temperature;
    private static String serviceId;
    /**
     * Kept by reference exactly as passed to the setter, so later changes to that array show up
     * here.
     */
    private static String[] microcontrollerIds;
    private static String keymapId;
    private static boolean docked;

    public static double getTemperature() {
        return temperature;
    }

    public static String getServiceId() {
        return serviceId;
    }

    public static String[] getMicrocontrollerIds() {
        // Returns the stored array itself, not a copy, so callers see and can alter the shared
        // value.
        return microcontrollerIds;
    }

    public static String getKeymapId() {
        return keymapId;
    }

    public static boolean getDocked() {
        return docked;
    }

    /**
     * Keeps the temperature the service last reported.
     */
    public static void setTemperature(double temp) {
        temperature = temp;
    }

    public static void setServiceId(String id) {
        serviceId = id;
    }

    public static void setN5Ready(boolean n5Ready) {
        PrinterStatus.n5Ready = n5Ready;
    }

    public static void setMicrocontrollerIds(String[] ids) {
        microcontrollerIds = ids;
    }

    public static boolean getN5Ready() {
        return n5Ready;
    }

    public static void setKeymapId(String id) {
        keymapId = id;
    }

    /**
     * Keeps the docked state the service last reported.
     */
    public static void setDocked(boolean isDocked) {
        docked = isDocked;
    }

    public static boolean getPrintDone() {
        return printDone;
    }

    public static void setPrintDone(boolean printDone) {
        PrinterStatus.printDone = printDone;
    }

    public static boolean getCoverOpen() {
        return coverOpen;
    }

    public static void setCoverOpen(boolean coverOpen) {
        PrinterStatus.coverOpen = coverOpen;
    }

    public static boolean getPlatenOpen() {
        return platenOpen;
    }

    public static void setPlatenOpen(boolean platenOpen) {
        PrinterStatus.platenOpen = platenOpen;
    }

    public static boolean getPaperOut() {
        return paperOut;
    }

    public static void setPaperOut(boolean paperOut) {
        PrinterStatus.paperOut = paperOut;
    }

    public static boolean getOverTemp() {
        return overTemp;
    }

    public static void setOverTemp(boolean overTemp) {
        PrinterStatus.overTemp = overTemp;
    }

    public static boolean getHardwareFault() {
        return hardwareFault;
    }

    public static void setHardwareFault(boolean hardwareFault) {
        PrinterStatus.hardwareFault = hardwareFault;
    }

}
