/*
 * Wraps one lazily created Gson instance for plain conversions. It also builds a runtime
 * ParameterizedType so responses parse into ResultBean<T>, with T chosen by a Class argument.
 */
package com.jaldavo.express.util;

import com.google.gson.Gson;
import com.jaldavo.express.bean.ResultBean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GsonUtil {
    private static Gson gson;

    private static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return getGson().fromJson(json, classOfT);
    }

    public static String toJson(Object src) {
        return getGson().toJson(src);
    }

    /**
     * Type erasure means ResultBean.class alone loses T. This anonymous type reports rawType
     * together with typeArgs, so Gson deserializes fields typed T as that class.
     */
    static ParameterizedType newParameterizedType(final Class<?> rawType, final Type... typeArgs) {
        return new ParameterizedType() {

            @Override
            public Type[] getActualTypeArguments() {
                return typeArgs;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public Type getRawType() {
                return rawType;
            }
        };
    }

    /**
     * For example, parseResult(json, Version.class) parses as ResultBean<Version>, so data becomes
     * a Version instead of a generic map. Malformed JSON makes Gson throw JsonSyntaxException.
     */
    public static <T> ResultBean<T> parseResult(String json, Class<T> classOfT) {
        ParameterizedType type = newParameterizedType(ResultBean.class,
                classOfT);
        return getGson().fromJson(json, type);
    }
}
