/*
 * Checks how ErrorMessageProvider and LanguageStore localize error and UI text, both inside the
 * player and after a simulated process restart. A dictionary JSON maps UI keys and error names to
 * text, and its ERROR_CODE_MAP ties error names to numeric codes. Once a dictionary is loaded,
 * messages for those codes and keys come from it and are kept in stored preferences. restart
 * clears the two singletons so the next create or getInstance reads the stored state back, and
 * setUp calls it so each test starts from fresh singletons.
 */
package com.ralronia.aegis.core.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.LanguageInfo;
import com.ralronia.aegis.core.localization.LanguageStore;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class LocalizedErrorsTest {

    /**
     * Maps META_FAILED to codes 5122 and 5120, so both codes take the German text. The
     * TAP_TO_RETRY value starts with a space.
     */
    private static final String DICTIONARY = "{\"DICTIONARY\":{"
            + "\"PLAYER_UI\":{\"ERROR_OCCURRED\":\"Fehler\",\"TAP_TO_RETRY\":\" Tippen\",\"CONNECT_WITH\":\"Verbinden mit\"},"
            + "\"ERROR_CODES\":{\"META_FAILED\":\"Medieninfo fehlt\"}},"
            + "\"ERROR_CODE_MAP\":{\"META_FAILED\":{\"codes\":[5122,5120]}}}";

    private Context context;

    /** A new process: the SDK's singletons are gone, the app's stored preferences stay. */
    private static void restart() {
        // These strings must match the private static field names; renaming a field breaks this
        // reflection at run time.
        ReflectionHelpers.setStaticField(ErrorMessageProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(LanguageStore.class, "instance", null);
    }

    private static String display(int code, String message) {
        return new ErrorDescription(code, message, -1).getDisplayErrorMessage();
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text. A leaf that is
     * not a TextView, or an empty group, gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Before
    public void setUp() {
        restart();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void thePlayerReportsAndShowsErrorsInTheLoadedLanguage() {
        Host.server();
        Host.Events events = new Host.Events();
        VdoPlayerView view = Host.playerView();
        VdoPlayer player = Host.initialize(view, events);
        VdoInitParams wrong = VdoInitParams.createParamsWithOtp("wrong-otp", Catalogue.ALPHA.playbackInfo);

        player.load(wrong);
        // A wrong OTP makes the media-information fetch fail with code 5122. The wait allows up to
        // 15 seconds for the error event.
        Host.await("load error", () -> events.error != null, 15_000);
        assertEquals("Error fetching media information", events.error.errorMsg);
        // Before any dictionary is loaded, the default prefix is shown, leading space included.
        assertTrue(shows(view, " An error occurred: 5122 Error fetching media information"));

        // The dictionary applies from the next load onward: the same failure now reports the
        // META_FAILED text with the German prefix.
        ErrorMessageProvider.create(context).loadErrorMessages(context, DICTIONARY, "en");
        events.error = null;
        player.load(wrong);
        Host.await("load error", () -> events.error != null, 15_000);
        assertEquals("Medieninfo fehlt", events.error.errorMsg);
        assertTrue(shows(view, "Fehler: 5122 Medieninfo fehlt"));

        // After restart, create reads the stored dictionary back, so code lookups and UI keys stay
        // localized without loading it again.
        restart();
        ErrorMessageProvider.create(context);
        assertEquals("Medieninfo fehlt", ErrorMessages.getMessage(5122));
        assertEquals("Verbinden mit", DeviceLanguage.INSTANCE.localize(context, "CONNECT_WITH", R.string.vdo_now_playing_on));
    }

    @Test
    public void displayMessagesForFixedAndRetryableCodes() {
        String fixed = "Error: 4101. Invalid video parameters. For assistance, please contact the app developer.";
        // Code 4101 keeps its fixed English text both before and after the dictionary is loaded.
        assertEquals(fixed, display(4101, ErrorMessages.getMessage(4101)));
        // For 5120 the given message is replaced by the retry prompt, so "x" becomes "Tap to
        // retry".
        assertEquals(" An error occurred: 5120 Tap to retry", display(5120, "x"));
        // Before any dictionary is loaded, localize falls back to the string resource.
        assertEquals("Now playing on ", DeviceLanguage.INSTANCE.localize(context, "CONNECT_WITH", R.string.vdo_now_playing_on));

        ErrorMessageProvider.create(context).loadErrorMessages(context, DICTIONARY, "en");
        assertEquals(fixed, display(4101, ErrorMessages.getMessage(4101)));
        // The expected text has a single space before Tippen, even though the dictionary value
        // itself starts with a space.
        assertEquals("Fehler: 5120 Tippen", display(5120, ErrorMessages.getMessage(5120)));
    }

    @Test
    public void aRightToLeftLanguageIsKeptWithItsDictionary() {
        ErrorMessageProvider provider = ErrorMessageProvider.create(context);
        provider.loadDirection(context, "{\"DIRECTION\":\"rtl\"}");

        LanguageStore store = LanguageStore.getInstance(context);
        store.saveLanguage(new LanguageInfo("7", "Arabic", "ar", 1, "h1"));
        // Saving the language stores no dictionary; getLanguage returns an entry for "ar" only
        // once a dictionary has been loaded for it.
        assertNull("no dictionary stored for it yet", store.getLanguage("ar"));
        provider.loadErrorMessages(context, DICTIONARY, "ar");

        restart();
        // After restart, the rtl direction and the Arabic entry's name and direction are all read
        // back from storage.
        assertEquals(View.LAYOUT_DIRECTION_RTL, ErrorMessageProvider.create(context).getDirection());
        LanguageInfo arabic = LanguageStore.getInstance(context).getLanguage("ar");
        assertEquals("Arabic", arabic.getName());
        assertEquals("rtl", arabic.getDirection());
    }

    @Test
    public void aMalformedDictionaryLeavesThePreviousMessages() {
        ErrorMessageProvider provider = ErrorMessageProvider.create(context);
        provider.loadErrorMessages(context, DICTIONARY, "en");
        // This JSON lacks its final closing brace and does not parse, so both the UI text and the
        // code messages from the first load remain.
        provider.loadErrorMessages(context, "{\"DICTIONARY\":{\"PLAYER_UI\":{}}", "en");
        assertEquals("Fehler", provider.getMessage("ERROR_OCCURRED", "fallback"));
        assertEquals("Medieninfo fehlt", ErrorMessages.getMessage(5122));
    }
}
