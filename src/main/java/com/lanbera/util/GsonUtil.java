/*
 * Wraps one shared Gson instance for JSON conversion. Each method catches any exception and
 * returns a fallback instead of throwing, so callers get an empty string or null on failure.
 */
package com.lanbera.util;

import com.google.gson.Gson;

import java.io.StringReader;
import java.lang.reflect.Type;

/**
 * Gson 工具类
 */
public class GsonUtil {

    private static Gson gson = new Gson();

    /**
     * 转成json
     *
     * @param object
     * @return
     */
    public static String toJson(Object object) {
        String gsonString = "";
        if (gson != null) {
            try {
                gsonString = gson.toJson(object);
            } catch (Exception ex) {
            }
        }
        return gsonString;
    }

    /**
     * 转成bean
     *
     * @param gsonString
     * @param cls
     * @return
     */
    public static <T> T fromJson(String gsonString, Class<T> cls) {
        T t = null;
        if (gson != null) {
            try {
                t = gson.fromJson(gsonString, cls);
            } catch (Exception ex) {
            }
        }
        return t;
    }

    /**
     * * 转成list *
     * 泛型在编译期类型被擦除导致报错 *
     * gsonString
     */

    public static <T> T fromJson(String gsonString, Type type) {
        // This overload is for generic targets such as lists, passing a Type built by the caller.
        // A null input makes the StringReader constructor throw, which is caught and yields null.
        T t = null;
        if (gson != null) {
            try {
                StringReader stringReader = new StringReader(gsonString);
                t = gson.fromJson(stringReader, type);
            } catch (Exception ex) {
            }

        }
        return t;
    }
}
