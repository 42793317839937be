/*
 * One install progress update; a non-null message makes ScanTask show it instead of updating
 * progress.
 */
package com.torrofen.printhand.ui;

final class ProgressInfo {
    public String message;
    public Integer progress;

    public ProgressInfo(final PrinterListFragment s, Integer progress, String message) {
        this.progress =  progress;
        this.message = message;
    }
}
