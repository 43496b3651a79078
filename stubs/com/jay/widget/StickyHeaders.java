/*
 * Stand-in for com.jay.widget StickyHeaders (not served here): the interface an adapter
 * implements to say which of its rows are headers that stick to the top.
 */
package com.jay.widget;

public interface StickyHeaders {
    boolean isStickyHeader(int position);
}
