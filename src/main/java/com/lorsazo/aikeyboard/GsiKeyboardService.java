/*
 * Implements an on-screen keyboard that either types straight into the focused app or, in the
 * translate mode toggled by the top-bar button, types into a private line, sends it for
 * translation, and commits the returned text to the app. The view is built once in build(), and
 * renderKeys() rebuilds only the key rows whenever the shift or number state changes. The mic
 * button records audio to a cache file and watches loudness on a main-thread handler. When
 * recording ends, a worker thread sends the file for voice translation. Network results are always
 * posted back to the main looper before any view or input connection is touched.
 */
package com.lorsazo.aikeyboard;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.InputMethodService;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class GsiKeyboardService extends InputMethodService {
    /**
     * One-shot shift: key() clears it after one character is typed, so only the next letter is
     * upper case.
     */
    private boolean shifted;
    private boolean numberMode;
    /**
     * When true, letters, space and delete edit the composer line instead of the target app, and
     * ENTER starts a translation.
     */
    private boolean aiMode;
    /**
     * Gate read by deleteRepeat on every tick; clearing it stops the repeat even if one callback
     * is already queued.
     */
    private boolean deleteRepeating;
    private LinearLayout root;
    private LinearLayout keys;
    private LinearLayout translatePanel;
    private TextView message;
    private TextView detectedLanguage;
    private TextView targetLanguage;
    private EditText composer;
    private Button mic;
    private Button ai;
    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * recording is true between recorder.start() and finishRecording or releaseRecorder; voiceBusy
     * covers the later upload, and listen() ignores taps while it is set.
     */
    private boolean recording;
    private boolean voiceBusy;
    private boolean voiceHeard;
    /**
     * Both timestamps come from System.currentTimeMillis(); voiceMonitor measures total length
     * from voiceStartedAt and silence from lastVoiceAt.
     */
    private long voiceStartedAt;
    private long lastVoiceAt;
    /**
     * Both handlers are bound to the main looper, so their runnables run on the UI thread and may
     * change views and the recorder directly.
     */
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());
    private final Handler deleteHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeats deletion every 55 ms while the delete key is held; attachDeleteBehavior adds a 360
     * ms first delay, so a one-second hold deletes at 0, 360, 415 … 965 ms, 13 characters in all.
     */
    private final Runnable deleteRepeat = new Runnable() {
        @Override
        public void run() {
            if (!deleteRepeating) return;
            deleteOnce();
            deleteHandler.postDelayed(this, 55);
        }
    };
    // Stops recording after a pause following speech, or when nothing is heard / the time limit is reached.
    private final Runnable voiceMonitor = new Runnable() {
        @Override
        public void run() {
            if (!recording || recorder == null) return;
            long now = System.currentTimeMillis();
            long elapsed = now - voiceStartedAt;
            try {
                // getMaxAmplitude reports the peak since its previous call, so each 120 ms poll
                // sees only the latest slice; a failure is ignored and counts as silence.
                int amplitude = recorder.getMaxAmplitude();
                if (amplitude > 1400) {
                    voiceHeard = true;
                    lastVoiceAt = now;
                }
            } catch (Exception ignored) { }
            // Example: the last loud slice is at 2000 ms, and the poll near 3480 ms sees more than
            // 1400 ms of quiet and stops. The 800 ms floor keeps a very short start from ending at
            // once.
            if (voiceHeard && now - lastVoiceAt > 1400 && elapsed > 800) {
                finishRecording(false);
                return;
            }
            // Never-heard recordings stop after 8 s and any recording after 30 s; both pass
            // manual=false, so a never-heard take is discarded in finishRecording.
            if ((!voiceHeard && elapsed > 8000) || elapsed > 30000) {
                finishRecording(false);
                return;
            }
            voiceHandler.postDelayed(this, 120);
        }
    };
    /**
     * Upper-case tokens and "space" are command names matched in key() and renderKeys(), not
     * literal text; every other entry is typed as shown.
     */
    private final String[][] rows = {
            {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
            {"SHIFT", "z", "x", "c", "v", "b", "n", "m", "DEL"},
            {"123", "LANG", ",", "space", ".", "ENTER"}
    };
    private final String[][] numberRows = {
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
            {"@", "#", "$", "_", "&", "-", "+", "(", ")", "/"},
            {"ABC", "*", "\"", "'", ":", ";", "!", "?", "DEL"},
            {"ABC", "LANG", ",", "space", ".", "ENTER"}
    };
    /**
     * Target languages are saved under "language" and spoken languages under "voice_language" by
     * the two popup menus; the lists differ, for example "Auto Detect" exists only for voice.
     */
    private final String[] languages = {"English", "Bengali", "Chinese Simplified", "Chinese Traditional", "Hindi", "Arabic", "Japanese", "Korean", "Spanish", "French", "German"};
    private final String[] voiceLanguages = {"Auto Detect", "Bengali", "English", "Hindi", "Arabic", "Chinese", "Japanese", "Korean", "Spanish", "French", "German"};

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel: at density
     * 2.75, dp(9) is 24.75 and becomes 25, and dp(48) becomes 132.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public View onCreateInputView() {
        // A new view tree is built on every call, and the fields then point at the new views, so
        // all later code works on the latest tree.
        build();
        return root;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // Re-reads the saved target language each time the keyboard is shown, so a change made
        // elsewhere appears without rebuilding the view.
        refreshTargetLanguage();
    }

    private TextView label(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private Button button(String value) {
        Button view = new Button(this);
        view.setText(value);
        view.setTextSize(17);
        view.setAllCaps(false);
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setPadding(dp(2), 0, dp(2), 0);
        view.setGravity(Gravity.CENTER);
        // Every key gets its own drawable, because one StateListDrawable shared by several views
        // would share its pressed state.
        view.setBackground(keyBackground(Color.rgb(61, 48, 57), Color.rgb(91, 69, 82), dp(9)));
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * The pressed state is added before the empty state set, because StateListDrawable uses the
     * first match and an empty set matches every state. The radius is already in pixels, unlike
     * rounded(), which converts with dp().
     */
    private StateListDrawable keyBackground(int normal, int pressed, int radius) {
        GradientDrawable normalShape = new GradientDrawable();
        normalShape.setColor(normal);
        normalShape.setCornerRadius(radius);
        GradientDrawable pressedShape = new GradientDrawable();
        pressedShape.setColor(pressed);
        pressedShape.setCornerRadius(radius);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        states.addState(new int[]{}, normalShape);
        return states;
    }

    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private void build() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(5), dp(5), dp(5), dp(7));
        root.setBackgroundColor(Color.rgb(29, 23, 28));
        // Keeps the bottom row above the navigation bar: the bottom padding becomes the larger of
        // dp(7) and the bar inset, for example 48 px when the bar is 48 px and dp(7) is 21 px. API
        // 30+ reads the typed navigation-bar inset and older versions the system-window inset.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            view.setPadding(dp(5), dp(5), dp(5), Math.max(dp(7), bottom));
            return insets;
        });

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = label("GSI", 16);
        brand.setGravity(Gravity.CENTER);
        brand.setTypeface(null, Typeface.BOLD);
        bar.addView(brand, new LinearLayout.LayoutParams(dp(52), dp(48)));
        // The status line starts by showing the saved target language and is later reused for
        // prompts, progress and errors.
        message = label(Prefs.language(this), 13);
        bar.addView(message, new LinearLayout.LayoutParams(0, dp(48), 1));

        mic = button("🎤");
        mic.setTextSize(18);
        mic.setBackground(keyBackground(Color.rgb(73, 55, 67), Color.rgb(125, 77, 102), dp(21)));
        mic.setOnClickListener(v -> listen());
        LinearLayout.LayoutParams micParams = new LinearLayout.LayoutParams(dp(58), dp(42));
        micParams.setMargins(dp(2), dp(2), dp(2), dp(2));
        bar.addView(mic, micParams);

        ai = button("文");
        ai.setTextSize(18);
        ai.setBackground(keyBackground(Color.rgb(145, 75, 111), Color.rgb(182, 102, 143), dp(21)));
        ai.setOnClickListener(v -> toggleAi());
        LinearLayout.LayoutParams aiParams = new LinearLayout.LayoutParams(dp(56), dp(42));
        aiParams.setMargins(dp(2), dp(2), 0, dp(2));
        bar.addView(ai, aiParams);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

        translatePanel = new LinearLayout(this);
        translatePanel.setOrientation(LinearLayout.VERTICAL);
        translatePanel.setPadding(dp(5), dp(4), dp(5), dp(5));
        translatePanel.setBackgroundColor(Color.rgb(38, 29, 35));
        // Hidden until translate mode is turned on by toggleAi or by a finished translation.
        translatePanel.setVisibility(View.GONE);

        LinearLayout languageRow = new LinearLayout(this);
        languageRow.setGravity(Gravity.CENTER_VERTICAL);
        detectedLanguage = label(Prefs.voiceLanguage(this), 14);
        detectedLanguage.setGravity(Gravity.CENTER);
        detectedLanguage.setBackground(rounded(Color.rgb(91, 61, 78), 19));
        detectedLanguage.setOnClickListener(v -> showVoiceLanguageMenu());
        languageRow.addView(detectedLanguage, new LinearLayout.LayoutParams(0, dp(38), 1));
        TextView direction = label("⇄", 18);
        direction.setGravity(Gravity.CENTER);
        languageRow.addView(direction, new LinearLayout.LayoutParams(dp(48), dp(38)));
        targetLanguage = label(Prefs.language(this), 14);
        targetLanguage.setGravity(Gravity.CENTER);
        targetLanguage.setBackground(rounded(Color.rgb(145, 75, 111), 19));
        targetLanguage.setOnClickListener(v -> showLanguageMenu());
        languageRow.addView(targetLanguage, new LinearLayout.LayoutParams(0, dp(38), 1));
        translatePanel.addView(languageRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        composer = new EditText(this);
        composer.setHint("Type here to translate");
        composer.setTextColor(Color.WHITE);
        composer.setHintTextColor(Color.LTGRAY);
        composer.setTextSize(16);
        composer.setSingleLine(true);
        GradientDrawable inputShape = rounded(Color.rgb(19, 15, 18), 24);
        inputShape.setStroke(dp(1), Color.rgb(203, 129, 168));
        composer.setBackground(inputShape);
        composer.setPadding(dp(14), 0, dp(14), 0);
        // Not focusable, so the composer never takes input focus inside the keyboard window; its
        // text changes only through key() and deleteOnce(), which insert at its selection.
        composer.setFocusable(false);
        composer.setCursorVisible(true);
        LinearLayout.LayoutParams composerParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        composerParams.setMargins(0, dp(6), dp(5), 0);
        inputRow.addView(composer, composerParams);
        Button go = button("→");
        go.setTextSize(24);
        go.setBackground(keyBackground(Color.rgb(145, 75, 111), Color.rgb(182, 102, 143), dp(22)));
        go.setOnClickListener(v -> translate());
        LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(dp(58), dp(44));
        goParams.setMargins(0, dp(6), 0, 0);
        inputRow.addView(go, goParams);
        translatePanel.addView(inputRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        // The fixed 101 dp height matches the two inner rows, 38 dp plus 54 dp, plus the panel's 9
        // dp of vertical padding.
        root.addView(translatePanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(101)));

        keys = new LinearLayout(this);
        keys.setOrientation(LinearLayout.VERTICAL);
        root.addView(keys);
        renderKeys();
    }

    private void renderKeys() {
        // Replaces all key rows so captions reflect the current shift and number state; the top
        // bar and the translate panel are kept.
        keys.removeAllViews();
        String[][] activeRows = numberMode ? numberRows : rows;
        for (int rowIndex = 0; rowIndex < activeRows.length; rowIndex++) {
            String[] row = activeRows[rowIndex];
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER);
            // Only the letter layout's nine-key middle row is inset by 14 dp on each side, which
            // gives it the usual offset under the ten-key top row.
            if (!numberMode && rowIndex == 1) {
                line.addView(new View(this), new LinearLayout.LayoutParams(dp(14), 1));
            }
            for (String key : row) {
                // Maps command tokens to symbols. Shift only upper-cases one-character tokens, so
                // "123" and "ABC" keep their captions, and the space bar reads "English" on
                // letters and "GSI AI" on numbers.
                String caption = key.equals("space") ? (numberMode ? "GSI AI" : "English") : key.equals("SHIFT") ? "⇧" : key.equals("DEL") ? "⌫" : key.equals("LANG") ? "🌐" : key.equals("ENTER") ? "↵" : (shifted && key.length() == 1 ? key.toUpperCase() : key);
                Button view = button(caption);
                // Delete uses a touch listener instead of a click listener so it can repeat while
                // held.
                if (key.equals("DEL")) attachDeleteBehavior(view); else view.setOnClickListener(v -> key(key));
                boolean special = key.equals("SHIFT") || key.equals("DEL") || key.equals("123") || key.equals("ABC") || key.equals("LANG") || key.equals("ENTER");
                if (special) {
                    view.setBackground(keyBackground(Color.rgb(91, 61, 78), Color.rgb(145, 75, 111), dp(key.equals("ENTER") ? 22 : 9)));
                }
                // Widths are shares of each row: in the bottom row, ABC 1.35 + LANG 1 + comma 1 +
                // space 3.4 + period 1 + ENTER 1.35 = 9.1, so space takes about 37 % of the width.
                float weight = key.equals("space") ? 3.4f : (key.equals("123") || key.equals("ABC") || key.equals("ENTER")) ? 1.35f : 1f;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), weight);
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                line.addView(view, params);
            }
            if (!numberMode && rowIndex == 1) {
                line.addView(new View(this), new LinearLayout.LayoutParams(dp(14), 1));
            }
            keys.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        }
    }

    private void showLanguageMenu() {
        PopupMenu menu = new PopupMenu(this, targetLanguage);
        for (String language : languages) menu.getMenu().add(language);
        menu.setOnMenuItemClickListener(item -> {
            String selectedLanguage = item.getTitle().toString();
            // apply() saves in the background; refreshTargetLanguage then reads the preference
            // back to update the label, after which the status line is replaced with the
            // "Translate to" prompt.
            Prefs.get(this).edit().putString("language", selectedLanguage).apply();
            refreshTargetLanguage();
            message.setText("Translate to " + selectedLanguage);
            return true;
        });
        menu.show();
    }

    private void showVoiceLanguageMenu() {
        PopupMenu menu = new PopupMenu(this, detectedLanguage);
        for (String language : voiceLanguages) menu.getMenu().add(language);
        menu.setOnMenuItemClickListener(item -> {
            String selectedLanguage = item.getTitle().toString();
            // The saved voice language is read in finishRecording when a recording is sent; the
            // label also changes later to the source language the server reports.
            Prefs.get(this).edit().putString("voice_language", selectedLanguage).apply();
            detectedLanguage.setText(selectedLanguage);
            message.setText(selectedLanguage.equals("Auto Detect") ? "Voice language: Auto Detect" : "Speak in " + selectedLanguage);
            return true;
        });
        menu.show();
    }

    private void refreshTargetLanguage() {
        if (targetLanguage != null) targetLanguage.setText(Prefs.language(this));
        // Leaves the status line alone while a recording or voice request is running, so its
        // progress text is not replaced when the keyboard is shown again.
        if (message != null && !recording && !voiceBusy) message.setText(Prefs.language(this));
    }

    private void attachDeleteBehavior(Button view) {
        view.setOnTouchListener((v, event) -> {
            // The first deletion runs at once on touch-down, and the repeat starts only after 360
            // ms, so a tap deletes one character.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                deleteRepeating = true;
                deleteOnce();
                deleteHandler.postDelayed(deleteRepeat, 360);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                deleteRepeating = false;
                deleteHandler.removeCallbacks(deleteRepeat);
                // Returning true consumes every event, so the click is raised here by hand to keep
                // accessibility click handling working.
                v.performClick();
                return true;
            }
            return true;
        });
    }

    private void deleteOnce() {
        // In translate mode, a selection is deleted as a whole and otherwise one character before
        // the cursor. The selection ends are ordered and clamped at 0, so a backward selection
        // from 5 to 2 deletes positions 2 to 5.
        if (aiMode) {
            int start = Math.max(0, composer.getSelectionStart());
            int end = Math.max(0, composer.getSelectionEnd());
            if (start > end) {
                int swap = start;
                start = end;
                end = swap;
            }
            if (start != end) {
                composer.getText().delete(start, end);
            } else if (start > 0) {
                composer.getText().delete(start - 1, start);
            }
            return;
        }
        InputConnection input = getCurrentInputConnection();
        if (input == null) return;
        // A non-empty selection in the target app is replaced with an empty commit, which removes
        // it in one step.
        CharSequence selected = input.getSelectedText(0);
        if (selected != null && selected.length() > 0) {
            input.commitText("", 1);
            return;
        }
        // A full down/up KEYCODE_DEL pair lets the target editor handle deletion itself.
        // deleteSurroundingText(1, 0) is used only if either event is not accepted.
        boolean handled = input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                && input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        if (!handled) input.deleteSurroundingText(1, 0);
    }

    private void key(String key) {
        InputConnection input = getCurrentInputConnection();
        // Every key, including those routed to the composer, is ignored when no input connection
        // is present.
        if (input == null) return;
        if (aiMode) {
            int end = Math.max(0, composer.getSelectionEnd());
            switch (key) {
                case "DEL" -> { if (end > 0) composer.getText().delete(end - 1, end); }
                case "space" -> composer.getText().insert(end, " ");
                case "ENTER" -> translate();
                // The window token of the keyboard's own dialog identifies this input method to
                // the system; false allows switching to any enabled method, not only those of this
                // app.
                case "LANG" -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).switchToNextInputMethod(getWindow().getWindow().getAttributes().token, false);
                case "SHIFT" -> { shifted = !shifted; renderKeys(); }
                case "123" -> { numberMode = true; shifted = false; renderKeys(); }
                case "ABC" -> { numberMode = false; shifted = false; renderKeys(); }
                default -> {
                    // Text is inserted at the composer's cursor, clamped to 0, instead of being
                    // appended.
                    composer.getText().insert(end, shifted ? key.toUpperCase() : key);
                    if (shifted) { shifted = false; renderKeys(); }
                }
            }
            return;
        }
        switch (key) {
            case "DEL" -> deleteOnce();
            case "space" -> input.commitText(" ", 1);
            case "ENTER" -> input.commitText("\n", 1);
            case "LANG" -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).switchToNextInputMethod(getWindow().getWindow().getAttributes().token, false);
            case "SHIFT" -> { shifted = !shifted; renderKeys(); }
            case "123" -> { numberMode = true; shifted = false; renderKeys(); }
            case "ABC" -> { numberMode = false; shifted = false; renderKeys(); }
            default -> {
                // Commits the key with the cursor placed after it, then drops the one-shot shift
                // and redraws so captions show lower case again.
                input.commitText(shifted ? key.toUpperCase() : key, 1);
                if (shifted) { shifted = false; renderKeys(); }
            }
        }
    }

    private void toggleAi() {
        aiMode = !aiMode;
        translatePanel.setVisibility(aiMode ? View.VISIBLE : View.GONE);
        keys.setVisibility(View.VISIBLE);
        ai.setText(aiMode ? "×" : "文");
        // Closing translate mode clears the composer; the key rows stay visible in both modes.
        if (!aiMode) composer.setText("");
    }

    private void translate() {
        // ai stays disabled while a request is pending, so a second tap does not send it again.
        if (!ai.isEnabled()) return;
        String text = composer.getText().toString().trim();
        String token = Prefs.token(this);
        // With an empty stored token, the panel is opened and a sign-in prompt shown instead of
        // sending a request.
        if (token.isEmpty()) {
            message.setText("Open GSI app and sign in");
            aiMode = true;
            translatePanel.setVisibility(View.VISIBLE);
            keys.setVisibility(View.VISIBLE);
            return;
        }
        if (text.isEmpty()) { message.setText("Write or speak first"); return; }
        message.setText("Translating...");
        ai.setEnabled(false);
        // The request runs off the main thread. Views, preferences shown on screen and the input
        // connection are touched only inside the posted runnable.
        new Thread(() -> {
            try {
                JSONObject json = GsiApi.translate(token, text, Prefs.language(this), Prefs.prompt(this));
                // getString throws when "translated_text" is absent, which sends the response to
                // the error branch; a missing source language falls back to a placeholder label.
                String result = json.getString("translated_text");
                String source = json.optString("source_language", "Detected language");
                new Handler(Looper.getMainLooper()).post(() -> {
                    composer.setText("");
                    detectedLanguage.setText(source);
                    targetLanguage.setText(Prefs.language(this));
                    InputConnection input = getCurrentInputConnection();
                    // The translation is committed into the target app, and the composer is
                    // cleared first, so after success the source text is kept only on the server
                    // side.
                    if (input != null) input.commitText(result, 1);
                    message.setText(source + " to " + Prefs.language(this));
                    aiMode = true;
                    translatePanel.setVisibility(View.VISIBLE);
                    keys.setVisibility(View.VISIBLE);
                    ai.setText("×");
                    ai.setEnabled(true);
                });
            } catch (Exception error) {
                new Handler(Looper.getMainLooper()).post(() -> { message.setText(error.getMessage() == null ? "Translation failed. Try again." : error.getMessage()); ai.setEnabled(true); });
            }
        }).start();
    }

    private void listen() {
        // Permission is checked first, so even a tap meant to stop a recording does nothing while
        // the permission is missing.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            message.setText("Open GSI app and allow microphone");
            return;
        }
        if (voiceBusy) return;
        if (recording) {
            // A second tap while recording stops it as manual, which keeps the take even when no
            // loud slice was seen.
            finishRecording(true);
            return;
        }
        String token = Prefs.token(this);
        if (token.isEmpty()) { message.setText("Open GSI app and sign in"); return; }
        try {
            // A time-stamped name gives each recording a fresh file in the cache directory;
            // deleteVoiceFile removes it after use or failure.
            voiceFile = new File(getCacheDir(), "gsi-voice-" + System.currentTimeMillis() + ".m4a");
            // API 31+ uses the context-taking constructor. Setters follow MediaRecorder's required
            // order: source, format, encoder, output file, then prepare and start.
            recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recording = true;
            voiceHeard = false;
            lastVoiceAt = voiceStartedAt = System.currentTimeMillis();
            mic.setText("■");
            mic.setBackground(keyBackground(Color.rgb(185, 57, 82), Color.rgb(220, 75, 100), dp(21)));
            message.setText("Listening - speak Bengali, Banglish or any language");
            // The first loudness poll is 120 ms after start; voiceMonitor keeps re-posting itself
            // at that interval until recording ends.
            voiceHandler.postDelayed(voiceMonitor, 120);
        } catch (Exception e) {
            // Any failure during setup or start releases the recorder and removes the partial
            // file, so a later tap begins from a clean state.
            releaseRecorder();
            deleteVoiceFile();
            message.setText("Microphone could not start. Try again.");
            resetMic();
        }
    }

    private void finishRecording(boolean manual) {
        // recording is cleared before anything else, so a monitor tick or tap that arrives later
        // returns at once instead of stopping twice.
        if (!recording) return;
        recording = false;
        voiceHandler.removeCallbacks(voiceMonitor);
        boolean stopped = true;
        try {
            // stop() can throw when too little audio was captured; that case is treated as a
            // failed take and the file is discarded.
            recorder.stop();
        } catch (Exception ignored) {
            stopped = false;
        } finally {
            releaseRecorder();
        }
        // Discards when stopping failed, or when an automatic stop never heard a loud slice; a
        // manual stop without a heard slice is still sent.
        if (!stopped || (!voiceHeard && !manual)) {
            deleteVoiceFile();
            message.setText("No clear voice detected. Tap microphone and try again.");
            resetMic();
            return;
        }
        voiceBusy = true;
        mic.setEnabled(false);
        mic.setText("...");
        message.setText("Understanding your voice with GSI AI...");
        // The file and preferences are captured on the main thread so the worker uses the values
        // from when recording ended.
        File audio = voiceFile;
        String token = Prefs.token(this);
        String language = Prefs.language(this);
        String prompt = Prefs.prompt(this);
        String voiceLanguage = Prefs.voiceLanguage(this);
        new Thread(() -> {
            try {
                JSONObject result = GsiApi.voiceTranslate(token, audio, language, prompt, voiceLanguage);
                String transcript = result.getString("transcript");
                String translated = result.getString("translated_text");
                String source = result.optString("source_language", voiceLanguage);
                new Handler(Looper.getMainLooper()).post(() -> {
                    composer.setText(transcript);
                    composer.setSelection(composer.length());
                    detectedLanguage.setText(source);
                    targetLanguage.setText(language);
                    InputConnection input = getCurrentInputConnection();
                    if (input != null) input.commitText(translated, 1);
                    aiMode = true;
                    translatePanel.setVisibility(View.VISIBLE);
                    keys.setVisibility(View.VISIBLE);
                    ai.setText("×");
                    message.setText(source + " to " + language);
                    finishVoiceRequest();
                });
            } catch (Exception error) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A null exception message is replaced with generic text; either way
                    // finishVoiceRequest re-enables the mic and removes the audio file.
                    message.setText(error.getMessage() == null ? "Voice translation failed. Try again." : error.getMessage());
                    finishVoiceRequest();
                });
            }
        }).start();
    }

    /**
     * Shared end step for success and failure: clears the busy flag so listen() accepts taps
     * again, removes the upload file and restores the mic button.
     */
    private void finishVoiceRequest() {
        voiceBusy = false;
        deleteVoiceFile();
        resetMic();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // reset and release each have their own try, so a failing reset still lets release run
            // and the field is always set to null.
            try { recorder.reset(); } catch (Exception ignored) { }
            try { recorder.release(); } catch (Exception ignored) { }
            recorder = null;
        }
        recording = false;
    }

    private void deleteVoiceFile() {
        // The field is cleared even if the file is already gone, so later calls do nothing.
        if (voiceFile != null && voiceFile.exists()) voiceFile.delete();
        voiceFile = null;
    }

    private void resetMic() {
        mic.setEnabled(true);
        mic.setText("🎤");
        mic.setBackground(keyBackground(Color.rgb(73, 55, 67), Color.rgb(125, 77, 102), dp(21)));
    }

    @Override
    public void onDestroy() {
        // Cancels pending monitor and delete callbacks before releasing the recorder, so no queued
        // runnable runs after the service is torn down.
        voiceHandler.removeCallbacks(voiceMonitor);
        deleteRepeating = false;
        deleteHandler.removeCallbacks(deleteRepeat);
        releaseRecorder();
        deleteVoiceFile();
        super.onDestroy();
    }
}
