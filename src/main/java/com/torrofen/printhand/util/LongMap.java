package com.torrofen.printhand.util;

import android.util.LongSparseArray;

/**
 * A map from long keys (media ids) to values, kept in key order.
 */
public class LongMap<V> extends LongSparseArray<V> {
}
