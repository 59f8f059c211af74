/*
 * Entry screen for starting a live stream, offering four modes. Camera mode opens ImHostActivity
 * in live mode as host, and the avatar entry opens the smart-live profile list. Loop mode launches
 * a document picker. Its result flows through openLoopVideo, then the format dialog, then
 * startLoopVideo, which passes the video Uri, a title and the format to the host. The source entry
 * only shows a toast. Both back and toolbar navigation go through a confirmation dialog before
 * finishing. The class also keeps system bars hidden on focus and sizes itself by screen width
 * through AutoSize.
 */
package com.e3d.e3dplayer.im;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.e3d.e3dplayer.R;
import com.google.android.material.appbar.MaterialToolbar;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

public final class ImLiveStartActivity extends AppCompatActivity implements CustomAdapt {
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. The result is a null Uri when the user cancels.
     */
    private final ActivityResultLauncher<String[]> videoPicker = registerForActivityResult(
        new ActivityResultContracts.OpenDocument(),
        this::openLoopVideo
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that inflated views pick it up.
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_live_start);

        MaterialToolbar toolbar = findViewById(R.id.liveStartToolbar);
        toolbar.setNavigationOnClickListener(v -> confirmExit());

        findViewById(R.id.liveModeCamera).setOnClickListener(v ->
            startActivity(ImHostActivity.intent(this, ImHostActivity.F_LIVE)
                .putExtra("liveMode", "host")));
        // 智能直播入口
        findViewById(R.id.liveModeAvatar).setOnClickListener(v ->
            startActivity(new Intent(this, ImSmartLiveProfilesActivity.class)));
        // MIME types passed to OpenDocument; mp4 is listed first, and any other video type is also
        // allowed.
        findViewById(R.id.liveModeLoop).setOnClickListener(v ->
            videoPicker.launch(new String[]{"video/mp4", "video/*"}));
        findViewById(R.id.liveModeSource).setOnClickListener(v -> upcoming("专业来源入口已预留，后续可接屏幕采集、采集卡或外部推流"));
    }

    private void upcoming(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void confirmExit() {
        // Skips the dialog when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        ImLiveConfirmDialog.show(
            this,
            "退出直播准备？",
            "确定放弃选择直播方式并退出吗？",
            "继续准备",
            "退出",
            this::finish
        );
    }

    private void openLoopVideo(Uri uri) {
        // Null arrives when the picker was cancelled.
        if (uri == null) {
            return;
        }
        try {
            // Tries to keep read access beyond this activity's lifetime. A SecurityException means
            // the provider did not grant a persistable permission.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // 部分系统只返回临时授权；当前 Activity 生命周期内仍可继续使用 Uri。
        }
        String title = videoDisplayName(uri);
        // The callback captures the uri and title, so the host starts only after a format is
        // confirmed.
        ImLiveFormatDialog.show(this, format -> startLoopVideo(uri, title, format));
    }

    private void startLoopVideo(Uri uri, String title, String format) {
        Intent intent = ImHostActivity.intent(this, ImHostActivity.F_LIVE)
            .putExtra("liveMode", "host")
            .putExtra("liveVideoUri", uri.toString())
            .putExtra("liveTitle", title)
            .putExtra("liveSourceFormat", format)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Queries the provider's display name. Any exception, missing row, or blank name falls back to
     * a fixed title. Otherwise the last extension is stripped: "clip.final.mp4" becomes
     * "clip.final", while ".mp4" (dot at index 0) and "movie" stay as they are.
     */
    private String videoDisplayName(Uri uri) {
        String name = null;
        try (Cursor cursor = getContentResolver().query(
            uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        if (name == null || name.trim().isEmpty()) {
            return "视频循环直播";
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, because dialogs and other windows can bring the bars
        // back.
        if (hasFocus) {
            ImImmersive.hideSystemBars(this);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly; only the dialog's
        // confirm does.
        confirmExit();
    }

    @Override
    public float getSizeInDp() {
        // Screen width in pixels divided by the initial density gives the width in dp, for example
        // 1080 / 2.75 ≈ 392.7. The design width then equals the real dp width.
        return AutoSizeConfig.getInstance().getScreenWidth()
            / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
