/* Stand-in for the log library: writes through android.util.Log with the client's id in front. */
package com.mi.milink.log;

import android.util.Log;

public final class MiLinkLog {
    private final String id;

    private MiLinkLog(String id) {
        this.id = id;
    }

    public static MiLinkLog get(String id) {
        return new MiLinkLog(id);
    }

    public void i(String tag, String msg) {
        Log.i(tag, "[" + id + "] " + msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, "[" + id + "] " + msg);
    }
}
