/*
 * Keeps browser settings, a blocked-request counter and the bookmark list in one private
 * SharedPreferences file. Getters read the file on every access, and setters write through
 * apply(). Bookmarks are stored as one JSON array string of objects with "t" and "u" keys. Every
 * bookmark change reads the whole list, edits it and saves it back.
 */
package com.rallavel.tvbrowser

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Thin wrapper around SharedPreferences for everything Ember remembers. */
class Prefs(context: Context) {

    /**
     * There is no cached copy, so a value written with apply() is returned by the next getter
     * call.
     */
    private val sp = context.getSharedPreferences("ember", Context.MODE_PRIVATE)

    // --- Preferences -----------------------------------------------------

    var desktopMode: Boolean
        get() = sp.getBoolean("desktop", true)
        set(v) = sp.edit().putBoolean("desktop", v).apply()

    var cursorMode: Boolean
        get() = sp.getBoolean("cursor", true)
        set(v) = sp.edit().putBoolean("cursor", v).apply()

    var adBlockEnabled: Boolean
        get() = sp.getBoolean("adblock", true)
        set(v) = sp.edit().putBoolean("adblock", v).apply()

    var privateMode: Boolean
        get() = sp.getBoolean("private", false)
        set(v) = sp.edit().putBoolean("private", v).apply()

    var searchEngine: String
        get() = sp.getString("engine", "DuckDuckGo") ?: "DuckDuckGo"
        set(v) = sp.edit().putString("engine", v).apply()

    /**
     * If the stored name is not in the map, this falls back to the first entry in insertion order,
     * which is DuckDuckGo.
     */
    val searchTemplate: String
        get() = SEARCH_ENGINES[searchEngine] ?: SEARCH_ENGINES.values.first()

    var homeUrl: String
        get() = sp.getString("home", "file:///android_asset/home.html")!!
        set(v) = sp.edit().putString("home", v).apply()

    var totalBlocked: Long
        get() = sp.getLong("total_blocked", 0)
        set(v) = sp.edit().putLong("total_blocked", v).apply()

    // --- Bookmarks -------------------------------------------------------

    fun bookmarks(): MutableList<Bookmark> {
        // When nothing has been saved yet, the defaults are returned without being stored, so they
        // appear until the first save.
        val raw = sp.getString("bookmarks", null) ?: return defaultBookmarks()
        val arr = JSONArray(raw)
        // The list is mutable so addBookmark can insert into it. Each element needs string "t" and
        // "u" values, or getString throws.
        return MutableList(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Bookmark(o.getString("t"), o.getString("u"))
        }
    }

    fun saveBookmarks(list: List<Bookmark>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("t", it.title).put("u", it.url)) }
        sp.edit().putString("bookmarks", arr.toString()).apply()
    }

    fun addBookmark(b: Bookmark) {
        val list = bookmarks()
        // Duplicates are matched by URL only, so re-adding a known URL with a new title changes
        // nothing. New entries go to the front.
        if (list.none { it.url == b.url }) {
            list.add(0, b)
            saveBookmarks(list)
        }
    }

    /**
     * This always saves, even if no entry matched. If nothing was stored before, the defaults
     * minus that URL become the saved list.
     */
    fun removeBookmark(url: String) = saveBookmarks(bookmarks().filterNot { it.url == url })

    private fun defaultBookmarks() = mutableListOf(
        Bookmark("YouTube (TV)", "https://www.youtube.com/tv"),
        Bookmark("Wikipedia", "https://en.wikipedia.org"),
        Bookmark("BBC News", "https://www.bbc.com/news"),
        Bookmark("Internet Archive", "https://archive.org"),
        Bookmark("Twitch", "https://www.twitch.tv")
    )

    companion object {
        // Desktop Chrome user agent.
        const val UA_DESKTOP =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // Android TV device (AFTKA) user agent.
        const val UA_TV =
            "Mozilla/5.0 (Linux; Android 9; AFTKA) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // The %s in each template is replaced by the encoded query in UrlUtils.normalise.
        val SEARCH_ENGINES = linkedMapOf(
            "DuckDuckGo" to "https://duckduckgo.com/?q=%s",
            "Brave Search" to "https://search.brave.com/search?q=%s",
            "Startpage" to "https://www.startpage.com/sp/search?query=%s",
            "Google" to "https://www.google.com/search?q=%s"
        )
    }
}
