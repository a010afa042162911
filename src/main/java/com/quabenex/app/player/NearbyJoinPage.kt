package com.quabenex.app.player

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

/**
 * The page behind a Wave Join QR code.
 *
 * It says who is sharing, shows the address and, when the code is known, the
 * code, and carries a button that opens Wave Player.
 *
 * The button's target is an `intent:` URL rather than a bare `wavejoin:` one:
 * it names the package and a browser fallback, which is this page again with
 * `e=1` added.
 */
object NearbyJoinPage {

    private const val SCHEME = "wavejoin"
    private const val APP_PACKAGE = "com.quabenex.app"
    private val CODE_PATTERN = Regex("^[A-Z0-9]{4,16}$")

    /**
     * A code counts only if it has the expected form and matches the one
     * supplied, both compared trimmed and upper-cased.
     */
    internal fun knowsCode(code: String, supplied: String): Boolean {
        val normalized = normalize(code)
        // A blank code fails the pattern, so two blank codes never match.
        return CODE_PATTERN.matches(normalized) && normalized == normalize(supplied)
    }

    /**
     * @param supplied the code the visitor supplied
     * @param missingApp the app does not appear to be installed
     * @param language the device's primary language; an `fa*` language gets the RTL copy
     */
    @Throws(IOException::class)
    fun render(
        deviceName: String,
        host: String,
        port: String,
        code: String,
        supplied: String,
        missingApp: Boolean,
        language: String,
    ): String {
        // Matches "fa", "FA" and "fa-IR"; a language shorter than two characters never matches.
        val fa = language.regionMatches(0, "fa", 0, 2, ignoreCase = true)
        val connectable = knowsCode(code, supplied)

        val deepLink = StringBuilder("intent://j")
            .append("?h=").append(host.encode())
            .append("&p=").append(port.encode())
        // The code travels only when it is known.
        if (connectable) deepLink.append("&c=").append(normalize(code).encode())
        // The fallback is percent-encoded so its ":", "/", "?" and "=" stay inside the single
        // S.browser_fallback_url value.
        val intentUrl = deepLink
            .append("#Intent;scheme=$SCHEME;package=$APP_PACKAGE")
            .append(";S.browser_fallback_url=")
            // Falls back to this page, flagged with e=1.
            .append("http://$host:$port/j?e=1".encode())
            .append(";end")
            .toString()

        // Escaped once here, so the headline and title use it without escaping again.
        val who = deviceName.escape()
        val headline = if (fa) "«$who» در حال به‌اشتراک‌گذاری موسیقی‌اش با شماست."
                       else "$who is sharing its music with you."
        val cta = if (fa) "بازکردن Wave Player" else "Open Wave Player"
        val addr = if (fa) "نشانی" else "Address"
        val codeLabel = if (fa) "کد" else "Code"
        // A missing app takes precedence, so the footer then drops the connect hint even when the
        // code is known.
        val foot = when {
            missingApp && fa ->
                "به‌نظر می‌رسد Wave Player روی این گوشی نصب نیست."
            missingApp ->
                "Wave Player does not appear to be installed on this device."
            connectable && fa ->
                "مرورگر گوشی این صفحه را باز کرد. برای اتصال دکمهٔ بالا را بزنید — نشانی و کد از قبل پر شده‌اند."
            connectable ->
                "Your camera app opened this page. Tap the button to connect — the address and the code are already filled in."
            fa ->
                "کد را از میزبان بپرسید، یا در Wave Player روی این گوشی درخواست اتصال بدهید تا میزبان اجازه بدهد."
            else ->
                "Ask the host for the code, or ask to join from Wave Player on this device and the host can let you in."
        }

        return """
            <!doctype html>
            <html lang="${if (fa) "fa" else "en"}" dir="${if (fa) "rtl" else "ltr"}">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <meta name="robots" content="noindex">
            <title>Wave Player · $who</title>
            <style>
            :root{color-scheme:dark}
            *{box-sizing:border-box}
            body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;padding:24px;
            background:#0f0f13;color:#f4f4f6;font:16px/1.65 system-ui,-apple-system,"Segoe UI",Roboto,sans-serif}
            .card{width:100%;max-width:400px;background:#1a1a20;border:1px solid #2b2b33;border-radius:22px;padding:22px}
            h1{margin:0 0 6px;font-size:19px;letter-spacing:-.01em}
            .sub{margin:0 0 18px;color:#a2a2ad;font-size:14px}
            .go{display:block;text-align:center;text-decoration:none;background:#6d5efc;color:#fff;font-weight:600;
            padding:14px;border-radius:14px}
            .go:active{transform:scale(.99)}
            dl{margin:18px 0 0}
            dt{color:#a2a2ad;font-size:11px;text-transform:uppercase;letter-spacing:.14em}
            dd{margin:2px 0 12px;font-family:ui-monospace,SFMono-Regular,Menlo,monospace;direction:ltr;text-align:start;
            font-size:15px;word-break:break-all}
            dd.code{font-size:20px;font-weight:600;letter-spacing:.22em}
            .hint{margin:14px 0 0;color:#a2a2ad;font-size:12px}
            </style>
            </head>
            <body>
            <div class="card">
            <h1>Wave Player</h1>
            <p class="sub">$headline</p>
            <a class="go" href="${intentUrl.escape()}">${cta.escape()}</a>
            <dl><dt>${addr.escape()}</dt><dd>${"$host:$port".escape()}</dd>${
                if (connectable) "<dt>${codeLabel.escape()}</dt><dd class=\"code\">${normalize(code).escape()}</dd>" else ""
            }</dl>
            <p class="hint">${foot.escape()}</p>
            </div>
            <script>
            /*
             * The attempt on load is a bonus: where the browser allows it the scan
             * really is the only step, and where it does not, the button above is
             * one tap away. The fallback page (missing app) makes no attempt, or it would loop.
             */
            ${if (missingApp) "" else "addEventListener(\"load\", function () { try { location.href = \"$intentUrl\"; } catch (e) {} });"}
            </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
     */
    @Throws(UnsupportedEncodingException::class)
    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped twice.
     */
    private fun String.escape(): String = this
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * Locale.US keeps upper-casing independent of the device locale, so an "i" always becomes "I".
     */
    private fun normalize(code: String): String = code.trim().uppercase(Locale.US)
}
