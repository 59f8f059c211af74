/*
 * Holds play-screen state in observable fields for data binding, and on init turns the saved
 * playMode preference into its display label.
 */
package com.e3d.e3dplayer.player;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;

import com.e3d.e3dplayer.R;
import com.pelvevik.base.base.BaseViewModel;
import com.pelvevik.base.utitls.SPUtils;

public class PlayVideoModel extends BaseViewModel {

    public ObservableField<String> mode = new ObservableField<>();
    public ObservableField<Boolean> islandscape = new ObservableField<>();

    public PlayVideoModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void initData() {
        int playmode = (int) SPUtils.get(mContext, "playMode", 0);
        // 0, which is also the default when unset, gives the single-mode label; any other value
        // gives the list-mode label.
        mode.set(playmode ==0?mContext.getResources().getString(R.string.single_mode_play):mContext.getResources().getString(R.string.list_mode_play));
    }

}
