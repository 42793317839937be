/*
 * Declares an empty class with no fields or methods.
 */
package com.torrofen.printhand.ui.widget;

public class PinchImageView {}
