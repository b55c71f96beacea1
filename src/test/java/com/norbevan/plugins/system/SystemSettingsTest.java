/*
 * Runs SystemSettings.echo under Robolectric and checks that it returns its argument and logs it
 * once, at info level, under the tag Echo.
 */
package com.norbevan.plugins.system;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Robolectric routes android.util.Log calls into ShadowLog, which lets the test read back what
 * echo logged.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    @Test
    public void echoLogsTheValueAtInfoUnderEchoAndReturnsIt() {
        assertEquals("hello", new SystemSettings().echo("hello"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Echo");
        // Exactly one entry is expected for a single echo call.
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("hello", logs.get(0).msg);
    }
}
