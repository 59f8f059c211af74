/*
 * Drives a verification-code send button as a countdown: while it runs the button shows the
 * remaining seconds and takes no clicks, and on finish the send label and clicks come back.
 * Callers begin it with the inherited start(), and detaching the view cancels it.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;

public class CountDownTimerUtils extends CountDownTimer {
    private TextView mTextView;
    private Context context;

    public CountDownTimerUtils(Context context,TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
        this.context = context;
        // The countdown ends with its screen: once the button leaves the window, it is cancelled.
        textView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // CountDownTimer.cancel does not call onFinish, so after a detach the text and
                // clickability stay as the last tick left them.
                cancel();
            }
        });
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        // Whole seconds by integer division: 59400 ms left shows 59 followed by the second label.
        mTextView.setText(millisUntilFinished / 1000 + context.getResources().getString(R.string.second));
        mTextView.setTextColor(context.getResources().getColor(R.color.themeColor));
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText(context.getResources().getString(R.string.send_vcode));
        mTextView.setClickable(true);
    }
}
