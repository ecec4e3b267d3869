/*
 * Inflates activity_main with no parent and looks up its five views once, in the constructor, so
 * callers get typed fields in place of repeated lookups. The root is cast to LinearLayout, so
 * inflate works only while that layout's root element is a LinearLayout.
 */
package kr.galrirel.keeper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.galrirel.keeper.R;

/**
 * The view binding of layout activity_main, with the views that MainActivity uses.
 */
public final class ActivityMainBinding {
    private final LinearLayout rootView;

    public final Button btnReboot;
    public final ImageView ivMinimize;
    public final ImageView ivMore;
    public final ImageView ivRocket;
    public final TextView tvVersion;

    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.btnReboot = rootView.findViewById(R.id.btnReboot);
        this.ivMinimize = rootView.findViewById(R.id.ivMinimize);
        this.ivMore = rootView.findViewById(R.id.ivMore);
        this.ivRocket = rootView.findViewById(R.id.ivRocket);
        this.tvVersion = rootView.findViewById(R.id.tvVersion);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with attachToRoot false returns the layout's own root view,
        // unattached, which getRoot later hands out.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding((LinearLayout) root);
    }
}
