package com.wellara.core.network.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ReflectUtils {

    /**
     * The type arguments with which the callback's class implements its generic interfaces; null
     * for an argument that names no class (such as a type variable).
     */
    public static ArrayList<Class> getGenericClasses(Object callback) {
        ArrayList<Class> classes = new ArrayList<>();
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType) {
                for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                    classes.add(arg instanceof Class ? (Class) arg
                            : arg instanceof ParameterizedType ? (Class) ((ParameterizedType) arg).getRawType() : null);
                }
            }
        }
        return classes;
    }
}
