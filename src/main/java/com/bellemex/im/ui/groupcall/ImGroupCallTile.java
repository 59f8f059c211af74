/*
 * One grid cell of a group call, built entirely in code as layered views: a full-size WebRTC
 * renderer at the bottom, a centered letter avatar, a name tag at bottom-start and a status tag at
 * bottom-center. bind sets the text and decides whether video or the avatar shows. setSpeaking
 * swaps the background. The renderer is exposed so callers can attach a video track.
 */
package com.bellemex.im.ui.groupcall;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bellemex.im.R;
import com.bellemex.im.ui.internal.Avatars;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * 单格视频：远端/自己的 {@link SurfaceViewRenderer} 视频 + 首字头像 + 名字/静音 + 说话高亮。
 * <p>未开视频 / 待接听显示头像；开视频后隐藏头像看 renderer。
 */
public class ImGroupCallTile extends FrameLayout {

    private final SurfaceViewRenderer renderer;
    private final TextView avatar;
    private final TextView nameTag;
    private final TextView statusTag;
    private boolean speaking;

    public ImGroupCallTile(@NonNull Context ctx) {
        super(ctx);
        setBackgroundResource(R.drawable.im_gc_tile_bg);
        // Clips the children to the background's outline, so the video and views follow the tile's
        // shape.
        setClipToOutline(true);

        renderer = new SurfaceViewRenderer(ctx);
        // 铺满格子：SCALE_ASPECT_FILL 比例+居中裁剪。
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        avatar = new TextView(ctx);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTextColor(0xFFFFFFFF);
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        avatar.setBackgroundResource(R.drawable.im_avatar_bg);
        // Fixed 64dp square. At density 2.0 that is 128 by 128 pixels.
        addView(avatar, new LayoutParams(dp(64), dp(64), Gravity.CENTER));

        nameTag = new TextView(ctx);
        nameTag.setTextColor(0xFFFFFFFF);
        nameTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The dark shadow keeps the white name readable over bright video.
        nameTag.setShadowLayer(4f, 0f, 1f, 0xFF000000);
        LayoutParams ln = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        ln.leftMargin = dp(8);
        ln.bottomMargin = dp(8);
        addView(nameTag, ln);

        statusTag = new TextView(ctx);
        statusTag.setTextColor(0xFFB0B0B5);
        statusTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams ls = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ls.bottomMargin = dp(8);
        addView(statusTag, ls);
    }

    public SurfaceViewRenderer renderer() {
        return renderer;
    }

    /**
     * 绑定本格内容。
     *
     * @param name         显示名
     * @param audioMuted   对方是否静音麦克风
     * @param videoPaused  对方是否暂停摄像头（未接听也视作无画面）
     * @param waiting      对方尚未接听
     */
    public void bind(String name, boolean audioMuted, boolean videoPaused, boolean waiting) {
        nameTag.setText(name);
        avatar.setText(Avatars.initial(name));
        // mutate stops the tint from changing other views that share the same avatar drawable. The
        // colour is keyed on the display name.
        avatar.getBackground().mutate().setTint(Avatars.colorFor(name));
        // Waiting peers are drawn at half opacity.
        setAlpha(waiting ? 0.5f : 1f);
        statusTag.setText(waiting ? "等待接听…" : (audioMuted ? "🔇" : ""));
        // Waiting takes priority over mute for the status text. The tag is hidden entirely when
        // neither applies.
        statusTag.setVisibility(waiting || audioMuted ? VISIBLE : GONE);
        // Video shows only when the peer has answered and the camera is not paused.
        showVideo(!videoPaused && !waiting);
    }

    /** 切视频/头像显示。 */
    public void showVideo(boolean on) {
        // INVISIBLE keeps the renderer in the layout while the avatar, set to GONE or VISIBLE,
        // sits on top.
        renderer.setVisibility(on ? VISIBLE : INVISIBLE);
        avatar.setVisibility(on ? GONE : VISIBLE);
    }

    /** 说话高亮（切换背景）。 */
    public void setSpeaking(boolean on) {
        // Skips repeated calls with the same state, so the background resource is reset only on a
        // real change.
        if (on == speaking) return;
        speaking = on;
        setBackgroundResource(on ? R.drawable.im_gc_tile_speaking : R.drawable.im_gc_tile_bg);
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
