package com.e3d.e3dplayer.greendao.utitls;

import android.content.Context;

import com.e3d.e3dplayer.greendao.DaoMaster;
import com.e3d.e3dplayer.greendao.DaoSession;

/**
 * Opens the app's play-list database once (init, from the Application) and hands out its session.
 */
public class DaoManager {
    private static final String DB_NAME = "e3dplayer.db";
    private static final DaoManager INSTANCE = new DaoManager();

    private DaoSession mDaoSession;

    public static DaoManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME);
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
