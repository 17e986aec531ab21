/*
 * Checks the JSON that SimDetailProvider builds from Robolectric's shadowed connectivity,
 * telephony and subscription services. Each test sets shadow state first and then calls details(),
 * which makes a new provider on every call, so each read sees the state set just before it. With
 * READ_PHONE_STATE granted, carriers come from the active subscriptions; without it, they come
 * from TelephonyManager's default SIM. Boolean fields are stored and compared as the strings
 * "true" and "false".
 */
package com.prirador.tesseract.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SimDetailProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);

    /**
     * Makes the active network report exactly one transport. The JSON's currentTransportType is
     * read from it: WIFI shows as "WiFi" and CELLULAR as "Mobile Data".
     */
    private void onTransport(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    private JSONObject details() {
        return new SimDetailProvider(app).getAvailableSimCardDetails();
    }

    @Test
    public void withThePermissionEachActiveSubscriptionIsReported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        onTransport(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(telephony).setDataEnabled(true);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Alpha Tel").setCountryIso("in")
                        .setMcc("404").setMnc("45").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Beta Mobile").setCountryIso("us")
                        .setMcc("310").setMnc("260").buildSubscriptionInfo());

        JSONObject json = details();

        assertEquals("WiFi", json.getString("currentTransportType"));
        assertEquals("true", json.getString("isSimInserted"));
        assertEquals("true", json.getString("isMobileNetworkEnabled"));
        // Compared as one string, so the order of the subscriptions and the key order inside each
        // carrier object must both match: carrierName, isoCountryCode, mobileNetworkCode,
        // mobileCountryCode.
        assertEquals("[{\"carrierName\":\"Alpha Tel\",\"isoCountryCode\":\"in\",\"mobileNetworkCode\":\"45\",\"mobileCountryCode\":\"404\"},"
                + "{\"carrierName\":\"Beta Mobile\",\"isoCountryCode\":\"us\",\"mobileNetworkCode\":\"260\",\"mobileCountryCode\":\"310\"}]",
                json.getJSONArray("carriers").toString());
    }

    @Test
    public void withThePermissionButNoSubscriptionNoSimIsReported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With no active network the transport reads "No internet connection". No subscriptions
        // are set, so no SIM is reported and the carriers key is left out entirely rather than
        // written as an empty array.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        JSONObject json = details();

        assertEquals("No internet connection", json.getString("currentTransportType"));
        assertEquals("false", json.getString("isSimInserted"));
        assertFalse(json.has("carriers"));
    }

    @Test
    public void withoutThePermissionTheDefaultSimIsReported() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        onTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkOperatorName("Alpha Tel");
        shadowOf(telephony).setSimCountryIso("in");
        // The operator string "40445" comes out as country code 404 and network code 45 in the
        // expected carrier below.
        shadowOf(telephony).setSimOperator("40445");
        // Data is switched off, so isMobileNetworkEnabled must read "false" even though the active
        // transport is cellular.
        shadowOf(telephony).setDataEnabled(false);

        JSONObject json = details();

        assertEquals("Mobile Data", json.getString("currentTransportType"));
        assertEquals("true", json.getString("isSimInserted"));
        assertEquals("false", json.getString("isMobileNetworkEnabled"));
        assertEquals("[{\"carrierName\":\"Alpha Tel\",\"isoCountryCode\":\"in\",\"mobileNetworkCode\":\"45\",\"mobileCountryCode\":\"404\"}]",
                json.getJSONArray("carriers").toString());

        // Only the SIM state changes here. An absent SIM turns isSimInserted false and drops
        // carriers, even though the operator name and codes are still set.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        json = details();
        assertEquals("false", json.getString("isSimInserted"));
        assertFalse(json.has("carriers"));
    }
}
