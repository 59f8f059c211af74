/*
 * Shows the IM home as bottom-navigation tabs: either the communication tabs without the live
 * item, or the live plaza alone. onCreate picks between them once, from the launch Intent.
 * Selecting a tab builds a fresh fragment for it, retitles the toolbar and repaints the status
 * bar. The selected tab id is saved and restored across recreation. The same Intent may also carry
 * a notification route, which routeNotification turns into a launch of ImHostActivity or
 * ImLive3DActivity, both on first creation and on each onNewIntent. Tab fragments only raise
 * events, and each listener starts another activity with the extras that screen reads.
 */
package com.e3d.e3dplayer.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.e3d.e3dplayer.R;
import com.bellemex.im.ui.call.ImCallContactsFragment;
import com.bellemex.im.ui.call.ImCallContactsListener;
import com.bellemex.im.ui.live.ImLivePlazaFragment;
import com.bellemex.im.ui.sessions.ImSessionsFragment;
import com.bellemex.im.ui.sessions.ImSessionsListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationBarView;

import java.util.ArrayList;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * IM 的 Tab 容器：直播模式只显示直播广场，通讯模式显示通话 / 会议 / 聊天等 Tab；
 * 同时把通知带来的路由转到 {@link ImHostActivity} 等对应页面。
 */
public class ImHubActivity extends AppCompatActivity implements CustomAdapt {

    // 入参：起始模式（不带时默认通讯模式）。
    public static final String EXTRA_MODE = "imHubMode";
    /**
     * onCreate treats any value other than MODE_LIVE, including an unexpected int, as
     * communication mode.
     */
    public static final int MODE_COMM = 0;     // 通讯模式 = 聊天 / 通话 / 会议
    public static final int MODE_LIVE = 1;     // 直播模式 = 直播

    /**
     * Bundle key for the selected bottom-nav item id, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String STATE_NAV_ITEM = "imHubNavItem";

    /**
     * Public factory that sets only the mode; notification Intents may instead carry im_route
     * extras, which resolveMode and routeNotification also read.
     */
    public static Intent intent(Context context, int mode) {
        return new Intent(context, ImHubActivity.class).putExtra(EXTRA_MODE, mode);
    }

    private MaterialToolbar toolbar;
    private NavigationBarView nav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_hub);

        toolbar = findViewById(R.id.imHubToolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // 右上角 “+” →「加好友」弹窗。
        toolbar.inflateMenu(R.menu.im_hub_actions);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_add_friend) {
                new ImAddFriendSheet().show(getSupportFragmentManager(), "addFriend");
                return true;
            }
            return false;
        });

        nav = findViewById(R.id.imBottomNav);
        // 不让底栏按系统 insets 加内边距。
        ViewCompat.setOnApplyWindowInsetsListener(nav, (v, insets) -> insets);
        nav.setOnItemSelectedListener(item -> {
            // Returning true marks the item as selected; the setSelectedItemId call below also
            // goes through this listener, which is how the first tab gets built.
            select(item.getItemId());
            return true;
        });

        // 入参决定起始模式：默认通讯（底栏没有直播）；直播模式只显示直播。
        int mode = resolveMode(getIntent());
        int defaultItem;
        if (mode == MODE_LIVE) {
            // 直播模式：只剩「直播」一个 Tab，直接隐藏底栏。
            defaultItem = R.id.nav_live;
            nav.setVisibility(View.GONE);
        } else {
            // 通讯模式：常规底栏，无「直播」；默认通话。
            nav.getMenu().removeItem(R.id.nav_live);
            defaultItem = R.id.nav_call;
        }
        // A restored id takes priority over the mode default, so recreation keeps the tab the user
        // was on.
        int start = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_NAV_ITEM, defaultItem) : defaultItem;
        nav.setSelectedItemId(start);

        // 系统通知 Intent —— 直播 / 会议邀请 / 新消息 / 新朋友（重建时已处理过，不再重复）。
        if (savedInstanceState == null) {
            routeNotification(getIntent());
        }
    }

    /** 入参 → 模式。兼容 im_route 附加（im_route=LIVE 视为直播模式）。 */
    private static int resolveMode(Intent intent) {
        // With no Intent there is nothing to read, so communication mode is used.
        if (intent == null) {
            return MODE_COMM;
        }
        // An explicit mode extra wins over im_route, and with neither present the mode is
        // communication. Example: im_route "LIVE" without imHubMode gives MODE_LIVE, while
        // "MESSAGE" gives MODE_COMM.
        if (intent.hasExtra(EXTRA_MODE)) {
            return intent.getIntExtra(EXTRA_MODE, MODE_COMM);
        }
        return "LIVE".equals(intent.getStringExtra("im_route")) ? MODE_LIVE : MODE_COMM;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Guarded because nav is assigned only in onCreate.
        if (nav != null) {
            outState.putInt(STATE_NAV_ITEM, nav.getSelectedItemId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new Intent means a later recreation reads its extras, but here only the
        // route is followed; the mode and tabs are not recomputed.
        setIntent(intent);
        routeNotification(intent);
    }

    /** 解析通知（im_route Extras）并拉起对应页面。 */
    private void routeNotification(Intent intent) {
        if (intent == null) {
            return;
        }
        // Both the route and the target id are required; a mode-only Intent from intent() carries
        // neither and is ignored here.
        String route = intent.getStringExtra("im_route");
        String targetId = intent.getStringExtra("im_target_id");
        if (route == null || targetId == null) {
            return;
        }
        String targetName = intent.getStringExtra("im_target_name");
        boolean isGroup = intent.getBooleanExtra("im_is_group", false);
        // Unknown routes are ignored. Every route opens a separate activity above the hub rather
        // than switching tabs, so a LIVE route opens the viewer while the hub itself also starts
        // in live mode through resolveMode.
        switch (route) {
            case "LIVE":
                // 直播通知 → 直接进房看（3D 观众端）。
                startActivity(ImLive3DActivity.intent(this, targetId, targetName));
                break;
            case "MESSAGE":
                Intent chat = ImHostActivity.intent(this, ImHostActivity.F_CHAT);
                if (isGroup) {
                    // isGroup decides which pair of extras is set, matching ImHostActivity.chat,
                    // which treats any present groupId as a group chat.
                    chat.putExtra("groupId", targetId).putExtra("groupName", targetName);
                } else {
                    chat.putExtra("peerUid", targetId).putExtra("peerName", targetName);
                }
                startActivity(chat);
                break;
            case "MEETING":
                startActivity(ImHostActivity.intent(this, ImHostActivity.F_MEETING)
                        .putExtra("meetingId", targetId));
                break;
            case "FRIEND":
                startActivity(ImHostActivity.intent(this, ImHostActivity.F_REQUESTS));
                break;
            default:
                break;
        }
    }

    private void select(int itemId) {
        Fragment fragment;
        String title;
        // Every call builds a new fragment, so switching tabs discards the previous tab's state;
        // the final else covers the chat item and any id not matched above.
        boolean isLive = itemId == R.id.nav_live;
        if (isLive) {
            fragment = livePlaza();
            title = "直播";
        } else if (itemId == R.id.nav_meeting) {
            fragment = new ImMeetingEntryFragment();
            title = "会议";
        } else if (itemId == R.id.nav_call) {
            fragment = callContacts();
            title = "通话";
        } else {
            fragment = sessions();
            title = "聊天";
        }
        toolbar.setTitle(title);
        // 直播为沉浸式（无顶栏）；其余 Tab 显示标题栏。
        int toolbarVis = isLive ? View.GONE : View.VISIBLE;
        toolbar.setVisibility(toolbarVis);
        findViewById(R.id.imHubDivider).setVisibility(toolbarVis);
        // 随 Tab 把状态栏在深色与浅色间切换。
        Window window = getWindow();
        // Live uses a fixed dark colour with light icons (the light-status-bar appearance turned
        // off), and the other tabs use white with dark icons.
        window.setStatusBarColor(isLive ? Color.parseColor("#0B1220") : 0xFFFFFFFF);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(!isLive);
        }
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.imHubContainer, fragment)
                .commit();
    }

    /** 直播 Tab → 直播广场。 */
    private Fragment livePlaza() {
        ImLivePlazaFragment f = new ImLivePlazaFragment();
        f.setListener(new ImLivePlazaFragment.Listener() {
            @Override
            public void onCreateLive() {
                // 发直播：进入开播页。
                startActivity(new Intent(ImHubActivity.this, ImLiveStartActivity.class));
            }

            @Override
            public void onWatchRoom(String roomId, String title) {
                // 单房间观看 → 3D 观众端。
                startActivity(ImLive3DActivity.intent(ImHubActivity.this, roomId, title));
            }

            @Override
            public void onWatchFeed(ArrayList<String> roomIds,
                                    ArrayList<String> titles, int index) {
                // 直播列表 → 从所点房间开始连续观看整组直播（3D）。
                startActivity(ImLive3DActivity.feedIntent(ImHubActivity.this, roomIds, titles, index));
            }
        });
        return f;
    }

    private Fragment callContacts() {
        ImCallContactsFragment f = ImCallContactsFragment.newInstance();
        f.setCallContactsListener(new ImCallContactsListener() {
            @Override
            public void onStartCall(String targetUid, String peerName) {
                // 发起通话，交给宿主的通话页呈现。
                startActivity(ImHostActivity.intent(ImHubActivity.this, ImHostActivity.F_CALL)
                        .putExtra("peerUid", targetUid)
                        .putExtra("peerName", peerName));
            }

        });
        return f;
    }

    /**
     * 聊天 Tab：{@link ImSessionsFragment} 会话列表；点会话打开 {@link ImHostActivity} 聊天页。
     */
    private Fragment sessions() {
        ImSessionsFragment f = ImSessionsFragment.newInstance(0);
        f.setSessionsListener(new ImSessionsListener() {
            @Override
            public void onOpenChat(String peerUid, String peerName) {
                // One-to-one chats send peerUid and peerName, and group chats send groupId and
                // groupName; these are the two shapes ImHostActivity.chat tells apart.
                startActivity(ImHostActivity.intent(ImHubActivity.this, ImHostActivity.F_CHAT)
                        .putExtra("peerUid", peerUid).putExtra("peerName", peerName));
            }

            @Override
            public void onOpenGroupChat(String groupId, String groupName) {
                startActivity(ImHostActivity.intent(ImHubActivity.this, ImHostActivity.F_CHAT)
                        .putExtra("groupId", groupId).putExtra("groupName", groupName));
            }

            @Override
            public void onOpenNewFriends() {
                startActivity(ImHostActivity.intent(ImHubActivity.this, ImHostActivity.F_REQUESTS));
            }
        });
        return f;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applied on every focus gain, because tabs, the sheet and launched screens can
            // bring the bars back.
            ImImmersive.hideSystemBars(this);
        }
    }

    @Override
    public float getSizeInDp() {
        // Same width-based AutoSize value as the host screen: screen pixels divided by initial
        // density, for example 1080 / 3.0 = 360.
        return AutoSizeConfig.getInstance().getScreenWidth()
                / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
