/*
 * Checks the integrity helpers on a Robolectric device, where Play services are absent, so each
 * path shown ends in a refusal. fetchResult returns an IntegrityResult whose message is a JSON
 * report. The token manager answers asynchronously through the failure callback of its request.
 */
package com.ralronia.aegis.core.integrity;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.testing.Host;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The Play-services check comes first, so even an empty nonce (checked only in requestToken) gets the refusal. */
    @Test
    public void withoutPlayServicesEveryNonceGetsError1271AndItsReport() throws Exception {
        // The result must carry the Play-services error code and be invalid, and its message must
        // parse as a JSON object naming the check and its cause.
        IntegrityResult result = new PlayIntegrityHelper(new IntegrityConfig(context, "a.b.c", "123456789")).fetchResult();
        assertEquals(ErrorCodes.PLAY_INTEGRITY_VERIFICATION_FAILED_PLAY_SERVICES_NOT_AVAILABLE, result.errorCode);
        assertFalse(result.isValid());
        JSONObject report = new JSONObject(result.message);
        assertEquals("PlayIntegrity", report.getString("name"));
        assertEquals("not available", report.getString("desc"));

        // An empty last argument still yields 1271, and the result is neither valid nor passed.
        IntegrityResult empty = new PlayIntegrityHelper(new IntegrityConfig(context, "hash", "")).fetchResult();
        assertEquals(1271, empty.errorCode);
        assertFalse(empty.isValid());
        assertFalse(empty.isPassed());
    }

    @Test
    public void theTokenManagerReportsTheRefusalToItsFailureListener() {
        AtomicReference<Exception> failure = new AtomicReference<>();
        AtomicReference<Object> provider = new AtomicReference<>();
        // The request is made on the main looper with a numeric value. Success stores into
        // provider and failure into failure.
        IntegrityTokenManager.getInstance(context)
                .requestToken(Looper.getMainLooper(), 123456789L, provider::set, failure::set);

        // The failure arrives asynchronously, so it is polled for up to 5 seconds.
        Host.await("failure", () -> failure.get() != null, 5000);
        // No provider may be delivered alongside the failure, which must be an ApiException with
        // status -6.
        assertNull(provider.get());
        assertTrue(failure.get() instanceof ApiException);
        assertEquals(-6, ((ApiException) failure.get()).getStatusCode());
    }
}
