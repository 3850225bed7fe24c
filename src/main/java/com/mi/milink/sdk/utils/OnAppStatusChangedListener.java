/* Hears the app moving between foreground and background. */
package com.mi.milink.sdk.utils;

public interface OnAppStatusChangedListener {
    void onAppStatusChanged(boolean isForeground);
}
