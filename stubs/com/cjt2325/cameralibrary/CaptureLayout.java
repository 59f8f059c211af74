// Stand-in for CJT2325 CameraView's CaptureLayout (com.cjt2325.cameralibrary): the bar under the
// camera preview with a round shutter button (tap = photo, hold = video, release ends the video)
// and a back button on its left.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Turns touches on a round shutter into capture calls: a press schedules the start of recording
 * after 500 ms, so releasing sooner takes a picture, releasing later ends the recording with its
 * length in milliseconds, and a cancel before the delay calls nothing; a left arrow forwards
 * clicks to the left listener, and a tip line shows the text it is given.
 */
public class CaptureLayout extends FrameLayout {

    public interface CaptureListener {
        void takePictures();

        void recordStart();

        void recordEnd(long time);
    }

    private static final long LONG_PRESS = 500;

    private CaptureListener captureListener;
    private View.OnClickListener leftClickListener;
    private final View shutter;
    private final TextView tip;
    private boolean recording;
    private long recordStartTime;
    private final Runnable startRecord = () -> {
        recording = true;
        recordStartTime = System.currentTimeMillis();
        setShutterColor(Color.RED);
        if (captureListener != null) {
            captureListener.recordStart();
        }
    };

    public CaptureLayout(Context context) {
        this(context, null);
    }

    public CaptureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        shutter = new View(context);
        int size = (int) (72 * d);
        addView(shutter, new LayoutParams(size, size, Gravity.CENTER));
        setShutterColor(Color.WHITE);
        shutter.setOnTouchListener(this::onShutterTouch);

        TextView back = new TextView(context);
        back.setText("\u2190");
        back.setTextColor(Color.WHITE);
        back.setTextSize(28);
        back.setPadding((int) (24 * d), 0, (int) (24 * d), 0);
        back.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick(v);
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));

        tip = new TextView(context);
        tip.setTextColor(Color.WHITE);
        addView(tip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private void setShutterColor(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color);
        shutter.setBackground(bg);
    }

    private boolean onShutterTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                postDelayed(startRecord, LONG_PRESS);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startRecord);
                if (recording) {
                    recording = false;
                    setShutterColor(Color.WHITE);
                    if (captureListener != null) {
                        captureListener.recordEnd(System.currentTimeMillis() - recordStartTime);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && captureListener != null) {
                    captureListener.takePictures();
                }
                return true;
        }
        return false;
    }

    public void setCaptureLisenter(CaptureListener listener) {
        this.captureListener = listener;
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        this.leftClickListener = listener;
    }

    public void setTip(String text) {
        tip.setText(text);
    }
}
