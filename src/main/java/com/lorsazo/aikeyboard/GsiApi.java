/*
 * Client of the GSI translation service: JSON over HTTP, with the token as a Bearer header on every
 * call but login. Each call returns the service's reply, and a refusal throws an Exception whose
 * message is the reply's "error" text, which the screens show as it is. The base address is the
 * system property "gsi.api", read at each call.
 */
package com.lorsazo.aikeyboard;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class GsiApi {
    static JSONObject login(String email, String password) throws Exception { return call("POST", "/login", null, new JSONObject().put("email", email).put("password", password)); }
    static JSONObject account(String token) throws Exception { return call("GET", "/account", token, null); }
    static JSONObject translate(String token, String text, String language, String prompt) throws Exception { return call("POST", "/translate", token, new JSONObject().put("text", text).put("language", language).put("prompt", prompt)); }
    // The recording travels as base64 inside the JSON body.
    static JSONObject voiceTranslate(String token, File audio, String language, String prompt, String voiceLanguage) throws Exception {
        byte[] bytes; try (InputStream in = new FileInputStream(audio)) { bytes = read(in); }
        return call("POST", "/voice-translate", token, new JSONObject().put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP)).put("language", language).put("prompt", prompt).put("voice_language", voiceLanguage));
    }

    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gsi.api", "http://localhost:8765") + path).openConnection();
        try {
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
            int code = c.getResponseCode();
            JSONObject reply; try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { reply = new JSONObject(new String(read(in), StandardCharsets.UTF_8)); }
            if (code >= 400) throw new Exception(reply.optString("error", "GSI service error " + code));
            return reply;
        } finally { c.disconnect(); }
    }

    private static byte[] read(InputStream in) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); return out.toByteArray(); }
}
