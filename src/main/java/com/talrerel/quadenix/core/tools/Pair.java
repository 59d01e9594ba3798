/*
 * Holds two values, either of which may be null; two pairs are equal when both values are, and
 * hashCode is built from the same two values.
 */
package com.talrerel.quadenix.core.tools;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values.
 */
public class Pair<F, S> implements Serializable {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        // Type arguments are erased, so any Pair instance with equal values matches.
        return other instanceof Pair && Objects.equals(((Pair<?, ?>) other).first, first)
                && Objects.equals(((Pair<?, ?>) other).second, second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
