/*
 * Checks the service that waits for connectivity. With no active network, the sync service hands
 * off to it instead of running. Once the network returns, it starts the sync again with the access
 * token it saved. The network is switched through Robolectric's connectivity shadow, and starts
 * are read from the application shadow's record instead of being performed.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class InternetWaitingServiceTest {

    @Test
    public void offlineSyncWaitsForTheNetworkThenStartsAgainWithTheToken() throws Exception {
        ConnectivityManager connectivityManager = Host.app().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(connectivityManager);
        // The default active network is kept so it can be restored later. Setting null makes the
        // device look offline.
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        ShadowApplication host = shadowOf(Host.app());

        ForegroundService.ACCESS_TOKEN = "token-1";
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        // The sync returns at once without running. It has recorded a start of the waiting service
        // and copied the token into that service's static field.
        assertFalse(ForegroundService.isServiceRunning);
        Intent waiting = host.getNextStartedService();
        assertEquals(InternetWaitingService.class.getName(), waiting.getComponent().getClassName());
        assertEquals("token-1", InternetWaitingService.accessToken);

        // Blanking the token lets the later assertion show that the waiting service restored it
        // from its own copy.
        ForegroundService.ACCESS_TOKEN = "";
        Robolectric.buildService(InternetWaitingService.class, waiting).create().startCommand(0, 1);
        // After six seconds offline, the service must still be running and must not have started
        // anything.
        Thread.sleep(6_000);
        assertTrue(InternetWaitingService.isServiceRunning);
        assertNull(host.getNextStartedService());

        network.setActiveNetworkInfo(online);
        Host.waitUntil(() -> !InternetWaitingService.isServiceRunning);
        assertEquals("token-1", ForegroundService.ACCESS_TOKEN);
        assertEquals(ForegroundService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aRepeatedStartKeepsOneCheckAndAStopFromOutsideEndsIt() throws Exception {
        ConnectivityManager connectivityManager = Host.app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ServiceController<InternetWaitingService> waiting =
                Robolectric.buildService(InternetWaitingService.class).create().startCommand(0, 1).startCommand(0, 2);
        waiting.destroy();
        assertFalse(InternetWaitingService.isServiceRunning);

        shadowOf(connectivityManager).setActiveNetworkInfo(online);
        Thread.sleep(6_000);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
