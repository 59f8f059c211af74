/*
 * Converts objects to JSON and back with one Gson instance that all calls share.
 */
package com.pelvevik.base.utitls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson conversions between objects and JSON text.
 */
public class JsonUtil {
    private static final Gson gson = new Gson();

    public static String obj2json(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T json2pojo(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> List<T> json2beans(String json, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        // The text must be a JSON array at its top level, and each element is converted separately
        // with clazz, because a Class cannot carry List<T>'s element type.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            list.add(gson.fromJson(element, clazz));
        }
        return list;
    }
}
