/*
 * Holds one command received from the server: its key and its JSON parameters, as handed to
 * command listeners.
 */
package com.bellemex.im.wukong.entity;

import com.google.gson.JsonObject;

public class WKCMD {
    public String cmdKey;
    public JsonObject paramJsonObject;

    public WKCMD(String cmdKey, JsonObject paramJsonObject) {
        this.cmdKey = cmdKey;
        this.paramJsonObject = paramJsonObject;
    }
}
