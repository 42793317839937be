package com.torrofen.printservice.util;

import java.io.Serializable;

/**
 * Holds two public mutable fields; changing either after insertion breaks lookups in hash-based
 * collections.
 */
public final class TokenPair<F, S> implements Serializable {

    /**
     * The first element in this {@code Pair}.
     */
    public F first;

    /**
     * The second element in this {@code Pair}.
     */
    public S second;

    /**
     * Constructs a new Pair using the given values.
     */
    public TokenPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Compares the specified object with this {@code Pair}. Returns true if
     * and only if the specified object is also a {@code Pair}, and both the
     * first and second elements are equal to the corresponding elements in this
     * {@code Pair}.
     */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison rather than instanceof, so no subclass instance ever equals a
        // TokenPair.
        if (o == null || TokenPair.class != o.getClass()) {
            return false;
        }

        TokenPair<F, S> pair = (TokenPair<F, S>) o;

        if (first != null ? !first.equals(pair.first) : pair.first != null) {
            return false;
        }
        return (second != null ? second.equals(pair.second) : pair.second == null);
    }

    /**
     * Returns 31 times the hashcode of the first element plus the hashcode
     * of the second element of this {@code Pair}.
     */
    @Override public int hashCode() {
        // Null elements hash as 0, keeping hashCode consistent with equals, which treats two nulls
        // as equal.
        int firstHash = first != null ? first.hashCode() : 0;
        int secondHash = second != null ? second.hashCode() : 0;
        return 31 * firstHash + secondHash;
    }
}
