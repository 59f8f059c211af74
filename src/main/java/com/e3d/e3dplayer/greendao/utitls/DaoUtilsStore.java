/*
 * Holds one shared CommonDaoUtils for VideoFile, made on first request from the session DaoManager
 * keeps.
 */
package com.e3d.e3dplayer.greendao.utitls;

import com.e3d.e3dplayer.greendao.bean.VideoFile;

/**
 * The DAO helpers of each entity.
 */
public class DaoUtilsStore {
    private static final DaoUtilsStore INSTANCE = new DaoUtilsStore();

    private CommonDaoUtils<VideoFile> playFileDaoUtils;

    public static DaoUtilsStore getInstance() {
        return INSTANCE;
    }

    public CommonDaoUtils<VideoFile> getPlayFileDaoUtils() {
        // Lazy creation reads DaoManager's session, so DaoManager.init must have run before the
        // first call.
        if (playFileDaoUtils == null) {
            playFileDaoUtils = new CommonDaoUtils<>(VideoFile.class, DaoManager.getInstance().getDaoSession().getVideoFileDao());
        }
        return playFileDaoUtils;
    }
}
