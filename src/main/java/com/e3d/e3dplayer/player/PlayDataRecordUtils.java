/*
 * Keeps the play history as one JSON string under the "PlayDataRecords" key through SPUtils,
 * capped at 50 entries with the oldest dropped first. Each read and write re-parses the whole
 * string, so nothing is cached between calls.
 */
package com.e3d.e3dplayer.player;

import android.text.TextUtils;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.bean.PlayDataRecordBean;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayDataRecordUtils {
    //获取Record数据
    public static List<PlayDataRecordBean> getPlayDataRecords(){
        String PlayDateRecordsStr = (String) SPUtils.get(AppE3D.getInstance(), "PlayDataRecords", "");
        List<PlayDataRecordBean> bean = null;
        // A missing key yields the empty default, so a new empty list is returned without parsing.
        if(TextUtils.isEmpty(PlayDateRecordsStr)){
            bean = new ArrayList<>();
        }else{
            bean = JsonUtil.json2beans(PlayDateRecordsStr,PlayDataRecordBean.class);
        }
        return bean;
    }
    //增加Record数据
    public static void addPlayDataRecords(PlayDataRecordBean bean){
        String PlayDateRecordsStr = (String) SPUtils.get(AppE3D.getInstance(), "PlayDataRecords", "");
        List<PlayDataRecordBean> records = null;
        if(TextUtils.isEmpty(PlayDateRecordsStr)){
            records = new ArrayList<>();
        }else{
            records = JsonUtil.json2beans(PlayDateRecordsStr,PlayDataRecordBean.class);
        }
        //超过50个时移除最早的一条
        while(records.size() >= 50){
            records.remove(0);
        }
        records.add(bean);
        SPUtils.put(AppE3D.getInstance(), "PlayDataRecords", JsonUtil.obj2json(records));
    }
}
