/*
 * Runs the viewer for a list of live rooms in one screen. onCreate reads room ids and titles from
 * the intent and picks the starting index. It builds the live fragment with its viewer config, 3D
 * main-stage renderer and commerce delegate, then subscribes to its state. render hands each state
 * to the overlay and shows the end page when the live ends. next moves to the following room
 * inside the same fragment when it can, otherwise reopens the screen at that index. The index
 * survives recreation.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.e3d.e3dplayer.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.core.ImSubscription;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.session.LiveState;
import com.bellemex.im.ui.live.ImLiveConfig;
import com.bellemex.im.ui.live.ImLiveFragment;
import com.bellemex.im.ui.live.ImLiveLayout;

import java.util.ArrayList;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * 3D 观众端：把直播画面作为主舞台交给 {@link Im3DMainStageRenderer} 上屏。
 * 从直播列表进入时带着整组房间，结束页的「看下一场」和上划浏览都在同一页里换房间；
 * 网络提示与结束页由 {@link E3DLiveStatusOverlay} 呈现。
 */
public class ImLive3DActivity extends AppCompatActivity implements CustomAdapt {

    private static final String EXTRA_ROOM_IDS = "liveRoomIds";
    private static final String EXTRA_TITLES = "liveTitles";
    private static final String EXTRA_INDEX = "liveIndex";
    private static final String STATE_INDEX = "liveIndex";
    /**
     * The container is built in code, not from a layout, so it gets a generated id for the
     * fragment transaction.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    public static Intent intent(Context context, String roomId, String title) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(roomId);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(title);
        // A single room is a one-entry feed starting at 0, so hasNext is false and its end page
        // offers no next live.
        return feedIntent(context, ids, titles, 0);
    }

    public static Intent feedIntent(Context context, ArrayList<String> roomIds,
                                    ArrayList<String> titles, int index) {
        return new Intent(context, ImLive3DActivity.class)
                .putStringArrayListExtra(EXTRA_ROOM_IDS, roomIds)
                .putStringArrayListExtra(EXTRA_TITLES, titles)
                .putExtra(EXTRA_INDEX, index);
    }

    /** 观众页：用媒体播放音频，才能在同一页里切换房间。 */
    public static class FeedLiveFragment extends ImLiveFragment {
        @Override
        protected boolean useMediaPlaybackAudio() {
            return true;
        }
    }

    private ArrayList<String> roomIds;
    private ArrayList<String> titles;
    private int index;
    private FeedLiveFragment fragment;
    private E3DLiveStatusOverlay overlay;
    private ImSubscription stateSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        roomIds = getIntent().getStringArrayListExtra(EXTRA_ROOM_IDS);
        titles = getIntent().getStringArrayListExtra(EXTRA_TITLES);
        // With no rooms the screen closes at once, leaving fragment, overlay and subscription
        // null.
        if (roomIds == null || roomIds.isEmpty()) {
            finish();
            return;
        }
        // A fresh start clamps the intent's index into the list, so 7 with 3 rooms gives 2 and -1
        // gives 0. A restored index is used as saved.
        index = savedInstanceState != null ? savedInstanceState.getInt(STATE_INDEX)
                : Math.max(0, Math.min(roomIds.size() - 1, getIntent().getIntExtra(EXTRA_INDEX, 0)));
        overlay = new E3DLiveStatusOverlay(this);
        // 网络提示与结束页由宿主的 overlay 接管，SDK 自带的关闭。
        ImLiveConfig config = ImLiveConfig.viewer(roomIds.get(index)).title(title(index))
                .defaultNetworkHints(false).defaultEndedOverlay(false).build();
        fragment = new FeedLiveFragment();
        Bundle args = new Bundle();
        args.putParcelable("im_live_config", config);
        fragment.setArguments(args);
        // 自定义布局：按角色绑定 SDK 的直播控件。
        fragment.setLayoutFactory((inflater, parent, c) -> ImLiveLayout.inflateControls(inflater, parent));
        Im3DMainStageRenderer renderer = new Im3DMainStageRenderer(this, false);
        renderer.setSourceFormat(config.sourceFormat);
        fragment.setMainStageRenderer(renderer);
        // Browsing to another live from the fragment goes through next, like the end page's
        // button.
        fragment.setOnBrowseOtherLives(this::next);
        fragment.setCommerceDelegate(new ImLiveFragment.CommerceDelegate() {
            @Override
            public void chooseProduct(ImCallback<ApiDtos.MountProductReq> callback) {
                // 上架商品只在主播端；观众端没有商品来源。
                callback.onError(new ImException(-1, "观众端不能上架商品"));
            }

            @Override
            public boolean openProduct(String url) {
                // 交回 SDK：http/https 链接用系统浏览器打开。
                return false;
            }
        });
        // commitNow adds the fragment synchronously, so it is attached before observeLiveState is
        // called on it.
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, fragment)
                .commitNow();
        stateSubscription = fragment.observeLiveState(this::render);
    }

    private void render(LiveState state) {
        overlay.render(state);
        if (state.phase == LiveState.Phase.ENDED) {
            // The next-live action is passed only when a following room exists; for the last room
            // it is null.
            overlay.showEnded(state.endReason, hasNext() ? this::next : null, this::finish);
        }
    }

    private String title(int i) {
        // A missing or shorter titles list yields a null title instead of an index error.
        return titles != null && i < titles.size() ? titles.get(i) : null;
    }

    private boolean hasNext() {
        return index + 1 < roomIds.size();
    }

    /** 看下一场：同一页里切到列表中的下一个房间；没有下一场就回到列表。 */
    private void next() {
        if (!hasNext()) {
            finish();
            return;
        }
        // switchViewerRoom reports whether the fragment changed rooms in place; only then do the
        // index advance and the overlay reset.
        if (fragment.switchViewerRoom(roomIds.get(index + 1), title(index + 1))) {
            index++;
            overlay.reset();
        } else {
            // Otherwise a new screen opens at the next index with the same lists, and this one
            // closes.
            startActivity(feedIntent(this, roomIds, titles, index + 1));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved index lets a recreated screen return to the room it showed, not the one first
        // named in the intent.
        outState.putInt(STATE_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate ended early for lack of rooms.
        if (stateSubscription != null) {
            stateSubscription.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImImmersive.hideSystemBars(this);
        }
    }

    @Override
    public float getSizeInDp() {
        // The design width is the screen width in dp; for example, 1080 px at initial density 3
        // gives 360.
        return AutoSizeConfig.getInstance().getScreenWidth()
                / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
