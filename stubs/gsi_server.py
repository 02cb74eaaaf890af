"""Stand-in for the GSI translation service, which can't be had here; sign-in and AI translation
are not rebuilt. Accounts come from accounts.json beside this file, a sign-in issues a random token
kept in memory, and each translation charges the account credit_cost credits. The "translation" is
the text marked with the target language, and the "speech recognition" reads the uploaded audio as
UTF-8 text. Run: python3 stubs/gsi_server.py [port]   (default 8765)"""
import base64, json, os, re, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")) as f:
    CONFIG = json.load(f)
ACCOUNTS = {a["email"]: dict(a) for a in CONFIG["accounts"]}
TOKENS = {}
LOCK = threading.Lock()


def script_language(text):
    return "Bengali" if re.search("[\u0980-\u09ff]", text) else "English"


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def account(self):
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        return ACCOUNTS.get(TOKENS.get(token))

    def do_GET(self):
        if self.path != "/account":
            return self.reply(404, {"error": "Not found"})
        account = self.account()
        if not account:
            return self.reply(401, {"error": "Session expired. Sign in again."})
        self.reply(200, {"credits": account["credits"], "credit_cost": CONFIG["credit_cost"]})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/login":
            account = ACCOUNTS.get(body.get("email", ""))
            if not account or not body.get("password") or body["password"] != account["password"]:
                return self.reply(401, {"error": "Wrong email or password"})
            token = secrets.token_hex(16)
            TOKENS[token] = account["email"]
            return self.reply(200, {"token": token})
        if self.path not in ("/translate", "/voice-translate"):
            return self.reply(404, {"error": "Not found"})
        account = self.account()
        if not account:
            return self.reply(401, {"error": "Session expired. Sign in again."})
        if self.path == "/voice-translate":
            text = base64.b64decode(body.get("audio", "")).decode("utf-8", "replace").strip()
            voice = body.get("voice_language", "Auto Detect")
            source = script_language(text) if voice == "Auto Detect" else voice
        else:
            text = body.get("text", "").strip()
            source = script_language(text)
        if not text:
            return self.reply(400, {"error": "Nothing to translate"})
        with LOCK:
            if account["credits"] < CONFIG["credit_cost"]:
                return self.reply(402, {"error": "Not enough credits. Top up in the GSI app."})
            account["credits"] -= CONFIG["credit_cost"]
        result = {"translated_text": f"[{body.get('language', 'English')}] {text}", "source_language": source}
        if self.path == "/voice-translate":
            result["transcript"] = text
        self.reply(200, result)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"GSI stand-in on http://localhost:{port}", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
