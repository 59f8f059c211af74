/*
 * Hosts three child lists (conversations, contacts, groups) in one container and switches between
 * them with a tab bar by showing one child and hiding the other two. The selected tab index comes
 * from the arguments on first creation and from saved state after recreation, and it is written
 * back on save. onViewCreated reuses children found by tag, points each child's callbacks at
 * sessionsListener, adds the children only on first creation, then builds the tabs and shows the
 * current one. Child events reach the host only through sessionsListener and are dropped while it
 * is null.
 */
package com.bellemex.im.ui.sessions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bellemex.im.R;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.contacts.ImContactsFragment;
import com.bellemex.im.ui.contacts.ImContactsListener;
import com.bellemex.im.ui.conversations.ImConversationsFragment;
import com.bellemex.im.ui.conversations.ImConversationsListener;
import com.bellemex.im.ui.group.ImGroupListFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * im 会话主列表 —— 3 tab：<b>消息 / 通讯录 / 群组</b>。
 *
 * <p>实现：复用三个子 Fragment（{@link ImConversationsFragment}、
 * {@link ImContactsFragment}、{@link ImGroupListFragment}），用 show/hide 切换。
 *
 * <p>继承 {@link ImResponsiveFragment}。
 */
public class ImSessionsFragment extends ImResponsiveFragment {

    /**
     * These indices match the order in which onViewCreated adds the tabs, so a tab's getPosition()
     * maps directly onto them.
     */
    public static final int TAB_CHAT = 0;
    public static final int TAB_CONTACTS = 1;
    public static final int TAB_GROUPS = 2;

    /**
     * ARG_TAB carries the initial tab from newInstance, and STATE_TAB carries the chosen tab
     * across recreation.
     */
    private static final String ARG_TAB = "im_sessions_tab";
    private static final String STATE_TAB = "im_sessions_tab_state";

    /**
     * This is not saved in state, so after recreation it stays null until setSessionsListener is
     * called again.
     */
    private ImSessionsListener sessionsListener;
    private int currentTab = TAB_CHAT;

    public static ImSessionsFragment newInstance() {
        return newInstance(TAB_CHAT);
    }

    /** 可指定初始选中的 tab。 */
    public static ImSessionsFragment newInstance(int initialTab) {
        ImSessionsFragment fragment = new ImSessionsFragment();
        Bundle args = new Bundle();
        // No range check is done here; showTab treats any value other than contacts or groups as
        // messages.
        args.putInt(ARG_TAB, initialTab);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSessionsListener(ImSessionsListener listener) {
        this.sessionsListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int fromArgs = args == null ? TAB_CHAT : args.getInt(ARG_TAB, TAB_CHAT);
        // Saved state wins over the arguments: with newInstance(TAB_GROUPS), switching to contacts
        // and then rotating gives 2 from the arguments and 1 from the state, so currentTab is 1.
        currentTab = savedInstanceState == null
                ? fromArgs : savedInstanceState.getInt(STATE_TAB, fromArgs);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
    }

    private ImConversationsFragment messages;
    private ImContactsFragment contacts;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_sessions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();

        // 复用已有实例（旋转屏等 replay 场景）
        messages = (ImConversationsFragment) fm.findFragmentByTag(TAG_MESSAGES);
        contacts = (ImContactsFragment) fm.findFragmentByTag(TAG_CONTACTS);
        groups = (ImGroupListFragment) fm.findFragmentByTag(TAG_GROUPS);
        // The tag lookups run first, so a restored child keeps its state instead of being replaced
        // by a duplicate.
        if (messages == null) messages = ImConversationsFragment.newInstance();
        if (contacts == null) contacts = ImContactsFragment.newInstance();
        if (groups == null) groups = ImGroupListFragment.newInstance();

        // 子 fragment → 上层 listener 透传
        messages.setConversationsListener(new ImConversationsListener.Adapter() {
            @Override
            public void onOpenChat(String channelId, String channelTitle) {
                if (sessionsListener != null) {
                    sessionsListener.onOpenChat(channelId, channelTitle);
                }
            }

            @Override
            public void onOpenGroupChat(String groupNo, String name) {
                if (sessionsListener != null) {
                    sessionsListener.onOpenGroupChat(groupNo, name);
                }
            }
        });
        contacts.setContactsListener(new ImContactsListener.Adapter() {
            @Override
            public void onOpenChat(String friendUserId, String nickname) {
                if (sessionsListener != null) {
                    sessionsListener.onOpenChat(friendUserId, nickname);
                }
            }

            @Override
            public void onOpenNewFriends() {
                if (sessionsListener != null) {
                    sessionsListener.onOpenNewFriends();
                }
            }
        });
        groups.setGroupListListener((groupNo, name) -> {
            if (sessionsListener != null) {
                sessionsListener.onOpenGroupChat(groupNo, name);
            }
        });

        // On recreation the child manager restores the children and their hidden state, so they
        // are added only here; the isAdded checks keep one instance from being added twice.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (!messages.isAdded()) {
                ft.add(R.id.im_sessions_container, messages, TAG_MESSAGES);
            }
            if (!contacts.isAdded()) {
                ft.add(R.id.im_sessions_container, contacts, TAG_CONTACTS);
            }
            if (!groups.isAdded()) {
                ft.add(R.id.im_sessions_container, groups, TAG_GROUPS);
            }
            // 默认只显示消息 tab；另两个 tab hide
            ft.hide(contacts);
            ft.hide(groups);
            // commitNow attaches the children synchronously, before showTab below queues its own
            // transaction on them.
            ft.commitNow();
        }

        TabLayout tabs = view.findViewById(R.id.im_tabs);
        // The order of these calls fixes the meaning of TAB_CHAT, TAB_CONTACTS and TAB_GROUPS.
        tabs.addTab(tabs.newTab().setText("消息"));
        tabs.addTab(tabs.newTab().setText("通讯录"));
        tabs.addTab(tabs.newTab().setText("群组"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Updating currentTab here lets onSaveInstanceState store the latest choice.
                currentTab = tab.getPosition();
                showTab(currentTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // 按当前选中 tab 同步展示（replay/旋转屏 → 恢复为"进入时选中tab"）
        TabLayout.Tab selected = tabs.getTabAt(currentTab);
        // getTabAt returns null for an index outside the tab range, and then no tab is selected.
        if (selected != null) {
            selected.select();
        }
        // TabLayout already selects the first tab when it is added, so select() on tab 0 fires
        // only onTabReselected; this explicit call makes sure the right child is shown in that
        // case too.
        showTab(currentTab);
    }

    private static final String TAG_MESSAGES = "im_sessions_messages";
    private static final String TAG_CONTACTS = "im_sessions_contacts";
    private static final String TAG_GROUPS = "im_sessions_groups";

    private ImGroupListFragment groups;

    private void showTab(int tab) {
        // This returns early if the method is called before onViewCreated has assigned the
        // children.
        if (messages == null || contacts == null || groups == null) return;
        Fragment target;
        if (tab == TAB_CONTACTS) {
            target = contacts;
        } else if (tab == TAB_GROUPS) {
            target = groups;
        } else {
            target = messages;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Each child except the target is hidden, so exactly one stays visible whatever the
        // earlier state was.
        for (Fragment f : new Fragment[]{messages, contacts, groups}) {
            if (f == target) {
                ft.show(f);
            } else {
                ft.hide(f);
            }
        }
        // The commit is asynchronous, so the switch happens after the transactions already pending
        // on the child manager.
        ft.commit();
    }

}
