/*
 * Mutable holder pairing an IntentFilter with a BroadcastReceiver; the no-argument constructor
 * leaves both null until the setters fill them.
 */
package com.pelronor;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public class ReceiverEntry {
    IntentFilter filter;
    BroadcastReceiver receiver;

    public ReceiverEntry(){

    }

    /**
     * Stores the given objects as they are, and either may be null.
     */
    public ReceiverEntry(IntentFilter filter, BroadcastReceiver receiver) {
        this.filter = filter;
        this.receiver = receiver;
    }

    public IntentFilter getFilter() {
        return filter;
    }

    public void setFilter(IntentFilter filter) {
        this.filter = filter;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }
}
