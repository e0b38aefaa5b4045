package com.lorlalin.timercamera.inapp.commaninapplibrary;

import com.lorlalin.timercamera.inapp.util.Purchase;

/**
 * What a screen hears back from {@link com.lorlalin.timercamera.myapplication.InAppClass}:
 * the inventory query's end, and a purchase flow's end.
 */
public interface ResponseInterface {

    void initResponse();

    /**
     * Called when a purchase flow ends; purchase may be null.
     */
    void finishResponse(Purchase purchase, String sku, String message);
}
