/*
 * Builds its view in code: a translucent black box with centred vertical content, holding a
 * progress spinner above a white text line that setText fills.
 */
package com.pelvevik.base.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.base.R;

/**
 * Small modal progress dialog: a spinner with an optional line of text.
 */
public class LoadingDialog extends Dialog {
    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context, R.style.DialogStyle);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp turned into pixels and truncated; at density 2.0 that is 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        layout.addView(textView);
        setContentView(layout);
    }

    /**
     * The line stays empty until the first call, so only the spinner shows before that.
     */
    public void setText(String text) {
        textView.setText(text);
    }
}
