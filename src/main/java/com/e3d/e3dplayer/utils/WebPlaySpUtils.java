/*
 * Keeps two lists of E3DWebItemBean in preferences through SPUtils, each stored as one JSON
 * string: the web list under "WEBPLAYSP" and the second list under "youxiplay_url". Every add or
 * delete reads the whole list, changes it in memory and writes the whole list back, so the stored
 * string is the only shared state. An empty or missing string reads back as a new empty list.
 */
package com.e3d.e3dplayer.utils;

import android.text.TextUtils;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.bean.E3DWebItemBean;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class WebPlaySpUtils {

    /**
     * A null list is stored as an empty string, which getWebPlay turns back into an empty list.
     */
    public static void setWebPlay(List<E3DWebItemBean> webPlay) {
        if(webPlay==null){
            SPUtils.put(AppE3D.getInstance(), "WEBPLAYSP","");
            return;
        }
        String s = JsonUtil.obj2json(webPlay);
        SPUtils.put(AppE3D.getInstance(), "WEBPLAYSP",s);
    }

    public static List<E3DWebItemBean> getWebPlay() {
        String s = (String)SPUtils.get(AppE3D.getInstance(), "WEBPLAYSP","");
        if(TextUtils.isEmpty(s)){
            return new ArrayList<>();
        }
        List<E3DWebItemBean> webItemBeans = JsonUtil.json2beans(s, E3DWebItemBean.class);
        return webItemBeans;
    }

    /**
     * Removes only the first entry whose name and URL both match. The list is rewritten only on a
     * match, yet the result is true either way.
     */
    public static boolean delWebPlay(E3DWebItemBean bean ) {
        List<E3DWebItemBean> webPlay = getWebPlay();
        int index = -1;
        for(int i=0 ; i<webPlay.size();i++){
            E3DWebItemBean itemBean = webPlay.get(i);
            if(itemBean.getName().equals(bean.getName())
                    && itemBean.getUrl().equals(bean.getUrl()) ){
                index=i;
                break;
            }
        }
        if(index>-1){
            webPlay.remove(index);
            setWebPlay(webPlay);
        }
        return true;
    }

    /**
     * Inserts at the front, so the newest item comes first. Duplicates are not filtered here;
     * exsitWebPlay checks by URL alone.
     */
    public static boolean addWebPlay(E3DWebItemBean bean){
        List<E3DWebItemBean> webPlay = getWebPlay();
        webPlay.add(0,bean);
        setWebPlay(webPlay);
        return true;
    }

    /**
     * Checks only the "WEBPLAYSP" list and keeps scanning after a match; the outcome is the same.
     */
    public static boolean exsitWebPlay(String url) {
        boolean isExsit = false;
        List<E3DWebItemBean> webPlay = getWebPlay();
        for (E3DWebItemBean bean : webPlay) {
            if(url.equals(bean.getUrl())){
                isExsit=true;
            }}
        return isExsit;
    }

    //游戏地址
    public static void setYouxiPlay(List<E3DWebItemBean> webPlay) {
        if(webPlay==null){
            SPUtils.put(AppE3D.getInstance(), "youxiplay_url","");
            return;
        }
        String s = JsonUtil.obj2json(webPlay);
        SPUtils.put(AppE3D.getInstance(), "youxiplay_url",s);
    }

    /**
     * Same as getWebPlay but reads the "youxiplay_url" key.
     */
    public static List<E3DWebItemBean> getYouxiPlayy() {
        String s = (String)SPUtils.get(AppE3D.getInstance(), "youxiplay_url","");
        if(TextUtils.isEmpty(s)){
            return new ArrayList<>();
        }
        List<E3DWebItemBean> webItemBeans = JsonUtil.json2beans(s, E3DWebItemBean.class);
        return webItemBeans;
    }

    /**
     * Same matching rule as delWebPlay, applied to the "youxiplay_url" list.
     */
    public static boolean delYouxiPlay(E3DWebItemBean bean ) {
        List<E3DWebItemBean> webPlay = getYouxiPlayy();
        int index = -1;
        for(int i=0 ; i<webPlay.size();i++){
            E3DWebItemBean itemBean = webPlay.get(i);
            if(itemBean.getName().equals(bean.getName())
                    && itemBean.getUrl().equals(bean.getUrl()) ){
                index=i;
                break;
            }
        }
        if(index>-1){
            webPlay.remove(index);
            setYouxiPlay(webPlay);
        }
        return true;
    }

    public static boolean addYouxiPlay(E3DWebItemBean bean){
        List<E3DWebItemBean> webPlay = getYouxiPlayy();
        // Appends at the end, unlike addWebPlay, which prepends.
        webPlay.add(bean);
        setYouxiPlay(webPlay);
        return true;
    }
}
