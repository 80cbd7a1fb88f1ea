package com.rallavel.tvbrowser

/** A saved page: the title the bookmarks list shows and the address it opens. */
data class Bookmark(val title: String, val url: String)
