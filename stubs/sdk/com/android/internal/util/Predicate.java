// Stand-in for a platform interface that Android removed in API 26 and Fresco 0.10.0 still uses.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
