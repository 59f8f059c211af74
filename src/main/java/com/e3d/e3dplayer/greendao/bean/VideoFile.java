package com.e3d.e3dplayer.greendao.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

import java.io.Serializable;

/*
 数据存储用于存储该视频的信息，便于快速加载
 视频路径，是否全屏，是否e3d
 */
@Entity
public class VideoFile implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id(autoincrement = true)
    private Long id;

    private String name;//电影名字，除去后缀名

    private String displayName;//电影名字，带后缀

    private int fileType;

    private String path;//电影路径

    private long duration;//电影时长

    private boolean isReverse;//是否反向

    private boolean isFull;//是否全屏

    private long size;//文件大小

    private boolean select = false;// 用于标记，是否选中

    @Transient
    private boolean missing = false;//文件是否丢失

    private boolean isSbs = true;//文件是否是3d

    @Generated(hash = 547143236)
    public VideoFile(Long id, String name, String displayName, int fileType, String path, long duration,
            boolean isReverse, boolean isFull, long size, boolean select, boolean isSbs) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.fileType = fileType;
        this.path = path;
        this.duration = duration;
        this.isReverse = isReverse;
        this.isFull = isFull;
        this.size = size;
        this.select = select;
        this.isSbs = isSbs;
    }

    @Generated(hash = 1351700471)
    public VideoFile() {
    }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getFileType() {
        return this.fileType;
    }
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
    public String getPath() {
        return this.path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public long getDuration() {
        return this.duration;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public long getSize() {
        return this.size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public boolean isReverse() {
        return this.isReverse;
    }
    public void setReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }
    public boolean isFull() {
        return this.isFull;
    }
    public void setFull(boolean isFull) {
        this.isFull = isFull;
    }
    public boolean isSelect() {
        return this.select;
    }
    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isSbs() {
        return isSbs;
    }

    public void setSbs(boolean sbs) {
        isSbs = sbs;
    }

    public boolean getSelect() {
        return this.select;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }
    public boolean getIsSbs() {
        return this.isSbs;
    }
    public void setIsSbs(boolean isSbs) {
        this.isSbs = isSbs;
    }
    public boolean getIsReverse() {
        return this.isReverse;
    }
    public void setIsReverse(boolean isReverse) {
        this.isReverse = isReverse;
    }
    public boolean getIsFull() {
        return this.isFull;
    }
    public void setIsFull(boolean isFull) {
        this.isFull = isFull;
    }
}
