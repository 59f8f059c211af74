/*
 * Shows a grid of live rooms held in one list, `rooms`, which the adapter reads and every loader
 * and event handler changes. The list is reloaded from `ImSdk.client().liveRooms` on each resume
 * and on the refresh and retry buttons, and replaced whole on success. Live started and ended
 * events patch it in place. `refreshGeneration` makes a response apply only if no newer request or
 * view teardown came after it. The visible panel is one of loading, list, empty or error, and a
 * tap hands the whole room list plus the tapped position to the `Listener`.
 */
package com.bellemex.im.ui.live;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.event.ImEvent;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.ui.ImResponsiveFragment;
import com.bellemex.im.ui.ImResponsiveMetrics;
import com.bellemex.im.ui.ImWindowSize;

import java.util.ArrayList;
import java.util.List;

public class ImLivePlazaFragment extends ImResponsiveFragment {

    /**
     * Host callbacks; only `onCreateLive` and `onWatchRoom` must be implemented, since both feed
     * methods end up opening a single room by default.
     */
    public interface Listener {
        void onCreateLive();
        void onWatchRoom(String roomId, String title);

        /**
         * Forwards to the four-argument form with `fullscreen` set to true.
         */
        default void onWatchFeed(ArrayList<String> roomIds, ArrayList<String> titles, int index) {
            onWatchFeed(roomIds, titles, index, true);
        }

        @Deprecated
        default void onWatchFeed(ArrayList<String> roomIds, ArrayList<String> titles, int index, boolean fullscreen) {
            if (roomIds.isEmpty()) return;
            int safeIndex = Math.max(0, Math.min(index, roomIds.size() - 1));
            onWatchRoom(roomIds.get(safeIndex), titles.get(safeIndex));
        }
    }

    private Listener listener;
    /**
     * Backing list for the adapter; each change is followed by an adapter notify call and
     * `applyEmptyState` so the grid and the state panel stay in step.
     */
    private final List<ApiDtos.LiveRoomBrief> rooms = new ArrayList<>();
    private Adapter adapter;
    private RecyclerView list;
    private View empty;
    private View loading;
    private View retry;
    private TextView stateIcon;
    private TextView stateTitle;
    private TextView stateMessage;
    private TextView refreshButton;
    /**
     * Bumped by each request and by `onDestroyView`; callbacks compare it with the value they
     * captured, so only the newest request's result is applied.
     */
    private int refreshGeneration;

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             android.view.ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_live_plaza, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);
        list = v.findViewById(R.id.im_plaza_list);
        empty = v.findViewById(R.id.im_plaza_empty);
        loading = v.findViewById(R.id.im_plaza_loading);
        retry = v.findViewById(R.id.im_plaza_retry);
        stateIcon = v.findViewById(R.id.im_plaza_state_icon);
        stateTitle = v.findViewById(R.id.im_plaza_state_title);
        stateMessage = v.findViewById(R.id.im_plaza_state_message);
        refreshButton = v.findViewById(R.id.im_plaza_refresh);
        // Span count is fixed from the smallest screen width and orientation when the view is
        // created.
        list.setLayoutManager(new GridLayoutManager(requireContext(), plazaSpans()));
        adapter = new Adapter();
        list.setAdapter(adapter);

        v.findViewById(R.id.im_plaza_go_live).setOnClickListener(x -> {
            if (listener != null) listener.onCreateLive();
        });
        refreshButton.setOnClickListener(x -> refresh());
        retry.setOnClickListener(x -> refresh());

        // Bound to the view lifecycle so events stop arriving once the view is destroyed.
        ImSdk.events().subscribe(getViewLifecycleOwner(), event -> {
            if (event instanceof ImEvent.LiveEnded) {
                removeRoom(((ImEvent.LiveEnded) event).roomId);
            } else if (event instanceof ImEvent.LiveStarted) {
                insertRoom((ImEvent.LiveStarted) event);
            }
        });

        v.findViewById(R.id.im_plaza_back).setOnClickListener(x -> {
            if (isAdded()) requireActivity().getOnBackPressedDispatcher().onBackPressed();
        });

        View header = v.findViewById(R.id.im_plaza_header);
        // Base paddings are read once, so each inset pass adds to the layout values instead of
        // stacking; with a base of 12 and a 24 px status bar, the header top is always 36, never
        // 60.
        int topPad = header.getPaddingTop();
        int listTopPad = list.getPaddingTop();
        int listBottomPad = list.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            // Bottom uses all system bars so the last grid row clears the navigation bar; the
            // header only needs the status bar.
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            header.setPadding(header.getPaddingLeft(),
                    topPad + top,
                    header.getPaddingRight(),
                    header.getPaddingBottom());
            list.setPadding(list.getPaddingLeft(),
                    listTopPad + top,
                    list.getPaddingRight(),
                    listBottomPad + bottom);
            // Insets are returned unconsumed.
            return insets;
        });
    }

    private int plazaSpans() {
        Configuration configuration = getResources().getConfiguration();
        return ImResponsiveMetrics.plazaSpanCount(ImWindowSize.of(configuration.smallestScreenWidthDp,
                configuration.orientation));
    }

    @Override public void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        final int request = ++refreshGeneration;
        setRefreshing(true);
        // The full loading panel appears only when nothing is shown; otherwise the current grid
        // stays visible and only the refresh button shows it is busy.
        if (rooms.isEmpty()) showLoading();
        ImSdk.client().liveRooms(new ImCallback<List<ApiDtos.LiveRoomBrief>>() {
            @Override public void onSuccess(List<ApiDtos.LiveRoomBrief> t) {
                // Drops the result if the fragment is detached or a newer refresh, or a view
                // teardown, has bumped the generation.
                if (!isAdded() || request != refreshGeneration) return;
                setRefreshing(false);
                rooms.clear();
                // A null result is treated as an empty list and leads to the empty state.
                if (t != null) rooms.addAll(t);
                if (adapter != null) adapter.notifyDataSetChanged();
                applyEmptyState();
            }
            @Override public void onError(com.bellemex.im.core.ImException e) {
                if (!isAdded() || request != refreshGeneration) return;
                setRefreshing(false);
                // A failure keeps rooms already on screen; the error panel appears only when there
                // is nothing else to show.
                if (rooms.isEmpty()) showErrorState(e);
                else showContent();
            }
        });
    }

    /**
     * Shows the grid when rooms exist, otherwise the empty panel with retry hidden, since the
     * refresh button covers that case.
     */
    private void applyEmptyState() {
        if (!rooms.isEmpty()) {
            showContent();
            return;
        }
        loading.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        stateIcon.setText("📺");
        stateTitle.setText("暂无直播");
        stateMessage.setText("还没有人在直播，来开第一场吧");
        retry.setVisibility(View.GONE);
    }

    private void showLoading() {
        list.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        loading.setVisibility(View.GONE);
        empty.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Error panel with retry visible; the wording depends only on the error code.
     */
    private void showErrorState(com.bellemex.im.core.ImException error) {
        loading.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        // error codes 1 and 3 are shown as connectivity failures
        boolean network = error.code() == 1
                || error.code() == 3;
        stateIcon.setText(network ? "📡" : "⚠");
        stateTitle.setText(network ? "网络连接失败" : "暂时无法加载直播");
        stateMessage.setText(network ? "请检查 Wi-Fi 或移动网络后重试" : "服务暂时不可用，请稍后再试");
        retry.setVisibility(View.VISIBLE);
    }

    private void setRefreshing(boolean refreshing) {
        // Guards calls made before the view's buttons are bound.
        if (refreshButton == null) return;
        refreshButton.setEnabled(!refreshing);
        refreshButton.setAlpha(refreshing ? 0.55f : 1f);
        refreshButton.setText(refreshing ? "加载中…" : "刷新");
    }

    /**
     * Passes every room so the viewer can move between them, with `position` marking the tapped
     * one.
     */
    private void openFeed(int position) {
        if (rooms.isEmpty()) {
            Toast.makeText(requireContext(), "暂无可观看的直播", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> roomIds = new ArrayList<>(rooms.size());
        ArrayList<String> titles = new ArrayList<>(rooms.size());
        for (ApiDtos.LiveRoomBrief room : rooms) {
            // Ids go out as strings, the same form the event handlers compare against.
            roomIds.add(String.valueOf(room.roomId));
            // Same placeholder title the adapter shows for an untitled room.
            titles.add(TextUtils.isEmpty(room.title) ? "直播中" : room.title);
        }
        if (listener != null) listener.onWatchFeed(roomIds, titles, position);
    }

    @Override
    public void onDestroyView() {
        // Invalidates in-flight callbacks so they cannot touch views of a destroyed view while the
        // fragment is still added.
        refreshGeneration++;
        super.onDestroyView();
    }

    /**
     * Removes the first room whose id, in string form, matches; an unknown id changes nothing.
     */
    private void removeRoom(String roomId) {
        for (int i = 0; i < rooms.size(); i++) {
            if (String.valueOf(rooms.get(i).roomId).equals(roomId)) {
                rooms.remove(i);
                if (adapter != null) adapter.notifyItemRemoved(i);
                applyEmptyState();
                return;
            }
        }
    }

    private void insertRoom(ImEvent.LiveStarted event) {
        // A duplicate start event for a room already listed is ignored.
        for (ApiDtos.LiveRoomBrief brief : rooms) {
            if (String.valueOf(brief.roomId).equals(event.roomId)) return;
        }
        ApiDtos.LiveRoomBrief brief = new ApiDtos.LiveRoomBrief();
        try {
            brief.roomId = Long.parseLong(event.roomId);
        } catch (NumberFormatException e) {
            // An id that is not numeric cannot build a brief, so the list is reloaded from the
            // server instead.
            refresh();
            return;
        }
        brief.hostUid = event.hostUid;
        brief.hostNickname = event.hostName;
        brief.title = event.title;
        brief.cover = event.cover;
        // New rooms go to the top, position 0.
        rooms.add(0, brief);
        if (adapter != null) adapter.notifyItemInserted(0);
        applyEmptyState();
    }

    private class Adapter extends RecyclerView.Adapter<VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            View v = LayoutInflater.from(p.getContext())
                    .inflate(R.layout.im_item_live_room, p, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            ApiDtos.LiveRoomBrief r = rooms.get(pos);
            String name = r.displayName();
            h.title.setText(TextUtils.isEmpty(r.title) ? "直播中" : r.title);
            h.host.setText(name);
            // Viewer count is always hidden.
            h.viewers.setVisibility(View.GONE);
            // Clears any image left by a recycled holder, so a room without a cover does not show
            // another room's picture.
            h.snapshot.setImageDrawable(null);
            if (!TextUtils.isEmpty(r.cover)) {
                Glide.with(h.snapshot).load(r.cover).into(h.snapshot);
            }
            h.itemView.setOnClickListener(x -> {
                // The position is read at click time because later inserts and removals shift rows
                // without rebinding them, which would leave a captured `pos` stale.
                int adapterPosition = h.getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) openFeed(adapterPosition);
            });
        }
        @Override public int getItemCount() { return rooms.size(); }
    }

    private static class VH extends RecyclerView.ViewHolder {
        final ImageView snapshot; final TextView title; final TextView host; final TextView viewers;
        VH(@NonNull View v) {
            super(v);
            title  = v.findViewById(R.id.im_lr_title);
            host   = v.findViewById(R.id.im_lr_host);
            viewers = v.findViewById(R.id.im_lr_viewers);
            snapshot = v.findViewById(R.id.im_lr_snapshot);
        }
    }
}
