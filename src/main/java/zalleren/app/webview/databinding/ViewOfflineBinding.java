/*
 * Wraps the offline panel layout, giving typed access to its title, message and retry button. The
 * binding is built either standalone through inflate or from an existing view through bind, which
 * ActivityMainBinding.bind uses on its included offline child. bind resolves the three children in
 * order and throws a NullPointerException naming the first missing ID, so a returned binding
 * always holds non-null views.
 */
package zalleren.app.webview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import zalleren.app.webview.R;

/**
 * View binding for {@code view_offline.xml}.
 */
public final class ViewOfflineBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView offlineMessage;

    public final MaterialButton offlineRetry;

    public final TextView offlineTitle;

    private ViewOfflineBinding(LinearLayout rootView, TextView offlineMessage, MaterialButton offlineRetry,
            TextView offlineTitle) {
        this.rootView = rootView;
        this.offlineMessage = offlineMessage;
        this.offlineRetry = offlineRetry;
        this.offlineTitle = offlineTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewOfflineBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the panel root has no container layout params until it is
        // added somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewOfflineBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent, if given, only supplies layout params here; attachment is done afterwards by
        // addView, which needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.view_offline, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewOfflineBinding bind(@NonNull View rootView) {
        // Reusing one id variable lets each failure message report the exact resource that was
        // absent.
        int id;
        id = R.id.offline_message;
        TextView offlineMessage = ViewBindings.findChildViewById(rootView, id);
        if (offlineMessage == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        id = R.id.offline_retry;
        MaterialButton offlineRetry = ViewBindings.findChildViewById(rootView, id);
        if (offlineRetry == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        id = R.id.offline_title;
        TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
        if (offlineTitle == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(
                    rootView.getResources().getResourceName(id)));
        }
        // The root is cast without a check, so bind requires the panel's top-level view to be a
        // LinearLayout and fails with ClassCastException otherwise.
        return new ViewOfflineBinding((LinearLayout) rootView, offlineMessage, offlineRetry, offlineTitle);
    }
}
