package com.vmware.log.forwarder.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON of the forwarder's request and response bodies.
 */
public class Utils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
