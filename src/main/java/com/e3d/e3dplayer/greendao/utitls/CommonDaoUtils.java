/*
 * Wraps the greenDAO session from the DaoManager singleton with insert, update, delete and query
 * helpers for one entity class. The typed dao passed in handles single inserts, and the session,
 * keyed by entityClass, handles everything else. The write helpers other than insert catch
 * exceptions and return false, while the read helpers let exceptions reach the caller. The filter
 * helpers take their columns from VideoFileDao properties (FileType, IsSbs, Path, Id).
 */
package com.e3d.e3dplayer.greendao.utitls;

import com.e3d.e3dplayer.greendao.DaoSession;
import com.e3d.e3dplayer.greendao.VideoFileDao;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class CommonDaoUtils<T> {

    private DaoSession mDaoSession;
    private AbstractDao<T, Long> entityDao;
    private Class<T> entityClass;

    public CommonDaoUtils(Class<T> entityClass, AbstractDao<T, Long> entityDao) {
        // The session is taken once at construction, so DaoManager must be able to supply it
        // before any instance is created.
        this.mDaoSession = DaoManager.getInstance().getDaoSession();
        this.entityClass = entityClass;
        this.entityDao = entityDao;
    }

    /**
     * 插入一条记录
     *
     * @param entity
     * @return 是否添加成功
     */
    public boolean insert(T entity) {
        // greenDAO insert returns the new row id, and a result of -1 is reported as false; there
        // is no try block, so exceptions reach the caller.
        return entityDao.insert(entity) == -1 ? false : true;
    }

    /**
     * 插入多条记录
     *
     * @param entityList
     * @return 是否添加成功
     */
    public boolean insertMultiple(final List<T> entityList) {
        try {
            // Every insert runs in one transaction, so an exception rolls back the whole batch and
            // returns false; an empty list commits nothing and returns true.
            mDaoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    for (T entity : entityList) {
                        // insertOrReplace overwrites a row whose id already exists instead of
                        // failing on it.
                        mDaoSession.insertOrReplace(entity);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 修改一条记录
     *
     * @param entity
     * @return 是否修改成功
     */
    public boolean update(T entity) {
        try {
            // The row is matched by the entity's primary key.
            mDaoSession.update(entity);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除单条记录
     *
     * @param entity
     * @return 是否删除成功
     */
    public boolean delete(T entity) {
        try {
            mDaoSession.delete(entity);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除所有记录
     *
     * @return 是否删除成功
     */
    public boolean deleteAll() {
        try {
            mDaoSession.deleteAll(entityClass);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 查询所有记录
     */
    public List<T> queryAll() {
        return mDaoSession.loadAll(entityClass);
    }

    /**
     * 通过id查询单条记录
     *
     * @param id
     */
    public T queryById(long id) {
        // load returns null when no row has this id.
        return mDaoSession.load(entityClass, id);
    }

    /**
     * 使用native sql查询
     */
    public List<T> queryByNativeSql(String sql, String[] conditions) {
        // sql is a WHERE fragment appended to the entity's SELECT, and conditions are bound in
        // order to its ? placeholders.
        return mDaoSession.queryRaw(entityClass, sql, conditions);
    }

    /**
     * 使用queryBuilder进行查询
     */
    public List<T> queryByQueryBuilder(WhereCondition cond, WhereCondition... condMore) {
        // All conditions are joined with AND.
        return mDaoSession.queryBuilder(entityClass).where(cond, condMore).list();
    }

    /**
     * 使用queryBuilder查询总记录数
     */
    public long queryCount() {
        return mDaoSession.queryBuilder(entityClass).count();
    }



    //条件查询
    public List<T> queryBytype(Integer fileType, Boolean isSbs){
        QueryBuilder<T> builder = mDaoSession.queryBuilder(entityClass);
        // Successive where calls are ANDed: fileType 1 with isSbs true returns only rows that
        // match both.
        builder.where(VideoFileDao.Properties.FileType.eq(fileType));
        builder.where(VideoFileDao.Properties.IsSbs.eq(isSbs));
        // Newest rows come first, since ids autoincrement.
        builder.orderDesc(VideoFileDao.Properties.Id);
        return builder.list();
    }

    //判断文件是否已经存在
    public boolean existFilePath(Integer fileType, Boolean isSbs, String path){
        QueryBuilder<T> builder = mDaoSession.queryBuilder(entityClass);
        builder.where(VideoFileDao.Properties.FileType.eq(fileType));
        builder.where(VideoFileDao.Properties.IsSbs.eq(isSbs));
        builder.where(VideoFileDao.Properties.Path.eq(path));
        // count() runs a COUNT query rather than loading the rows.
        if(builder.count() > 0){
            return true;
        }
        return false;
    }

    //删除已存在的文件路径
    public boolean deleteExistFilePath(Integer fileType, Boolean isSbs, String path){
        QueryBuilder<T> builder = mDaoSession.queryBuilder(entityClass);
        builder.where(VideoFileDao.Properties.FileType.eq(fileType));
        builder.where(VideoFileDao.Properties.IsSbs.eq(isSbs));
        builder.where(VideoFileDao.Properties.Path.eq(path));
        // Each match is deleted through delete(), which swallows its own failures; the method
        // returns true whether or not any row matched.
        List<T> dbList = builder.list();
        if(dbList != null){
            for (T t: dbList) {
                delete(t);
            }
            return  true;
        }
        return true;
    }



}
