/*
 * Returns its argument unchanged after logging it at info level under the tag Echo.
 */
package com.norbevan.plugins.system;

import android.util.Log;

public class SystemSettings {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
