/*
 * Checks the engine, address and bookmark rules directly on their classes against the test
 * application, without an activity. Each test makes its own engine or Prefs, so no screen's
 * block-list job affects the results.
 */
package com.rallavel.tvbrowser

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the jobs, each on a branch that no job's test takes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun adBlockRules() {
        val engine = AdBlockEngine(app)
        assertFalse(engine.shouldBlock("https://cdn.taboola.com/x.js", null)) // not before the list is loaded
        runBlocking { engine.initialise() }
        assertTrue(engine.shouldBlock("https://cdn.example.org/pagead/show.js", null)) // ad path, host not listed
        // A string that isn't a URL is let through.
        assertFalse(engine.shouldBlock("not a url", null))
        // Only the ad-path block was counted: neither the check before loading nor the malformed
        // address added to the count.
        assertEquals(1, engine.blockedOnThisPage)
    }

    @Test fun addressRules() {
        val search = Prefs.SEARCH_ENGINES.getValue("DuckDuckGo")
        // A bare host with a path gets https and keeps its path.
        assertEquals("https://example.com/a", UrlUtils.normalise("example.com/a", search))
        // An address with its own scheme is kept as typed.
        assertEquals("ftp://files.example.com", UrlUtils.normalise("ftp://files.example.com", search))
        // This input goes to the search engine rather than being opened as an address.
        assertEquals("https://duckduckgo.com/?q=v1.2", UrlUtils.normalise("v1.2", search))
    }

    @Test fun bookmarkRules() {
        val prefs = Prefs(app)
        assertEquals(5, prefs.bookmarks().size) // the defaults, until a list is saved
        prefs.addBookmark(Bookmark("Again", "https://archive.org"))
        // Adding a URL that is already listed keeps the existing entry's title, not the new one.
        assertEquals("Internet Archive", prefs.bookmarks().single { it.url == "https://archive.org" }.title)
        prefs.removeBookmark("https://archive.org")
        // One removal takes the list from five to four, so the repeated add made no second entry.
        assertEquals(4, prefs.bookmarks().size)
    }
}
