/*
 * Robolectric tests of MainActivity against the local server that Gsi starts once per class. They
 * cover the sign-in form, the credit balance, error messages, the buttons that open system
 * input-method screens, saving language and prompt, and log out. Prefs carry the token and choices
 * between the activity and the checks.
 */
package com.lorsazo.aikeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gsi.Ime.class)
public class MainActivityTest {
    @BeforeClass public static void startStandIn() throws Exception { Gsi.start(); }
    @AfterClass public static void stopStandIn() { Gsi.stop(); }

    /**
     * Builds a fresh activity, fills in the form and submits it. It waits until the status leaves
     * "Signing in…", which covers both success and refusal, so callers can check either outcome.
     */
    static MainActivity signIn(String email, String password) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.email.setText(email);
        activity.password.setText(password);
        Gsi.button(activity.login, "Sign in to GSI").performClick();
        Gsi.until(() -> !activity.status.getText().toString().equals("Signing in…"));
        return activity;
    }

    @Test public void opensOnSignInFormAndAsksForMicrophone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.login.getVisibility());
        assertEquals(View.GONE, activity.settings.getVisibility());
        // On setup, the activity asks for exactly one permission, audio recording.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void signInShowsSettingsAndCreditBalance() throws Exception {
        MainActivity activity = signIn("demo@gsi.test", "demo1234");
        assertEquals("Signed in", activity.status.getText().toString());
        assertEquals(View.GONE, activity.login.getVisibility());
        assertEquals(View.VISIBLE, activity.settings.getVisibility());
        // The balance shows up after the status changes, so it gets its own wait.
        Gsi.until(() -> activity.credits.length() > 0);
        assertEquals("Credit balance: 100 · 1 per translation", activity.credits.getText().toString());
    }

    @Test public void wrongPasswordShowsTheServiceError() throws Exception {
        MainActivity activity = signIn("demo@gsi.test", "nope");
        assertEquals("Wrong email or password", activity.status.getText().toString());
        assertEquals(View.VISIBLE, activity.login.getVisibility());
        // A refused sign-in stores no token.
        assertTrue(Prefs.token(activity).isEmpty());
    }

    @Test public void balanceFailureShowsItsMessage() throws Exception {
        // The token is written before the activity is built, so setup fetches with a token the
        // server rejects. The status then shows the service's message.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("token", "stale").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Gsi.until(() -> activity.status.length() > 0);
        assertEquals("Session expired. Sign in again.", activity.status.getText().toString());
    }

    @Test public void enableAndSelectOpenTheSystemScreens() throws Exception {
        MainActivity activity = signIn("demo@gsi.test", "demo1234");
        Gsi.button(activity.settings, "1. Enable GSI AI Keyboard").performClick();
        // "Enable" starts an activity with the input-method settings action.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The shadow's static flag persists across tests, so it is cleared before the click.
        Gsi.Ime.picker = false;
        Gsi.button(activity.settings, "2. Select GSI AI Keyboard").performClick();
        assertTrue(Gsi.Ime.picker);
    }

    @Test public void saveStoresLanguageAndPrompt() throws Exception {
        MainActivity activity = signIn("demo@gsi.test", "demo1234");
        // Spinner position 1 is Bengali, as the assertion shows.
        activity.language.setSelection(1);
        activity.prompt.setText("Keep it formal.");
        Gsi.button(activity.settings, "Save keyboard settings").performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Bengali", Prefs.language(activity));
        assertEquals("Keep it formal.", Prefs.prompt(activity));
    }

    @Test public void logOutClearsPrefsAndShowsTheForm() throws Exception {
        MainActivity activity = signIn("demo@gsi.test", "demo1234");
        // An extra preference is written so the empty check shows that log out clears every key,
        // not just the token.
        Prefs.get(activity).edit().putString("language", "Hindi").commit();
        Gsi.button(activity.settings, "Log out").performClick();
        assertTrue(Prefs.get(activity).getAll().isEmpty());
        assertEquals(View.VISIBLE, activity.login.getVisibility());
        assertEquals(View.GONE, activity.settings.getVisibility());
    }
}
