/*
 * Builds the session for the play-list database. The constructor clones the VideoFile DAO config
 * from the map it is given and gives the clone an identity scope of the requested type. It then
 * registers the resulting DAO for VideoFile, so the base session's generic entity calls reach it.
 */
package com.e3d.e3dplayer.greendao;

import com.e3d.e3dplayer.greendao.bean.VideoFile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session of the app's play-list database: the entities' DAOs with their identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoFileDaoConfig;

    private final VideoFileDao videoFileDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope, apart from other sessions built from
        // the same map.
        videoFileDaoConfig = daoConfigMap.get(VideoFileDao.class).clone();
        videoFileDaoConfig.initIdentityScope(type);

        videoFileDao = new VideoFileDao(videoFileDaoConfig, this);

        registerDao(VideoFile.class, videoFileDao);
    }

    /**
     * Empties only the cached VideoFile objects; rows in the database stay as they are.
     */
    public void clear() {
        videoFileDaoConfig.clearIdentityScope();
    }

    public VideoFileDao getVideoFileDao() {
        return videoFileDao;
    }
}
