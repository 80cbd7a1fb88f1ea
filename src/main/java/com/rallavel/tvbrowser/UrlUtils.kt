package com.rallavel.tvbrowser

import android.net.Uri

import java.net.URLEncoder

/** Turns whatever the user typed into something loadable. */
object UrlUtils {

    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    fun normalise(input: String, searchTemplate: String): String {
        val t = input.trim()
        if (t.isEmpty()) return "about:blank"

        if (SCHEME.containsMatchIn(t)) return t              // full URL, keep it
        if (t.startsWith("about:") || t.startsWith("file://")) return t

        val looksLikeHost = !t.contains(' ') && t.contains('.') &&
            !t.endsWith('.') && t.substringBefore('/').substringAfterLast('.').length in 2..24

        return if (looksLikeHost) {
            "https://$t"
        } else {
            // URLEncoder encodes spaces as '+', so "cats dogs" becomes "cats+dogs".
            val q = URLEncoder.encode(t, "UTF-8")
            searchTemplate.replace("%s", q)
        }
    }

    fun prettyHost(url: String?): String {
        if (url == null) return ""
        return try {
            // URLs without a host, such as "about:blank", are returned unchanged.
            Uri.parse(url).host?.removePrefix("www.") ?: url
        } catch (e: Exception) {
            url
        }
    }
}
