/*
 * Turns a Gson JSON tree into plain Java collections: objects become HashMap<String,Object>,
 * arrays become ArrayList<Object>, and primitives become Long, Double, Boolean or String. toMap,
 * toList and toPrimitive call one another recursively down the tree. deserialize accepts only an
 * object at the top level and throws JsonParseException for anything else. JsonUtils registers
 * this class for Map and HashMap.
 */
package app.json;

import com.google.gson.JsonParseException;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapDeserializer implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (!(json instanceof JsonObject)) {
            throw new JsonParseException(json + "is not instance of JsonObject, cannot be parsed to Map");
        }
        JsonObject jsonObject = json.getAsJsonObject();
        return toMap(jsonObject);
    }

    public final ArrayList<Object> toList(JsonArray array) {
        ArrayList<Object> list = new ArrayList<>();
        // Elements are added in array order, and JSON nulls become null entries, so indexes match
        // the source array.
        for (int i = 0; i < array.size(); i++) {
            JsonElement item = array.get(i);
            if (item instanceof JsonPrimitive) {
                list.add(toPrimitive(item.getAsJsonPrimitive()));
            } else if (item instanceof JsonObject) {
                list.add(toMap(item.getAsJsonObject()));
            } else if (item instanceof JsonArray) {
                list.add(toList(item.getAsJsonArray()));
            }else{
                list.add(null);
            }
        }
        return list;
    }


    /**
     * Key order from the JSON object is not kept, because the result is a HashMap.
     */
    public final HashMap<String, Object> toMap(JsonObject jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<Map.Entry<String, JsonElement>> iterator = jsonObject.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            JsonElement value = entry.getValue();
            if (value instanceof JsonPrimitive) {
                map.put(entry.getKey(), toPrimitive(value.getAsJsonPrimitive()));
            } else if (value instanceof JsonObject) {
                map.put(entry.getKey(), toMap(value.getAsJsonObject()));
            } else if (value instanceof JsonArray) {
                map.put(entry.getKey(), toList(value.getAsJsonArray()));
            }else if (value instanceof JsonNull){
                map.put(entry.getKey(), null);
            }
        }

        return map;
    }

    /**
     * The number's text picks the accessor: "3" and "1e3" (1000, integral) use getAsLong(), while "3.0"
     * and "2.5e-1" use getAsDouble(). Very large exponents such as 1e30 saturate the long cast, compare
     * unequal and use getAsDouble().
     */
    public final Object toPrimitive(JsonPrimitive primitive) {
        // Numbers are checked first, so a numeric value never reaches the boolean or string
        // branches.
        if (primitive.isNumber()) {
            //number会走到这个case
            String str = primitive.getAsString();
            if (str.contains("e") || str.contains("E")) {
                // 科学计数法: 整数值按long返回, 否则按double返回
                double d = primitive.getAsDouble();
                // The cast truncates toward zero, so l equals d only when d has no fractional
                // part; for example 2.5e-1 gives l = 0 and d = 0.25, which are unequal.
                long l = (long) d;
                if (l == d) {
                    return primitive.getAsLong();
                }
                return primitive.getAsDouble();
            } else if (str.contains(".")) {
                // 含小数点的数字按double返回
                return primitive.getAsDouble();
            } else {
                // Plain integers, including negatives such as -7, take this branch and come back
                // as Long.
                return primitive.getAsLong();
            }
        }

        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        // Anything that is neither number nor boolean is returned as its getAsString() text.
        return primitive.getAsString();
    }
}
