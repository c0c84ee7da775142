package app.json;

import f.f.e.n_2;
import f.f.e.o_2;
import f.f.e.p;
import f.f.e.s;

import java.lang.reflect.Type;

public class BooleanDeserializer implements o_2 {

    /**
     * Numbers are true when pri.k() is above zero, and strings only when they equal "true"
     * ignoring case. JSON null, objects and arrays give false.
     */
    @Override
    public Object a(p json, Type typeOfT, n_2 context) {
        if (json instanceof s) {
            s pri = json.g();
            Object value = pri.a_4;
            if (value instanceof Boolean) {
                return pri.i();
            }
            if (value instanceof Number) {
                return pri.k() > 0;
            }
            if (value instanceof String) {
                return "true".equalsIgnoreCase(pri.n());
            }
        }
        return Boolean.FALSE;
    }

}
