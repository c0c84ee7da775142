/*
 * Gson deserializer for Integer. It reads numeric primitives with intValue, so 3.9 becomes 3.
 * Strings such as "12", booleans, JSON null, objects and arrays give null instead of throwing.
 */
package app.net;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public final class IntJsonDeserializer implements JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {
        Integer it = null;
        if (json instanceof JsonPrimitive) {
            JsonPrimitive asJsonPrimitive = json.getAsJsonPrimitive();
            if (asJsonPrimitive.isNumber()) {
                it = asJsonPrimitive.getAsNumber().intValue();
            } else {
                it = null;
            }
        }
        return it;
    }
}
