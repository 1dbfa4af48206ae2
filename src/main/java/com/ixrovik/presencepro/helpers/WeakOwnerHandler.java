/*
 * A Handler base that keeps its owner only through a weak reference; getOwner returns null once
 * the owner has been collected.
 */
package com.ixrovik.presencepro.helpers;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakOwnerHandler<T> extends Handler {

    private WeakReference<T> ownerRef;

    public WeakOwnerHandler(T owner) {
        ownerRef = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return ownerRef.get();
    }
}
