package com.torrofen.intentapi;

import android.os.IInterface;

/** The current printer as the intent API hands it to apps (as a binder; null when none is set up). */
public interface IPrinterInfo extends IInterface {
}
