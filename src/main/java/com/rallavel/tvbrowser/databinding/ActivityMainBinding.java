/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach them without
 * calling findViewById themselves. Callers either use one of the two inflate methods, which hand
 * the new tree to bind, or pass an already inflated tree to bind directly. bind looks up
 * twenty-three views by ID below the root and throws on the first one it cannot find. Only after
 * every lookup succeeds does it run the private constructor, so every field of a returned binding
 * is non-null. The root itself must be a FrameLayout, because bind casts it to one.
 */
package com.rallavel.tvbrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rallavel.tvbrowser.CursorOverlayView;
import com.rallavel.tvbrowser.R;

/**
 * View Binding equivalent for activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Top of the inflated tree, kept private and exposed only through getRoot as the ViewBinding
     * interface requires.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field is set once by bind and, being final, keeps pointing at the same view for
     * the binding's whole life. A freshly inflated layout therefore needs a new binding from bind
     * or inflate.
     */
    @NonNull
    public final EditText urlBar;

    @NonNull
    public final Button btnMenu;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final WebView web;

    @NonNull
    public final TextView shieldBadge;

    @NonNull
    public final TextView toast;

    // Cursor overlay
    @NonNull
    public final CursorOverlayView cursor;

    // Menu
    @NonNull
    public final ScrollView menuPanel;

    @NonNull
    public final TextView menuStat;

    // Toolbar
    @NonNull
    public final LinearLayout toolbar;

    // Fullscreen host
    @NonNull
    public final FrameLayout fullscreenHost;

    // Menu buttons
    @NonNull
    public final Button mHome;
    @NonNull
    public final Button mReload;
    @NonNull
    public final Button mShields;
    @NonNull
    public final Button mClear;
    @NonNull
    public final Button mDesktop;
    @NonNull
    public final Button mZoomIn;
    @NonNull
    public final Button mZoomOut;
    @NonNull
    public final Button mBookmarks;
    @NonNull
    public final Button mAddBookmark;
    @NonNull
    public final Button mSearchEngine;
    @NonNull
    public final Button mPointer;
    @NonNull
    public final Button mAddress;

    /**
     * Private, so bind is the only way to build an instance. After the root, the parameters follow
     * alphabetical order of the field names rather than the order the fields are declared in.
     * Twelve of them share the type Button, so a swapped pair would still compile; the call at the
     * end of bind must match this list argument by argument.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button btnMenu,
            @NonNull CursorOverlayView cursor,
            @NonNull FrameLayout fullscreenHost,
            @NonNull Button mAddBookmark,
            @NonNull Button mAddress,
            @NonNull Button mBookmarks,
            @NonNull Button mClear,
            @NonNull Button mDesktop,
            @NonNull Button mHome,
            @NonNull Button mPointer,
            @NonNull Button mReload,
            @NonNull Button mSearchEngine,
            @NonNull Button mShields,
            @NonNull Button mZoomIn,
            @NonNull Button mZoomOut,
            @NonNull ScrollView menuPanel,
            @NonNull TextView menuStat,
            @NonNull ProgressBar progress,
            @NonNull TextView shieldBadge,
            @NonNull TextView toast,
            @NonNull LinearLayout toolbar,
            @NonNull EditText urlBar,
            @NonNull WebView web) {
        // Plain assignments with no checks; the non-null guarantee comes from bind, which rejects
        // any missing view before the constructor runs.
        this.rootView = rootView;
        this.btnMenu = btnMenu;
        this.cursor = cursor;
        this.fullscreenHost = fullscreenHost;
        this.mAddBookmark = mAddBookmark;
        this.mAddress = mAddress;
        this.mBookmarks = mBookmarks;
        this.mClear = mClear;
        this.mDesktop = mDesktop;
        this.mHome = mHome;
        this.mPointer = mPointer;
        this.mReload = mReload;
        this.mSearchEngine = mSearchEngine;
        this.mShields = mShields;
        this.mZoomIn = mZoomIn;
        this.mZoomOut = mZoomOut;
        this.menuPanel = menuPanel;
        this.menuStat = menuStat;
        this.progress = progress;
        this.shieldBadge = shieldBadge;
        this.toast = toast;
        this.toolbar = toolbar;
        this.urlBar = urlBar;
        this.web = web;
    }

    /**
     * Narrows the View declared by ViewBinding to FrameLayout, so callers can use FrameLayout
     * methods on the root without a cast.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has nothing to build layout params from, so the root's own
        // layout_ attributes are not applied until it is added to some parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater create layout params suited to
        // parent, while leaving the adding to the next lines. The tree is then added at most once,
        // and only when the caller asked for it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent has to be non-null, and addView appends the root as
        // parent's last child.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing view throws only once the root is already
        // inside parent.
        return bind(root);
    }

    /**
     * Requires rootView to be a FrameLayout whose subtree holds all twenty-three IDs. Otherwise
     * bind ends with a NullPointerException for the first missing ID, or a ClassCastException for
     * a wrong view class or root class.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // One variable is reused for every lookup so each throw reports the ID that failed. For
        // example, if toolbar is absent, id holds R.id.toolbar at that moment and the message
        // names toolbar.
        int id;

        // Lookups run in alphabetical order of ID name, and the first missing view ends bind. If
        // both menu_stat and web are absent, only menu_stat is reported.
        id = R.id.btn_menu;
        // findChildViewById is generic and takes its result type from the local variable. A view
        // of a different class under this ID therefore fails here with ClassCastException instead
        // of coming back null.
        Button btnMenu = ViewBindings.findChildViewById(rootView, id);
        if (btnMenu == null) {
            // getResourceName() turns the numeric ID into its package:type/name form for the
            // message. For example, R.id.btn_menu reads as com.rallavel.tvbrowser:id/btn_menu.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.cursor;
        // The custom overlay is looked up the same way as the stock widgets, so the layout must
        // declare CursorOverlayView or a subclass of it under the cursor ID.
        CursorOverlayView cursor = ViewBindings.findChildViewById(rootView, id);
        if (cursor == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.fullscreen_host;
        FrameLayout fullscreenHost = ViewBindings.findChildViewById(rootView, id);
        if (fullscreenHost == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_add_bookmark;
        Button mAddBookmark = ViewBindings.findChildViewById(rootView, id);
        if (mAddBookmark == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_address;
        Button mAddress = ViewBindings.findChildViewById(rootView, id);
        if (mAddress == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_bookmarks;
        Button mBookmarks = ViewBindings.findChildViewById(rootView, id);
        if (mBookmarks == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_clear;
        Button mClear = ViewBindings.findChildViewById(rootView, id);
        if (mClear == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_desktop;
        Button mDesktop = ViewBindings.findChildViewById(rootView, id);
        if (mDesktop == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_home;
        Button mHome = ViewBindings.findChildViewById(rootView, id);
        if (mHome == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_pointer;
        Button mPointer = ViewBindings.findChildViewById(rootView, id);
        if (mPointer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_reload;
        Button mReload = ViewBindings.findChildViewById(rootView, id);
        if (mReload == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_search_engine;
        Button mSearchEngine = ViewBindings.findChildViewById(rootView, id);
        if (mSearchEngine == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_shields;
        Button mShields = ViewBindings.findChildViewById(rootView, id);
        if (mShields == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_zoom_in;
        Button mZoomIn = ViewBindings.findChildViewById(rootView, id);
        if (mZoomIn == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.m_zoom_out;
        Button mZoomOut = ViewBindings.findChildViewById(rootView, id);
        if (mZoomOut == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.menu_panel;
        ScrollView menuPanel = ViewBindings.findChildViewById(rootView, id);
        if (menuPanel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.menu_stat;
        TextView menuStat = ViewBindings.findChildViewById(rootView, id);
        if (menuStat == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.shield_badge;
        TextView shieldBadge = ViewBindings.findChildViewById(rootView, id);
        if (shieldBadge == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.toast;
        TextView toast = ViewBindings.findChildViewById(rootView, id);
        if (toast == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.toolbar;
        LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.url_bar;
        EditText urlBar = ViewBindings.findChildViewById(rootView, id);
        if (urlBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.web;
        // web is the last lookup, so getting past this check means all twenty-three views were
        // found.
        WebView web = ViewBindings.findChildViewById(rootView, id);
        if (web == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast only after every lookup has passed, so a root of the wrong type gets
        // through all the checks and fails here with ClassCastException. The arguments must keep
        // the constructor's alphabetical order, since the twelve Button parameters can be swapped
        // without a compile error.
        return new ActivityMainBinding((FrameLayout) rootView, btnMenu, cursor, fullscreenHost,
                mAddBookmark, mAddress, mBookmarks, mClear, mDesktop, mHome, mPointer, mReload,
                mSearchEngine, mShields, mZoomIn, mZoomOut,
                menuPanel, menuStat, progress, shieldBadge, toast, toolbar, urlBar, web);
    }
}
