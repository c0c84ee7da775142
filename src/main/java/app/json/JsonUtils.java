/*
 * Holds one shared Gson built at class load, with BooleanDeserializer on Boolean and boolean and
 * MapDeserializer on Map and HashMap. HTML escaping is turned off, so characters such as < and &
 * are written as they are. Both parse methods return null for null or empty input and for any
 * parse error, which they log with the input. toJson writes with the same instance. ListType
 * supplies an ArrayList element type for parsing lists with fromJson.
 */
package app.json;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JsonUtils {
    /**
     * Public and not final, so reassigning it changes every method here; if it is null, all three
     * methods return null.
     */
    public static Gson gson;
    static  {
        BooleanDeserializer booleanDeserializer = new BooleanDeserializer();
        MapDeserializer mapDeserializer = new MapDeserializer();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Boolean.class, booleanDeserializer);
        builder.registerTypeAdapter(boolean.class, booleanDeserializer);
        builder.registerTypeAdapter(HashMap.class, mapDeserializer);
        builder.registerTypeAdapter(Map.class, mapDeserializer);
        builder.disableHtmlEscaping();
        gson = builder.create();
    }
    public static <E> E fromJson(String json, Type classType) {
        if (TextUtils.isEmpty(json) || gson == null) {
            return null;
        }
        E stu;
        try {
            // The cast is unchecked, so if E does not match classType, the error appears only
            // where the caller uses the result.
            stu = (E) gson.fromJson(json, classType);
        } catch (Exception e) {
            Log.e("Jsons", "解析json过程中发生异常: json: + " + json + " class: " + classType.toString(), e);
            stu = null;
        }
        return stu;
    }

    public static <E> E fromJsonClass(String json, Class<E> classType) {
        if (TextUtils.isEmpty(json) || gson == null) {
            return null;
        }
        E stu;
        try {
            stu = gson.fromJson(json, classType);
        } catch (Exception e) {
            Log.e("Jsons","解析json过程中发生异常: json: + " + json + " class: " + classType.getName(), e);
            stu = null;
        }
        return stu;
    }

    public static String toJson(Object o){
        Gson gson = JsonUtils.gson;
        return gson==null?null:gson.toJson(o);
    }


    /**
     * For example, fromJson(json, new ListType(User.class)) makes Gson build an ArrayList whose
     * elements are each parsed as User.
     */
    public static final class ListType implements ParameterizedType {
        public final Type elementType;

        public ListType(Type elementType) {
            this.elementType = elementType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{elementType};
        }

        @Override
        public Type getOwnerType() {
            // ArrayList is a top-level class, so it has no owner type.
            return null;
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }
    }
}
