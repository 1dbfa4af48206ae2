/*
 * Outcome callbacks for a load request, either overall or per item id: loaded, empty, failed or
 * cancelled.
 */
package com.ixrovik.presencepro.interfaces;

public interface RequestCallback {
    void onLoaded();

    void onLoadedItem(String id);

    void onEmpty();

    void onEmptyFor(String id);

    void onFailed(String id);

    void onCancelled(String value);
}
