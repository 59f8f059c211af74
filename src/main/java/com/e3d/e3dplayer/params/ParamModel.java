/*
 * Plain mutable record for one row: display name, comma-separated device model strings, and the
 * value to apply.
 */
package com.e3d.e3dplayer.params;

public class ParamModel {

    public String name; //显示列表名字

    public String models;//对默认比较

    public String value; //使用默认值



    public ParamModel(String name, String models, String value) {
        this.name = name;
        this.models = models;
        this.value = value;
    }

}
