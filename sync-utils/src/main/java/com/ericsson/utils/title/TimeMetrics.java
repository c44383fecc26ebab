/*
 * Holds two long totals and an int count, all zeroed together by clear().
 */
package com.ericsson.utils.title;

public class TimeMetrics {
    public long db;
    public long es;

    public int count;

    public void clear() {
        this.db = 0L;
        this.es = 0L;
        this.count = 0;
    }
}
