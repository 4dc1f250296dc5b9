/*
 * Wraps the inflated main-activity layout and hands out typed references to its named views, so
 * callers need no lookups of their own. Both inflate overloads funnel into bind, which resolves
 * every required view once, in a fixed order, and throws a NullPointerException naming the first
 * absent ID. The nested offline panel is resolved through ViewOfflineBinding.bind, so its own
 * children are checked in the same call, and the result is a holder whose fields never change.
 */
package zalleren.app.webview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import zalleren.app.webview.R;

/**
 * View binding for {@code activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Top-level view returned by getRoot; bind stores this same object in the public root field as
     * well.
     */
    private final FrameLayout rootView;

    public final FrameLayout content;

    public final FrameLayout fullscreenContainer;

    public final View navigationBarFill;

    /**
     * Binding for the included offline panel, giving access to its title, message and retry button
     * through this one field.
     */
    public final ViewOfflineBinding offline;

    public final LinearProgressIndicator progress;

    public final FrameLayout root;

    public final View statusBarFill;

    public final SwipeRefreshLayout swipeRefresh;

    private ActivityMainBinding(FrameLayout rootView,
            FrameLayout content, FrameLayout fullscreenContainer,
            View navigationBarFill, ViewOfflineBinding offline,
            LinearProgressIndicator progress, FrameLayout root,
            View statusBarFill, SwipeRefreshLayout swipeRefresh) {
        this.rootView = rootView;
        this.content = content;
        this.fullscreenContainer = fullscreenContainer;
        this.navigationBarFill = navigationBarFill;
        this.offline = offline;
        this.progress = progress;
        this.root = root;
        this.statusBarFill = statusBarFill;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attachment, so the returned root has no parent and gets
        // no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The layout is never attached during inflation; a non-null parent only supplies layout
        // params for the root, and any attachment happens through addView below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The id is reassigned before each lookup so the exception message carries the resource
        // name of whichever view was missing, for example swipe_refresh when every earlier view
        // was found.
        int id;
        id = R.id.content;
        FrameLayout content = ViewBindings.findChildViewById(rootView, id);
        if (content == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        id = R.id.fullscreen_container;
        FrameLayout fullscreenContainer = ViewBindings.findChildViewById(rootView, id);
        if (fullscreenContainer == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        id = R.id.navigation_bar_fill;
        View navigationBarFill = ViewBindings.findChildViewById(rootView, id);
        if (navigationBarFill == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        id = R.id.offline;
        View offline = ViewBindings.findChildViewById(rootView, id);
        if (offline == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        // Binding the nested panel here means a missing offline_message, offline_retry or
        // offline_title throws from ViewOfflineBinding.bind before progress is even looked up; the
        // offline view must also be a LinearLayout.
        ViewOfflineBinding offlineBinding = ViewOfflineBinding.bind(offline);
        id = R.id.progress;
        LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        // The layout's root view is itself the "root" frame.
        FrameLayout root = (FrameLayout) rootView;
        id = R.id.status_bar_fill;
        View statusBarFill = ViewBindings.findChildViewById(rootView, id);
        if (statusBarFill == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        id = R.id.swipe_refresh;
        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
        if (swipeRefresh == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        // root is passed twice, as rootView and as the public root field, so getRoot() and root
        // are the same frame; this needs the layout's top-level view to be a FrameLayout, or the
        // earlier cast fails.
        return new ActivityMainBinding(root, content, fullscreenContainer, navigationBarFill,
            offlineBinding, progress, root, statusBarFill, swipeRefresh);
    }
}
