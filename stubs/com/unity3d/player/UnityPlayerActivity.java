// Stand-in for Unity's UnityPlayerActivity (com.unity3d.player): the Unity calibration scene can't run
// here, so the screen only says so; the app's lifecycle hooks around it still run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Unity calibration player is not available on this host");
        setContentView(text);
    }
}
