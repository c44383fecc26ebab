package com.sysavio.cms.search.utils;

/**
 * Two values travelling together, such as a batch's offset and its results.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {
    public final A _1;
    public final B _2;

    public Pair(A first, B second) {
        this._1 = first;
        this._2 = second;
    }
}
