/*
 * Static entry points that pass each call unchanged to QascLoader. The L overloads go to its
 * display methods and the P overloads to its port methods, each taking either an index or a File.
 * loadQascLP starts the combined network load with the given listener.
 */
package com.ixlavio.loadqasc;

import android.content.Context;

import java.io.File;

public class QasLoadQascUtils {
    /**
     * 加载方向1参数文件
     */
    public static boolean loadQascL(Context context,int index,boolean flage){
        return QascLoader.setDisplayByIndex(context, index, flage);
    }

    /**
     *加载方向2参数文件
     */
    public static boolean loadQascP(Context context,int index,boolean flage){
        return QascLoader.setPortDisplayByIndex(context, index, flage);
    }

    public static boolean loadQascL(Context context,File file,boolean flage){
        return QascLoader.setDisplayFile(context, file, flage);
    }

    public static boolean loadQascP(Context context,File file,boolean flage){
        return QascLoader.setPortDisplayFile(context, file, flage);
    }

    public static void loadQascLP(Context context,boolean isFirstShow,boolean isFirstRequest,QasLoadLPQascListener listener){
        QascLoader.loadQascLP(context, isFirstShow,isFirstRequest,listener);
    }

}
