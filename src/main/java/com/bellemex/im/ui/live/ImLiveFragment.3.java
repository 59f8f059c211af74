package com.bellemex.im.ui.live;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bellemex.im.R;
import com.bellemex.im.media.ImAudioController;
import com.bellemex.im.media.MediaState;
import com.bellemex.im.media.WebRtcMediaDelegate;
import com.bellemex.im.media.camera.CameraSource;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveSession;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.ImResponsiveMediaFragment;
import com.bellemex.im.ui.media.ImMainStageRenderer;
import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * 直播 UI：主播端预览/开播与观众端观看共用，WebRTC 画面渲染到 {@link SurfaceViewRenderer}
 * 或主舞台渲染器。状态保存在 {@link ImLiveViewModel} 中。
 */
public class ImLiveFragment extends ImResponsiveMediaFragment {

    /** 主播请求切换开播模式的回调。 */
    public interface HostModeListener {
        void onModeRequested(String mode, String detail);
    }

    private ImLiveViewModel owner;
    private ImLiveConfig config;

    private WebRtcMediaDelegate media;
    private LiveSession session;
    private boolean mediaPlaybackAudio;
    private ImAudioController audio;
    private TextView icSpeakerHost, icSpeakerViewer;

    private TextView status, hostAvatar;
    private EditText etTitle, etComment;
    private SurfaceViewRenderer videoView;
    private FrameLayout previewStage;
    private ImMainStageRenderer mainStageRenderer;
    private View mainStageControls;
    private View topBar, hostConfig, viewerBar;
    private View topOverlay;
    private TextView topTitle;
    private TextView viewers;
    private LinearLayout giftLayer, micStrip;
    private FrameLayout heartLayer;
    private SwitchCompat loopMicSwitch;
    private boolean requestingLoopMic;
    private boolean videoInited;

    private boolean live, pkActive, startingLive, watching;
    private String pkId;
    private String pkPeerHostUid;
    private int pkScoreA, pkScoreB;
    private long pkEndsAt;

    private RadioGroup visibility;
    private View btnFilter, btnShareHost, btnMore;
    private View railHost, railViewer;
    private View btnSpeakerHost;
    private ImLiveHostChrome hostChrome;
    private HostModeListener hostModeListener;

    private View btnFollow, btnSwitch;
    private TextView btnExit, timerView, viewerCountText, liveStatsText;
    private LinearLayout viewerStrip, viewerAvatars;
    private View btnBeauty;

    private TextView badge;
    private View smartQACard;
    private TextView smartQAQuestion, smartQAAnswer;
    private ImLiveLayout customLayout;
    private OnBackPressedCallback exitBackCallback;
    private CommentAdapter commentAdapter;
    private RecyclerView commentList;
    private TextView pinnedCommentView;
    private TextView networkQualityView;
    private View btnCart;
    private TextView cartBadge;
    private LinearLayout productBubble;
    private ImageView productThumb;
    private TextView productTitle, productPrice;
    private ApiDtos.ProductEvent currentProduct;
    private FrameLayout pkPeerContainer;
    private TextView pkScoreBar;

    private TextView btnMicViewer;
    private String viewerMicState = "idle";

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Keeps the display awake for as long as this view is attached, during both hosting and
        // watching.
        view.setKeepScreenOn(true);
        videoView = (SurfaceViewRenderer) pageView(view, R.id.im_preview);
        previewStage = (FrameLayout) pageView(view, R.id.im_preview_stage);
        topBar = pageView(view, R.id.im_top_bar);
        hostConfig = pageView(view, R.id.im_host_config);
        viewerBar = pageView(view, R.id.im_viewer_bar);
        btnFollow = pageView(view, R.id.im_btn_follow);
        btnExit = (TextView) pageView(view, R.id.im_btn_exit);
        railHost = pageView(view, R.id.im_rail_host);
        railViewer = pageView(view, R.id.im_rail_viewer);
        btnBeauty = pageView(view, R.id.im_btn_beauty);
        btnSwitch = pageView(view, R.id.im_btn_switch);
        btnSpeakerHost = pageView(view, R.id.im_btn_speaker_host);
        btnFilter = pageView(view, R.id.im_btn_filter);
        btnShareHost = pageView(view, R.id.im_btn_share_host);
        btnMore = pageView(view, R.id.im_btn_more);
        this.btnCart = pageView(view, R.id.im_btn_cart);
        TextView cartLabel = (TextView) pageView(view, R.id.im_cart_label);
        if (cartLabel != null) {
            cartLabel.setText(commerceLabel());
        }
        applyTopInset(pageView(view, R.id.im_top_overlay));
        applyBottomInset(pageView(view, R.id.im_host_config));
        applyBottomInset(pageView(view, R.id.im_viewer_bar));
        status = (TextView) pageView(view, R.id.im_status);
        topTitle = (TextView) pageView(view, R.id.im_top_title);
        viewers = (TextView) pageView(view, R.id.im_viewers);
        badge = (TextView) pageView(view, R.id.im_badge);
        hostAvatar = (TextView) pageView(view, R.id.im_host_avatar);
        etTitle = (EditText) pageView(view, R.id.im_et_title);
        etComment = (EditText) pageView(view, R.id.im_et_comment);
        visibility = (RadioGroup) pageView(view, R.id.im_visibility);
        // Only the exact value "public" selects the public option; any other value, including
        // null, checks the non-public button.
        visibility.check(visibilityId(!"public".equals(config.visibility)));
        this.loopMicSwitch = (SwitchCompat) pageView(view, R.id.im_loop_mic_switch);
        heartLayer = (FrameLayout) pageView(view, R.id.im_heart_layer);
        commentList = (RecyclerView) pageView(view, R.id.im_comment_list);
        pinnedCommentView = (TextView) pageView(view, R.id.im_pinned_comment);
        networkQualityView = (TextView) pageView(view, R.id.im_network_quality);
        btnMicViewer = (TextView) pageView(view, R.id.im_btn_mic_viewer);
        smartQACard = pageView(view, R.id.im_smart_qa_card);
        smartQAQuestion = (TextView) pageView(view, R.id.im_smart_qa_question);
        smartQAAnswer = (TextView) pageView(view, R.id.im_smart_qa_answer);
        topOverlay = pageView(view, R.id.im_top_overlay);
        timerView = (TextView) pageView(view, R.id.im_timer);
        viewerStrip = (LinearLayout) pageView(view, R.id.im_viewer_strip);
        viewerAvatars = (LinearLayout) pageView(view, R.id.im_viewer_avatars);
        viewerCountText = (TextView) pageView(view, R.id.im_viewer_count);
        liveStatsText = (TextView) pageView(view, R.id.im_live_stats);
        viewerStrip.setOnClickListener(v -> showViewerListDialog());
        heartLayer.setOnClickListener(v -> toggleControls());
        micStrip = (LinearLayout) pageView(view, R.id.im_mic_strip);
        pkPeerContainer = (FrameLayout) pageView(view, R.id.im_pk_peer);
        TextView scoreBar = (TextView) pageView(view, R.id.im_pk_score);
        pkScoreBar = scoreBar;
        if (scoreBar != null) {
            scoreBar.setOnClickListener(v -> confirmEndPk());
        }
        giftLayer = (LinearLayout) pageView(view, R.id.im_gift_layer);
        this.productBubble = (LinearLayout) pageView(view, R.id.im_product_bubble);
        productThumb = (ImageView) pageView(view, R.id.im_product_thumb);
        productTitle = (TextView) pageView(view, R.id.im_product_title);
        productPrice = (TextView) pageView(view, R.id.im_product_price);
        cartBadge = (TextView) pageView(view, R.id.im_cart_badge);
        View btnCart = this.btnCart;
        if (btnCart != null) {
            btnCart.setOnClickListener(v -> showProductPicker());
        }
        LinearLayout productBubble = this.productBubble;
        if (productBubble != null) {
            productBubble.setOnClickListener(v -> openCurrentProduct());
        }
        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps the newest comments at the bottom, next to the input field.
        manager.setStackFromEnd(true);
        commentList.setLayoutManager(manager);
        CommentAdapter adapter = commentAdapter = new CommentAdapter();
        commentList.setAdapter(adapter);
        // 默认标题不回填到输入框
        if (!TextUtils.isEmpty(config.title) && !"\u6211\u7684\u76f4\u64ad".equals(config.title)) {
            etTitle.setText(config.title);
        }
        // Playback-style audio is only ever chosen for viewers; a host always gets false here.
        mediaPlaybackAudio = !config.isHost() && useMediaPlaybackAudio();
        // Must run before the next three lines, since media, session and audio are read from the
        // view model after it initializes them.
        owner.initialize(requireContext().getApplicationContext(), config, mediaPlaybackAudio);
        media = owner.media;
        session = owner.session;
        audio = owner.audio;
        // State kept in the view model wins over the instance bundle. This runs before pkActive,
        // live, watching and viewerMicState are read below.
        restorePresentation(owner.savedUi != null ? owner.savedUi : bundle);
        // Needs the EGL context from the media delegate, so it can only run after the view model
        // is initialized.
        videoView.init(media.eglContext(), null);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Only a host previewing the front camera is mirrored; viewers always see the unmirrored
        // stream.
        videoView.setMirror(config.isHost() && media.isFrontCamera());
        videoInited = true;
        ImMainStageRenderer mainStageRenderer = this.mainStageRenderer;
        if (mainStageRenderer != null && previewStage != null) {
            mainStageRenderer.setSourceFormat(config.sourceFormat);
            View stageView = this.mainStageRenderer.view();
            ViewGroup stageParent;
            // A view may have only one parent and addView throws if it already has one, so the
            // stage view is detached from any previous parent first.
            if (stageView.getParent() instanceof ViewGroup) {
                stageParent = (ViewGroup) stageView.getParent();
            } else {
                stageParent = null;
            }
            if (stageParent != null) {
                stageParent.removeView(stageView);
            }
            previewStage.addView(stageView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View controls = this.mainStageRenderer.controlsView();
            // Controls are attached only when the root is a FrameLayout; otherwise
            // mainStageControls stays null and the host chrome receives null.
            if (controls != null && view instanceof FrameLayout) {
                mainStageControls = controls;
                ViewGroup controlsParent;
                if (controls.getParent() instanceof ViewGroup) {
                    controlsParent = (ViewGroup) controls.getParent();
                } else {
                    controlsParent = null;
                }
                if (controlsParent != null) {
                    controlsParent.removeView(controls);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END);
                // These margins and the top-end gravity apply only when falling back to the root
                // view; a custom-layout host gets a match-parent view instead.
                params.topMargin = dp(62);
                params.rightMargin = dp(12);
                ImLiveLayout customLayout = this.customLayout;
                View controlsHost;
                if (customLayout != null) {
                    controlsHost = customLayout.find(ImLiveLayout.Role.MAIN_STAGE_CONTROLS_HOST);
                } else {
                    controlsHost = null;
                }
                if (controlsHost instanceof FrameLayout) {
                    ((FrameLayout) controlsHost).addView(controls, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    ((FrameLayout) view).addView(controls, params);
                }
                ImLiveLayout layout = this.customLayout;
                if (layout != null) {
                    layout.bind(ImLiveLayout.Role.MAIN_STAGE_CONTROLS, controls);
                }
            }
            // When a main-stage renderer exists, it starts hidden and the plain preview surface is
            // removed from layout, so the plain surface never shows alongside it.
            this.mainStageRenderer.setVisible(false);
            this.mainStageRenderer.onMediaReady(media);
            videoView.setVisibility(View.GONE);
        }
        icSpeakerHost = (TextView) pageView(view, R.id.im_ic_speaker_host);
        icSpeakerViewer = (TextView) pageView(view, R.id.im_ic_speaker_viewer);
        btnSpeakerHost.setOnClickListener(v -> toggleSpeaker());
        pageView(view, R.id.im_btn_speaker_viewer).setOnClickListener(v -> toggleSpeaker());
        // The listener is set before the first icon update, so later route changes also reach the
        // icons.
        audio.setListener(this::updateSpeakerIcons);
        if (mediaPlaybackAudio) {
            updatePlaybackAudio();
        }
        updateSpeakerIcons(audio.currentRoute(), audio.isHeadsetConnected());
        pageView(view, R.id.im_btn_start).setOnClickListener(v -> startLive());
        btnSwitch.setOnClickListener(v -> {
            List<CameraSource> list = media.cameraSources();
            boolean hasExternal = false;
            for (CameraSource source : list) {
                if (source.isExternal()) {
                    hasExternal = true;
                }
            }
            // 仅前后两个内置摄像头时直接切换，否则弹出选择
            if (!hasExternal && list.size() == 2 && media.previewState().phase != MediaState.Phase.FAILED) {
                media.switchCamera();
            } else {
                showCameraPicker();
            }
        });
        // A long press always opens the picker, even when a tap would switch directly.
        btnSwitch.setOnLongClickListener(v -> {
            showCameraPicker();
            return true;
        });
        btnExit.setOnClickListener(v -> confirmExit());
        btnFollow.setOnClickListener(v -> follow());
        pageView(view, R.id.im_btn_share).setOnClickListener(v -> share());
        pageView(view, R.id.im_btn_like).setOnClickListener(v -> like());
        pageView(view, R.id.im_btn_gift).setOnClickListener(v -> showGiftPicker());
        pageView(view, R.id.im_btn_mic_viewer).setOnClickListener(v -> toggleViewerMic());
        pageView(view, R.id.im_btn_more_viewer).setOnClickListener(v -> showViewerMoreMenu());
        pageView(view, R.id.im_smart_qa_summary).setOnClickListener(v -> showSmartSummary());
        btnShareHost.setOnClickListener(v -> share());
        btnFilter.setOnClickListener(v -> Toast.makeText(requireContext(), "\u6ee4\u955c\u656c\u8bf7\u671f\u5f85",
                Toast.LENGTH_SHORT).show());
        btnMore.setOnClickListener(v -> showMoreMenu());
        btnBeauty.setOnClickListener(v -> toggleBeautyPanel());
        if (config.isVideoLoop()) {
            View loopAudioRow = pageView(view, R.id.im_loop_audio_row);
            if (loopAudioRow != null) {
                loopAudioRow.setVisibility(View.VISIBLE);
            }
            SwitchCompat loopMicSwitch = this.loopMicSwitch;
            if (loopMicSwitch != null) {
                // The saved "im.loop.mic" value falls back to the config default, and the switch
                // is forced off without microphone permission.
                loopMicSwitch.setChecked((owner.savedUi != null
                        ? owner.savedUi.getBoolean("im.loop.mic", config.microphoneEnabled) : config.microphoneEnabled)
                        && hasMicrophone());
                // 打开麦克风但无录音权限时，先申请权限，授权后再开启
                this.loopMicSwitch.setOnCheckedChangeListener((button, checked) -> {
                    if (checked && !hasMicrophone()) {
                        requestingLoopMic = true;
                        button.setChecked(false);
                        permLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                        return;
                    }
                    media.setMicEnabled(checked);
                });
                // The setChecked call above ran before this listener existed and did not fire it,
                // so the initial state is pushed to the media delegate here.
                media.setMicEnabled(this.loopMicSwitch.isChecked());
            }
            // Loop mode has no camera, so beauty and camera switching are hidden and setupBeauty
            // is skipped.
            btnBeauty.setVisibility(View.GONE);
            btnSwitch.setVisibility(View.GONE);
            badge.setText(config.isSbsSource() ? "\u25cf SBS 3D \u5faa\u73af LIVE" : "\u25cf 2D \u5faa\u73af LIVE");
        } else {
            setupBeauty(view);
        }
        etComment.setOnEditorActionListener((v, actionId, event) -> {
            sendComment();
            // Returning true consumes every editor action, so any IME action sends the comment.
            return true;
        });
        exitBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ImLiveFragment.this.confirmExit();
            }
        };
        // Bound to the view lifecycle, so the callback is removed when this view is destroyed and
        // never outlives it.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), exitBackCallback);
        if (config.isHost()) {
            // The built-in host chrome is created only without a custom layout.
            if (this.customLayout == null) {
                HostModeListener modeListener = null;
                if (hostModeListener != null) {
                    // 开播中或已开播时忽略模式切换
                    modeListener = (mode, detail) -> {
                        if (!startingLive && !live) {
                            hostModeListener.onModeRequested(mode, detail);
                        }
                    };
                }
                hostChrome = new ImLiveHostChrome(view, config, mainStageControls, modeListener);
            }
            pageView(view, R.id.im_prepare_products).setOnClickListener(v -> showProductPicker());
            updatePendingProductLabel();
        } else {
            ImLiveLayout customLayout = this.customLayout;
            TextView productsButton;
            if (customLayout != null) {
                // A custom layout must provide this button. Otherwise a new one is built and added
                // to viewerBar, which is assumed to be a LinearLayout.
                productsButton = (TextView) customLayout.require(ImLiveLayout.Role.LIVE_PRODUCTS_VIEWER);
            } else {
                productsButton = new TextView(requireContext());
            }
            // Both paths give the button the same id.
            productsButton.setId(R.id.im_live_products_viewer);
            productsButton.setText(commerceLabel());
            productsButton.setTextColor(Color.WHITE);
            productsButton.setTextSize(11.0F);
            productsButton.setGravity(Gravity.CENTER);
            productsButton.setContentDescription("\u67e5\u770b\u76f4\u64ad" + commerceLabel());
            Drawable bagIcon = ContextCompat.getDrawable(requireContext(), R.drawable.im_live_ic_bag);
            if (bagIcon != null) {
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // 21dp. A null icon simply leaves the slot empty.
                bagIcon.setBounds(0, 0, dp(21), dp(21));
            }
            productsButton.setCompoundDrawables(null, bagIcon, null, null);
            if (this.customLayout == null) {
                ((LinearLayout) viewerBar).addView(productsButton, new LinearLayout.LayoutParams(dp(48), dp(44)));
            }
            productsButton.setOnClickListener(v -> showProductPicker());
        }
        if (config.isHost()) {
            badge.setText("\u25cf \u76f4\u64ad\u4e2d");
        }
        // Runs after the restored state and the chosen layout are in place, so the visible state
        // matches them.
        applyState();
        if (pkActive) {
            // startPkLayout 会重置比分，先保存再恢复
            int savedScoreA = this.pkScoreA;
            int savedScoreB = this.pkScoreB;
            ApiDtos.PkInfo info = new ApiDtos.PkInfo();
            info.pkId = pkId;
            info.peerHostUid = pkPeerHostUid;
            info.endsAt = pkEndsAt;
            startPkLayout(info, false);
            this.pkScoreA = savedScoreA;
            this.pkScoreB = savedScoreB;
            // The bar is refreshed from the restored scores rather than the reset ones.
            updatePkBar(-1L);
        }
        // Re-applies the restored mic state, which is "idle" unless restoration changed it.
        setViewerMicState(viewerMicState);
        // Binding comes after every view is created and initialized, so session and media
        // callbacks can update them right away.
        owner.bind(ownerUi, sessionListener, mediaListener);
        // The product bubble is re-shown only while hosting live or watching.
        if (live || watching) {
            ApiDtos.ProductEvent currentProduct = this.currentProduct;
            if (currentProduct != null) {
                showProductBubble(currentProduct);
            }
        }
        // The host auto-starts a preview only if the session has not ended or been released and
        // the preview is still idle. A recreated view therefore does not restart an active
        // preview.
        if (config.isHost() && session.state().phase != LiveState.Phase.ENDED
                && session.state().phase != LiveState.Phase.RELEASED
                && media.previewState().phase == MediaState.Phase.IDLE) {
            if (config.isVideoLoop()) {
                // Video-loop mode needs only microphone permission, and only when the mic is
                // enabled. Camera mode needs both camera and microphone permission.
                if (config.microphoneEnabled && !hasMicrophone()) {
                    requestingLoopMic = true;
                    permLauncher.launch(new String[]{"android.permission.RECORD_AUDIO"});
                } else {
                    startPreview();
                }
            } else if (hasCameraMic()) {
                startPreview();
            } else {
                permLauncher.launch(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
            }
        } else if (!TextUtils.isEmpty(config.roomId) && session.state().phase == LiveState.Phase.IDLE) {
            watch();
        }
    }
}
