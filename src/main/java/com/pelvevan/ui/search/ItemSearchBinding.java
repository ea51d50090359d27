/*
 * Holds typed references to the views of one search row layout. inflate creates the layout, adds
 * it to the parent if asked, and passes it to bind. bind looks up six child views by ID. If all
 * are found, it returns a binding exposing the root, the image view, the edit text and two text
 * views; otherwise it throws.
 */
package com.pelvevan.ui.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevan.vrm.R;

public final class ItemSearchBinding {
    private final RelativeLayout rootView;

    public final ImageView imageView;

    public final EditText editText;

    public final TextView titleView;

    public final TextView subtitleView;

    private ItemSearchBinding(RelativeLayout rootView, EditText editText,
            ImageView imageMore, ImageView imageView,
            TextView titleView, TextView subtitleView,
            TextView tvGo) {
        this.rootView = rootView;
        this.editText = editText;
        this.imageView = imageView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    public static ItemSearchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attach set to false and then added by hand, so bind always receives the
        // inflated view itself rather than the parent.
        View root = inflater.inflate(R.layout.j, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemSearchBinding bind(View rootView) {
        int id;
        // id holds the ID of the lookup in progress, so when any findViewById returns null,
        // leaving the labeled block keeps id naming the missing view.
        missingId:
        {
            id = R.id.ar;
            EditText editText = rootView.findViewById(id);
            if (editText != null) {
                id = R.id.bh;
                ImageView imageMore = rootView.findViewById(id);
                if (imageMore != null) {
                    id = R.id.bl;
                    ImageView imageView = rootView.findViewById(id);
                    if (imageView != null) {
                        id = R.id.dc;
                        TextView titleView = rootView.findViewById(id);
                        if (titleView != null) {
                            id = R.id.dg;
                            TextView subtitleView = rootView.findViewById(id);
                            if (subtitleView != null) {
                                id = R.id.e4;
                                TextView tvGo = rootView.findViewById(id);
                                if (tvGo != null) {
                                    // rootView must be a RelativeLayout, or this cast throws
                                    // ClassCastException.
                                    return new ItemSearchBinding((RelativeLayout) rootView, editText, imageMore, imageView, titleView, subtitleView, tvGo);
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // getResourceName turns the numeric ID into its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
