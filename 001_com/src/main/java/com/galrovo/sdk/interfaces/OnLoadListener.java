/*
 * Receives the loaded configuration, typed by the class the caller supplies.
 */
package com.galrovo.sdk.interfaces;

public interface OnLoadListener <T> {
    void onLoaded(T data);
}
