/*
 * Checks the status that AppAnalytics reports, a Base64 string that decodes to exactly one byte.
 * Under Robolectric that byte is 0 until a loopback listener holds port 27042, and then it is 1.
 */
package com.ralronia.aegis.analytics.internal;

import static org.junit.Assert.*;

import android.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsTest {

    private static byte status() {
        byte[] bytes = Base64.decode(new AppAnalytics().getEncodedStatus(RuntimeEnvironment.getApplication()), Base64.NO_WRAP);
        assertEquals(1, bytes.length);
        return bytes[0];
    }

    @Test
    public void withoutTheNativeLibraryOnlyAnOpenDebugPortCounts() throws Exception {
        assertEquals(0, status());

        // try-with-resources closes the listener, so the port is free again once the block ends.
        try (ServerSocket debugPort = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(1, status());
        }
    }
}
