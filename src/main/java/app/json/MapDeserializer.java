package app.json;

import com.google.gson.JsonParseException;

import f.f.e.m_2;
import f.f.e.n_2;
import f.f.e.o_2;
import f.f.e.p;
import f.f.e.q;
import f.f.e.r;
import f.f.e.s;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapDeserializer implements o_2 {
    /**
     * Only a JSON object is accepted. Arrays, primitives and null throw JsonParseException.
     */
    @Override
    public Object a(p json, Type typeOfT, n_2 context) {
        if (!(json instanceof r)) {
            throw new JsonParseException(json + "is not instance of JsonObject, cannot be parsed to Map");
        }
        r jsonObject = json.f();
        return toMap(jsonObject);
    }

    /**
     * JSON nulls and any unmatched element stay as null entries, so indexes match the source
     * array.
     */
    public final ArrayList<Object> toList(m_2 array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.a.size(); i++) {
            p item = array.a.get(i);
            if (item instanceof s) {
                list.add(toPrimitive(item.g()));
            } else if (item instanceof r) {
                list.add(toMap(item.f()));
            } else if (item instanceof m_2) {
                list.add(toList(item.e()));
            }else{
                list.add(null);
            }
        }
        return list;
    }


    /**
     * A JSON null value is kept as a key mapped to null rather than dropped.
     */
    public final HashMap<String, Object> toMap(r jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<Map.Entry<String, p>> iterator = jsonObject.i().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, p> entry = iterator.next();
            p value = entry.getValue();
            if (value instanceof s) {
                map.put(entry.getKey(), toPrimitive(value.g()));
            } else if (value instanceof r) {
                map.put(entry.getKey(), toMap(value.f()));
            } else if (value instanceof m_2) {
                map.put(entry.getKey(), toList(value.e()));
            }else if (value instanceof q){
                map.put(entry.getKey(), null);
            }
        }

        return map;
    }

    /**
     * The number's text picks the accessor: "3" and "1e3" (1000, integral) use l(), while "3.0"
     * and "2.5e-1" use j(). Very large exponents such as 1e30 saturate the long cast, compare
     * unequal and use j().
     */
    public final Object toPrimitive(s primitive) {
        Object value = primitive.a_4;
        if (value instanceof Number) {
            //number会走到这个case
            String str = primitive.n();
            if (str.contains("e") || str.contains("E")) {
                // 科学计数法: 整数值按long返回, 否则按double返回
                double d = primitive.j();
                long l = (long) d;
                if (l == d) {
                    return primitive.l();
                }
                return primitive.j();
            } else if (str.contains(".")) {
                // 含小数点的数字按double返回
                return primitive.j();
            } else {
                return primitive.l();
            }
        }

        if (value instanceof Boolean) {
            return primitive.i();
        }
        // Anything that is neither number nor boolean is returned as its n() text.
        return primitive.n();
    }
}
