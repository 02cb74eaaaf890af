/*
 * Builds the setup screen entirely in code and shows either a sign-in form or a settings panel,
 * depending on whether Prefs holds a token. Sign-in and the account lookup run on background
 * threads through GsiApi, and their results go back to the views through runOnUiThread. The
 * settings panel opens the system input-method settings and picker, and stores the language and
 * prompt that Prefs later returns. build must run before refresh, because refresh reads views that
 * build creates.
 */
package com.lorsazo.aikeyboard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * login and settings are never visible together; refresh shows exactly one of them, and status
     * is shared for progress and error text.
     */
    LinearLayout root, login, settings; TextView status, credits;
    EditText email, password, prompt; Spinner language;
    /**
     * save stores the chosen entry's text, and refresh finds it again with indexOf. Entries must
     * therefore stay unique and must include Prefs' default "English".
     */
    final String[] languages = {"English", "Bengali", "Chinese Simplified", "Chinese Traditional", "Hindi", "Arabic", "Japanese", "Korean", "Spanish", "French", "German"};
    /**
     * The audio permission request does not block: refresh runs straight away whatever the user
     * answers.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); build(); if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7); refresh(); }

    /**
     * setTextSize(int) treats the size as sp, so titles scale with the user's font setting; the
     * padding is in raw pixels.
     */
    TextView text(String t, int s){ TextView v=new TextView(this); v.setText(t); v.setTextSize(s); v.setTextColor(Color.rgb(35,37,58)); v.setPadding(0,10,0,10); return v; }
    Button button(String t){ Button b=new Button(this); b.setText(t); return b; }
    EditText field(String h){ EditText e=new EditText(this); e.setHint(h); e.setSingleLine(); return e; }
    /**
     * A ScrollView wraps root so that the settings panel can still be reached on short screens. No
     * layout XML is used, so the fields above stay null until this method runs.
     */
    void build(){ ScrollView s=new ScrollView(this); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(38,40,38,40); root.setBackgroundColor(Color.rgb(247,248,252)); s.addView(root); root.addView(text("GSI AI Keyboard", 30)); root.addView(text("Translate naturally in every Android app", 15)); status=text("", 14); root.addView(status);
        // Combining the text class with the password variation hides the typed characters.
        login=new LinearLayout(this); login.setOrientation(LinearLayout.VERTICAL); email=field("GSI email"); password=field("Password"); password.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); login.addView(email); login.addView(password); Button sign=button("Sign in to GSI"); sign.setOnClickListener(v->signIn()); login.addView(sign); root.addView(login);
        settings=new LinearLayout(this); settings.setOrientation(LinearLayout.VERTICAL); credits=text("", 18); settings.addView(credits);
        Button enable=button("1. Enable GSI AI Keyboard"); enable.setOnClickListener(v->startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))); settings.addView(enable); Button choose=button("2. Select GSI AI Keyboard"); choose.setOnClickListener(v->((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker()); settings.addView(choose);
        settings.addView(text("Translation language",14)); language=new Spinner(this); language.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,languages)); settings.addView(language);
        settings.addView(text("Custom prompt",14)); prompt=new EditText(this); prompt.setMinLines(3); settings.addView(prompt); Button save=button("Save keyboard settings"); save.setOnClickListener(v->save()); settings.addView(save); Button logout=button("Log out"); logout.setOnClickListener(v->{Prefs.get(this).edit().clear().apply(); refresh();}); settings.addView(logout); root.addView(settings); setContentView(s); }
    // Shows the login form or the settings panel depending on the stored token, and loads the account balance in the background.
    void refresh(){ String t=Prefs.token(this); login.setVisibility(t.isEmpty()?View.VISIBLE:View.GONE); settings.setVisibility(t.isEmpty()?View.GONE:View.VISIBLE); if(!t.isEmpty()){ prompt.setText(Prefs.prompt(this)); language.setSelection(Arrays.asList(languages).indexOf(Prefs.language(this))); new Thread(()->{try{JSONObject a=GsiApi.account(t);runOnUiThread(()->credits.setText("Credit balance: "+a.optInt("credits")+" · "+a.optInt("credit_cost")+" per translation"));}catch(Exception e){runOnUiThread(()->status.setText(e.getMessage()));}}).start(); } }
    /**
     * The network call stays off the UI thread. The email is trimmed but the password is sent
     * exactly as typed. The token is written before refresh is posted, so refresh reads it and
     * switches to the settings panel. A reply without "token" throws in getString, and its message
     * ends up in status.
     */
    void signIn(){ status.setText("Signing in…"); new Thread(()->{ try{ JSONObject j=GsiApi.login(email.getText().toString().trim(), password.getText().toString()); Prefs.get(this).edit().putString("token", j.getString("token")).apply(); runOnUiThread(()->{status.setText("Signed in");refresh();});}catch(Exception e){runOnUiThread(()->status.setText(e.getMessage()));}}).start(); }
    /**
     * Both keys go into one editor, so apply writes them together, and later reads through Prefs
     * see the new values at once.
     */
    void save(){ Prefs.get(this).edit().putString("language", language.getSelectedItem().toString()).putString("prompt", prompt.getText().toString()).apply(); Toast.makeText(this,"Saved",Toast.LENGTH_SHORT).show(); }
}
