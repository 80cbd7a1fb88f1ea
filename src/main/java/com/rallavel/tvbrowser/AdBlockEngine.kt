package com.rallavel.tvbrowser

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ad blocking by request interception. WebViewClient.shouldInterceptRequest
 * fires for every sub-resource the page loads. We test the request host against
 * a set of blocked domains; matches get an empty response, so ad scripts
 * and iframes load nothing and the ads never render.
 *
 * This is a practical, self-contained engine, not a full filter-list blocker.
 * The block list is loaded from a cached copy or the bundled seed text and can be
 * refreshed from public host lists. If every list fails to load, the current
 * list is kept.
 */
class AdBlockEngine(private val context: Context) {

    /**
     * The set is only ever replaced whole, never changed in place, so a reader sees either the old
     * list or the new one.
     */
    @Volatile private var blockedHosts: Set<String> = emptySet()
    @Volatile var ready = false
        private set
    var enabled = true

    // Per-session allow-list (sites the user whitelisted), read on the request threads.
    private val exceptions: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    // Local counter for the current page.
    private val pageBlockCount = AtomicInteger(0)
    val blockedOnThisPage: Int get() = pageBlockCount.get()
    val ruleCount: Int get() = blockedHosts.size

    fun resetPageCounter() { pageBlockCount.set(0) }

    fun allowSite(host: String) { exceptions.add(host.removePrefix("www.")) }
    fun blockSite(host: String) { exceptions.remove(host.removePrefix("www.")) }
    fun isAllowlisted(host: String?): Boolean = host != null && exceptions.contains(host.removePrefix("www."))

    /** Load the cached list if present, otherwise the bundled seed list. */
    suspend fun initialise() = withContext(Dispatchers.IO) {
        val cache = File(context.filesDir, "blocklist.cache")
        // A cache file of 1024 bytes or less is treated as unusable and the bundled seed list is
        // read instead.
        val text = if (cache.exists() && cache.length() > 1024) cache.readText()
                   else context.assets.open("blocklist_seed.txt").bufferedReader().use { it.readText() }
        blockedHosts = parse(text)
        // Set only after blockedHosts is assigned, so shouldBlock never matches against a partly
        // loaded list.
        ready = true
        Log.i(TAG, "Loaded ${blockedHosts.size} blocked hosts")
    }

    /**
     * Refresh the list from public sources. When no source can be reached
     * the cached/seed list is kept.
     */
    suspend fun refreshFromNetwork() = withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        val merged = StringBuilder()
        for (src in HOST_LIST_SOURCES) {
            try {
                client.newCall(Request.Builder().url(src).build()).execute().use { r ->
                    if (r.isSuccessful) merged.append(r.body?.string() ?: "").append('\n')
                }
            } catch (e: Exception) {
                Log.w(TAG, "List fetch failed for $src: ${e.message}")
            }
        }
        // With under 10,000 characters fetched in total, the current list is kept unchanged.
        if (merged.length > 10_000) {
            val parsed = parse(merged.toString())
            // Example: with 100,000 current hosts the new list needs more than 50,000. With an
            // empty current list, any non-empty result is accepted.
            if (parsed.size > blockedHosts.size / 2) { // only accept a sane, complete list
                blockedHosts = parsed
                // Written only after the list is accepted, so the next initialise loads the same
                // text. It is over 1024 bytes, so the cache check passes.
                File(context.filesDir, "blocklist.cache").writeText(merged.toString())
                Log.i(TAG, "Refreshed to ${parsed.size} hosts")
            }
        }
    }

    /** Parse a blocklist: supports "||host^" rules and hosts-file "0.0.0.0 host" / "127.0.0.1 host" lines. */
    private fun parse(text: String): Set<String> {
        // Sized for large public lists so the set does not rehash repeatedly while filling.
        val out = HashSet<String>(120_000)
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line[0].let { it == '#' || it == '!' } || line.startsWith("[")) return@forEach
            when {
                line.startsWith("||") -> {
                    // "||ads.example.com^$third-party" gives "ads.example.com".
                    val h = line.substring(2).substringBefore('^').substringBefore('/')
                    if (isValidHost(h)) out.add(h)
                }
                line.startsWith("0.0.0.0 ") || line.startsWith("127.0.0.1 ") -> {
                    val h = line.substringAfter(' ').trim().substringBefore(' ')
                    if (isValidHost(h) && h != "localhost") out.add(h)
                }
                else -> { /* any other line is ignored */ }
            }
        }
        return out
    }

    /**
     * Wildcard rules, bare names without a dot and names outside 4 to 253 characters are dropped.
     */
    private fun isValidHost(h: String) =
        h.length in 4..253 && h.contains('.') && h.none { it == ' ' || it == '*' }

    /** Decide whether to block a request. Matches the host and any parent domain. */
    fun shouldBlock(url: String, pageHost: String?): Boolean {
        if (!enabled || !ready) return false
        // The allow-list is checked against the page host, so an allowed site lets every
        // sub-resource it loads through.
        if (isAllowlisted(pageHost)) return false
        // A URL that fails to parse or has no host is never blocked.
        val host = try { Uri.parse(url).host } catch (e: Exception) { null } ?: return false
        var h = host
        while (true) {
            if (blockedHosts.contains(h)) { pageBlockCount.incrementAndGet(); return true }
            val dot = h.indexOf('.')
            // Stops before a single label is left. "a.b.ads.com" checks a.b.ads.com, b.ads.com and
            // ads.com but never "com".
            if (dot < 0 || !h.substring(dot + 1).contains('.')) break
            h = h.substring(dot + 1)
        }
        // Also catch obvious ad URL paths that the host list may not cover.
        val lower = url.lowercase()
        // Matched anywhere in the lowercased URL, including the query string.
        if (PATH_PATTERNS.any { lower.contains(it) }) { pageBlockCount.incrementAndGet(); return true }
        return false
    }

    /** An empty response returned for blocked requests. */
    fun emptyResponse(): WebResourceResponse =
        WebResourceResponse(EMPTY_MIME, "utf-8", ByteArrayInputStream(ByteArray(0)))

    companion object {
        private const val TAG = "AdBlock"
        private const val EMPTY_MIME = "text/plain"

        // Public host lists fetched on refresh, in hosts-file and `||domain^`
        // formats that the parser understands.
        private val HOST_LIST_SOURCES = listOf(
            "https://raw.githubusercontent.com/StevenBlack/hosts/master/alternates/fakenews/hosts",
            "https://raw.githubusercontent.com/badmojr/1Hosts/master/Lite/adblock.txt"
        )

        // URL substrings that are virtually always ads/trackers.
        private val PATH_PATTERNS = arrayOf(
            "/adservice", "/adsystem", "/pagead/", "/ad_frame", "/adframe",
            "/googlesyndication", "/doubleclick", "/gampad/ads",
            "/analytics.js", "/gtm.js", "/gtag/js", "/prebid", "/openrtb",
            "/pixel?", "/beacon?"
        )
    }
}
