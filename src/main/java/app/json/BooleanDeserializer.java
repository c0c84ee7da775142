package app.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer {

    /**
     * Numbers are true when getAsInt() is above zero, and strings only when they equal "true"
     * ignoring case. JSON null, objects and arrays give false.
     */
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json instanceof JsonPrimitive) {
            JsonPrimitive pri = json.getAsJsonPrimitive();
            if (pri.isBoolean()) {
                return pri.getAsBoolean();
            }
            if (pri.isNumber()) {
                return pri.getAsInt() > 0;
            }
            if (pri.isString()) {
                return "true".equalsIgnoreCase(pri.getAsString());
            }
        }
        return Boolean.FALSE;
    }

}
