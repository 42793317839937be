/*
 * Empty class with no members, excluded from the NewApi lint check.
 */
package com.torrofen.printhand.services;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class PrintPDF {
}
