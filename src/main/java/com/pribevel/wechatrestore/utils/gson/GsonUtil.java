/*
 * Wraps one shared Gson instance for JSON conversion in both directions; the Type overload covers
 * generic targets, such as lists, that a Class cannot express.
 */
package com.pribevel.wechatrestore.utils.gson;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
