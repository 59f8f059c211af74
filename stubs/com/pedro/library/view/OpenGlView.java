// Stand-in for RootEncoder's OpenGlView (com.pedro.library.view), which no registry serves: a plain
// SurfaceView where the stream's preview would be drawn.
package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {
    public OpenGlView(Context context) {
        super(context);
    }

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
