/*
 * Robolectric tests of GsiKeyboardService that drive its button views and check the text in a real
 * EditText. The tests call the local server that Gsi starts once per class. A MediaRecorder shadow
 * supplies microphone loudness and writes the "spoken" words into the recorded file. Private
 * fields are read and shifted by reflection, so timing rules can be tested without waiting. Each
 * test gets a fresh service and input view from showKeyboard.
 */
package com.lorsazo.aikeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Gsi.Ime.class, GsiKeyboardServiceTest.Microphone.class})
public class GsiKeyboardServiceTest {
    /** The device's microphone: stop() leaves the spoken words in the take, at the given loudness. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so every MediaRecorder sees it; showKeyboard resets both values before each
         * test.
         */
        static String words = "";
        static int loudness;

        @Implementation protected int getMaxAmplitude() { return loudness; }

        @Implementation @Override protected void stop() {
            super.stop();
            // After the real stop, the output file holds the words as UTF-8. The service then
            // uploads that text as the recording, and the tests expect it back as the transcript.
            try { Files.write(Paths.get(getOutputPath()), words.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    GsiKeyboardService service;
    View keyboard;
    EditText field;
    EditorInfo info = new EditorInfo();

    @BeforeClass public static void startStandIn() throws Exception { Gsi.start(); }
    @AfterClass public static void stopStandIn() { Gsi.stop(); }

    @Before public void showKeyboard() {
        service = Robolectric.buildService(GsiKeyboardService.class).create().get();
        keyboard = service.onCreateInputView();
        field = new EditText(service);
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        Microphone.words = "";
        Microphone.loudness = 0;
    }

    // Each caption must exist on the keyboard; otherwise Gsi.button returns null and the click
    // throws.
    void tap(String... captions) { for (String caption : captions) Gsi.button(keyboard, caption).performClick(); }

    // The delete key is driven by raw touch events, not clicks, so that holding it can repeat. The
    // down and up times are both 0.
    void touch(int action) { Gsi.button(keyboard, "⌫").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0)); }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        // Reads a private field of the service. Reflection failures become AssertionError, so the
        // test fails instead of erroring.
        try { return (T) member(name).get(service); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static Field member(String name) throws ReflectiveOperationException { Field f = GsiKeyboardService.class.getDeclaredField(name); f.setAccessible(true); return f; }

    String shown(String name) { return this.<TextView>get(name).getText().toString(); }

    void signIn(String email, String password) throws Exception {
        // Signs in through GsiApi directly and stores the token under "token". commit writes
        // synchronously, so the service sees it on the next tap.
        Prefs.get(service).edit().putString("token", GsiApi.login(email, password).getString("token")).commit();
    }

    /** Moves the recording's start (and last loud slice) back, as if that much real time had passed. */
    void age(long millis) throws Exception {
        // Example: age(8100) makes a take that just started look 8.1 s old, with its last loud
        // moment equally old.
        for (String name : new String[]{"voiceStartedAt", "lastVoiceAt"}) {
            Field f = member(name);
            f.setLong(service, f.getLong(service) - millis);
        }
        // Advancing looper time lets the service's scheduled checks run and see the shifted times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(130));
    }

    @Test public void typesLettersShiftSymbolsSpaceAndEnter() {
        // The parent of the "q" key's row is a container with four children.
        assertEquals(4, ((ViewGroup) Gsi.button(keyboard, "q").getParent().getParent()).getChildCount());
        // Shift turns the next letter's caption to "H", then "i" is lowercase again. "123" and
        // "ABC" switch to symbols and back. The key captioned "English" types a space, giving
        // "Hi1? \n".
        tap("⇧", "H", "i", "123", "1", "?", "ABC", "English", "↵");
        assertEquals("Hi1? \n", field.getText().toString());
    }

    @Test public void deletesACharacterASelectionAndRepeatsWhileHeld() {
        field.setText("hello wide world");
        field.setSelection(field.length());
        touch(MotionEvent.ACTION_DOWN);
        // A down and an up with no time between delete one character before the cursor.
        touch(MotionEvent.ACTION_UP);
        assertEquals("hello wide worl", field.getText().toString());
        // The selection is " wide". Deleting it removes only that, with no extra character.
        field.setSelection(5, 10);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        assertEquals("hello worl", field.getText().toString());
        field.setText("abcdefghijklmnopq");
        field.setSelection(field.length());
        touch(MotionEvent.ACTION_DOWN);
        // Holding for 1000 ms of looper time removes 13 of the 17 characters. The idle after
        // release shows that repeating has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("abcd", field.getText().toString());
    }

    @Test public void globeSwitchesToTheNextInputMethod() {
        Gsi.Ime.switched = false;
        tap("🌐");
        assertTrue(Gsi.Ime.switched);
    }

    @Test public void translateModeSendsTheComposerLine() throws Exception {
        signIn("demo@gsi.test", "demo1234");
        Prefs.get(service).edit().putString("language", "Bengali").commit();
        // In translate mode, letters go to the composer, not the field. The field stays empty
        // until the server replies.
        tap("文", "h", "i", "↵", "↵");
        assertEquals("", field.getText().toString());
        Gsi.until(() -> field.length() > 0);
        // A short real-time pause and another idle let any later worker result land, so the
        // asserts would catch a second insertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Bengali] hi", field.getText().toString());
        assertEquals("English to Bengali", shown("message"));
        assertEquals("", shown("composer"));
    }

    @Test public void translateModeShowsEachRefusal() throws Exception {
        // Without a token, the refusal appears at once with no network call.
        tap("文", "h", "→");
        assertEquals("Open GSI app and sign in", shown("message"));
        signIn("empty@gsi.test", "empty1234");
        tap("→");
        // "Translating..." shows while the call runs. The final message is the service's own error
        // text, and the composer keeps its text.
        Gsi.until(() -> !shown("message").equals("Translating..."));
        assertEquals("Not enough credits. Top up in the GSI app.", shown("message"));
        assertEquals("h", shown("composer"));
        // The delete key now clears "h" from the composer. Then enter on an empty composer
        // refuses, and nothing reaches the field.
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        tap("↵");
        assertEquals("Write or speak first", shown("message"));
        assertEquals("", field.getText().toString());
    }

    @Test public void languageMenusSaveTheirChoiceAndLabelsFollow() throws Exception {
        this.<TextView>get("targetLanguage").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 6 of the target menu is Japanese. The choice is saved and both the label and the
        // message follow it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(6));
        assertEquals("Japanese", Prefs.language(service));
        assertEquals("Japanese", shown("targetLanguage"));
        assertEquals("Translate to Japanese", shown("message"));
        this.<TextView>get("detectedLanguage").performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("Bengali", Prefs.voiceLanguage(service));
        assertEquals("Bengali", shown("detectedLanguage"));
        Prefs.get(service).edit().putString("language", "Korean").commit();
        // Restarting the input view rereads the language from Prefs.
        service.onStartInputView(info, false);
        assertEquals("Korean", shown("targetLanguage"));
    }

    @Test public void voiceTakeIsTranscribedAndTranslated() throws Exception {
        // With permission granted and loud input, 130 ms of looper time lets the service register
        // voice before "■" stops the take.
        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signIn("demo@gsi.test", "demo1234");
        Microphone.words = "আমি ভালো আছি";
        Microphone.loudness = 3000;
        tap("🎤");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(130));
        tap("■");
        Gsi.until(() -> field.length() > 0);
        assertEquals("আমি ভালো আছি", shown("composer"));
        assertEquals("[English] আমি ভালো আছি", field.getText().toString());
        assertEquals("Bengali to English", shown("message"));
        // The recording file is removed from the cache once it has been sent.
        assertEquals(0, service.getCacheDir().list().length);
    }

    @Test public void voiceStopsByItselfAndShowsEachRefusal() throws Exception {
        // Without the microphone permission, nothing records and only the message changes.
        tap("🎤");
        assertEquals("Open GSI app and allow microphone", shown("message"));
        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("🎤");
        assertEquals("Open GSI app and sign in", shown("message"));
        signIn("empty@gsi.test", "empty1234");
        Microphone.words = "hello";
        tap("🎤");
        // With silence and the start aged 8.1 s, the take ends by itself. The button caption
        // returns to "🎤".
        age(8100);
        assertEquals("No clear voice detected. Tap microphone and try again.", shown("message"));
        assertEquals("🎤", Gsi.button(keyboard, "🎤").getText().toString());
        // A loud moment followed by 1.5 s of silence ends the take and sends it. The empty account
        // then gets the service's credits refusal.
        Microphone.loudness = 3000;
        tap("🎤");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(130));
        Microphone.loudness = 0;
        age(1500);
        Gsi.until(() -> !shown("message").startsWith("Understanding"));
        assertEquals("Not enough credits. Top up in the GSI app.", shown("message"));
        // The recording file is removed even when the service refuses.
        assertEquals(0, service.getCacheDir().list().length);
    }
}
