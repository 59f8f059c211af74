/*
 * Lists the smart-live profiles returned by the IM SDK, reloading them on every onResume so
 * profiles added, edited or deleted on other screens show up. profiles backs the RecyclerView
 * adapter directly and is replaced wholesale after each successful load. deletingProfileIds holds
 * the ids with a delete request in flight, and their rows show a dimmed, disabled delete button.
 * Each add action opens setup with id 0, a row tap opens that profile's preview, and delete runs a
 * confirmation dialog, then the SDK delete, then local removal and a redraw.
 */
package com.e3d.e3dplayer.im;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.e3d.e3dplayer.R;
import com.bellemex.im.ImSdk;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveProfilePage;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Lists smart-live profiles; tapping one opens its preview, and profiles can be deleted.
 */
public final class ImSmartLiveProfilesActivity extends AppCompatActivity implements CustomAdapt {
    /**
     * Backing list read by ProfileAdapter by position; every change must be followed by a notify
     * call, here via renderProfiles.
     */
    private final List<SmartLiveProfile> profiles = new ArrayList<>();
    /**
     * Ids added in deleteProfile and removed in both delete callbacks, whether the request
     * succeeds or fails.
     */
    private final Set<Long> deletingProfileIds = new HashSet<>();
    /**
     * Stops a second load from starting when onResume fires again before the previous callback
     * returns.
     */
    private boolean loadingProfiles;
    private TextView profileCount;
    private RecyclerView list;
    private View empty;
    private ProgressBar loading;
    private ProfileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_E3DIm);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_smart_live_profiles);
        MaterialToolbar toolbar = findViewById(R.id.smartProfilesToolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            // Only the add item is consumed; other menu items return false and keep their default
            // handling.
            if (item.getItemId() == R.id.smartProfilesAdd) { openSetup(); return true; }
            return false;
        });
        findViewById(R.id.smartProfilesHeaderAdd).setOnClickListener(v -> openSetup());
        findViewById(R.id.smartProfilesEmptyAdd).setOnClickListener(v -> openSetup());
        profileCount = findViewById(R.id.smartProfilesCount);
        list = findViewById(R.id.smartProfilesList);
        empty = findViewById(R.id.smartProfilesEmpty);
        loading = findViewById(R.id.smartProfilesLoading);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProfileAdapter();
        list.setAdapter(adapter);
    }

    /**
     * Reloads on every resume, including the first, so onCreate does not load on its own.
     */
    @Override protected void onResume() { super.onResume(); loadProfiles(); }

    private void loadProfiles() {
        if (loadingProfiles) return;
        loadingProfiles = true;
        loading.setVisibility(View.VISIBLE);
        ImSdk.client().smartLive().profiles(new ImCallback<SmartLiveProfilePage>() {
            @Override public void onSuccess(SmartLiveProfilePage result) {
                loadingProfiles = false;
                loading.setVisibility(View.GONE);
                // The result replaces the list; a null page or null list leaves it empty and shows
                // the empty view.
                profiles.clear();
                if (result != null && result.list != null) profiles.addAll(result.list);
                renderProfiles();
            }
            @Override public void onError(ImException error) {
                // On failure the previously loaded rows stay; the empty view appears only if
                // nothing was loaded before.
                loadingProfiles = false;
                loading.setVisibility(View.GONE);
                profileCount.setText(profiles.size() + "个");
                if (profiles.isEmpty()) empty.setVisibility(View.VISIBLE);
                Toast.makeText(ImSmartLiveProfilesActivity.this,
                        TextUtils.isEmpty(error.getMessage()) ? "直播方案加载失败" : error.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openSetup() {
        // Id 0 asks setup for a new profile rather than editing an existing one.
        startActivity(ImSmartLiveSetupActivity.intent(this, 0L));
    }

    private void renderProfiles() {
        // Updates the count label, redraws every row and toggles between the list and the empty
        // view.
        profileCount.setText(profiles.size() + "个");
        adapter.notifyDataSetChanged();
        boolean hasProfiles = !profiles.isEmpty();
        list.setVisibility(hasProfiles ? View.VISIBLE : View.GONE);
        empty.setVisibility(hasProfiles ? View.GONE : View.VISIBLE);
    }

    private void confirmDelete(SmartLiveProfile profile) {
        // No dialog is shown for a profile whose delete is already pending.
        if (deletingProfileIds.contains(profile.id)) return;
        String name = TextUtils.isEmpty(profile.name) ? "这条智能直播配置" : "“" + profile.name + "”";
        new AlertDialog.Builder(this)
                .setTitle("删除智能直播")
                .setMessage("确定删除" + name + "吗？\n\n只会删除直播配置，不会删除管理后台的数字人预设。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> deleteProfile(profile))
                .show();
    }

    private void deleteProfile(SmartLiveProfile profile) {
        // Set.add returns false for an id already pending, which covers two dialogs opened for the
        // same profile and both confirmed.
        if (!deletingProfileIds.add(profile.id)) return;
        // Redraws so the row shows its disabled "deleting" state while the request runs.
        adapter.notifyDataSetChanged();
        ImSdk.client().smartLive().delete(profile.id, new ImCallback<Void>() {
            @Override public void onSuccess(Void ignored) {
                deletingProfileIds.remove(profile.id);
                // Walks backwards so removing an item does not shift the ones still to be checked;
                // every entry with that id is removed.
                for (int i = profiles.size() - 1; i >= 0; i--) {
                    if (profiles.get(i).id == profile.id) profiles.remove(i);
                }
                renderProfiles();
                Toast.makeText(ImSmartLiveProfilesActivity.this, "智能直播配置已删除", Toast.LENGTH_SHORT).show();
            }

            @Override public void onError(ImException error) {
                deletingProfileIds.remove(profile.id);
                // Redraws so the row's delete button is enabled again after a failed request.
                adapter.notifyDataSetChanged();
                Toast.makeText(ImSmartLiveProfilesActivity.this,
                        TextUtils.isEmpty(error.getMessage()) ? "删除失败，请稍后重试" : error.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ImImmersive.hideSystemBars(this);
    }

    @Override public float getSizeInDp() {
        return AutoSizeConfig.getInstance().getScreenWidth()
                / AutoSizeConfig.getInstance().getInitDensity();
    }

    @Override public boolean isBaseOnWidth() { return true; }
    private static final class ProfileHolder extends RecyclerView.ViewHolder {
        final ImageView image; final TextView name; final TextView avatar; final TextView voice; final TextView script; final TextView delete;
        /**
         * Caches the row's child views once, so binding does not repeat the lookups.
         */
        ProfileHolder(View v) { super(v); image = v.findViewById(R.id.smartProfileImage); name = v.findViewById(R.id.smartProfileName); avatar = v.findViewById(R.id.smartProfileAvatar); voice = v.findViewById(R.id.smartProfileVoice); script = v.findViewById(R.id.smartProfileScript); delete = v.findViewById(R.id.smartProfileDelete); }
    }

    private final class ProfileAdapter extends RecyclerView.Adapter<ProfileHolder> {
        @Override public ProfileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProfileHolder(getLayoutInflater().inflate(R.layout.item_im_smart_live_profile, parent, false));
        }
        @Override public void onBindViewHolder(ProfileHolder holder, int position) {
            // Reads straight from the shared profiles list, so position must stay in step with its
            // current contents.
            SmartLiveProfile item = profiles.get(position);
            holder.name.setText(TextUtils.isEmpty(item.name) ? "未命名智能直播" : item.name);
            holder.avatar.setText(TextUtils.isEmpty(item.avatarName) ? "本地照片数字人" : item.avatarName);
            holder.voice.setText(item.usesClonedVoice()
                    ? (TextUtils.isEmpty(item.voiceCloneName) ? "我的复刻声音" : item.voiceCloneName)
                    : (TextUtils.isEmpty(item.voiceType) ? "未选择声音" : "平台播报音色"));
            String script = item.scriptContent == null ? "" : item.scriptContent.trim();
            // The list shows the whole trimmed script; only the preview screen cuts it to 100
            // characters.
            holder.script.setText(script.isEmpty() ? "尚未配置直播话术" : script);
            String previewUrl = item.bestAvatarImageUrl();
            // Cancels any pending load on a recycled view so an older row's image cannot land on
            // this one.
            Glide.with(holder.image).clear(holder.image);
            if (TextUtils.isEmpty(previewUrl)) {
                holder.image.setImageResource(R.drawable.ic_live_avatar);
            } else {
                Glide.with(holder.image).load(previewUrl).centerCrop()
                        .placeholder(R.drawable.ic_live_avatar).into(holder.image);
            }
            // Listeners are set again on every bind so they refer to this position's current item.
            holder.itemView.setOnClickListener(v -> startActivity(
                    ImSmartLivePreviewActivity.intent(ImSmartLiveProfilesActivity.this, item.id)));
            boolean deleting = deletingProfileIds.contains(item.id);
            holder.delete.setEnabled(!deleting);
            // A pending delete dims the button to 45% opacity and disables it; otherwise it is
            // fully opaque.
            holder.delete.setAlpha(deleting ? 0.45f : 1f);
            holder.delete.setText(deleting ? "删除中…" : "删除");
            holder.delete.setOnClickListener(v -> confirmDelete(item));
        }
        /**
         * Item count follows the backing list, which is why each change to profiles needs a notify
         * call.
         */
        @Override public int getItemCount() { return profiles.size(); }
    }

}
