/*
 * Collects request parameters into one JSON object through chainable put calls. It can then give
 * them out as JSON text or as an ampersand-joined query string. Every put and get works on the
 * single jobj field, and getJsonObj and toJson return that same live object, so a change made
 * through any of them is seen by all the others. The nested InKeJSONObject lets jobj survive Java
 * serialization by writing its JSON text and rebuilding the entries on read.
 */
package com.quavatro.ingkee.atom;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass adds Serializable to the JSON object held by jobj, writing its contents as JSON text,
 * since the field is part of this Serializable class.
 */
public class HttpParams implements Serializable {

    private static final long serialVersionUID = 371097199844879666L;

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing HttpParams. Its
     * only constructor is private, so only HttpParams creates one.
     */
    public class InKeJSONObject extends JSONObject implements Serializable {

        private static final long serialVersionUID = 9105657657077744500L;

        private InKeJSONObject() {
        }

        /**
         * Writes the default fields first and then the whole object as one JSON string. readObject
         * must read back in the same order: default fields, then that string.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(toString());
        }

        /**
         * The entries are rebuilt by parsing the stored string into a temporary JSONObject and
         * copying each key and value into this object with put.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            String json = (String) in.readObject();
            try {
                JSONObject src = new JSONObject(json);
                Iterator<String> keys = src.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    put(key, src.get(key));
                }
            } catch (JSONException e) {
                // Malformed JSON is reported as InvalidObjectException carrying the parser's
                // message, so callers see an ordinary deserialization failure.
                throw new InvalidObjectException(e.getMessage());
            }
        }
    }

    public JSONObject jobj = new InKeJSONObject();

    /**
     * An absent key makes JSONObject.get throw. That exception is swallowed, so the caller gets
     * null instead.
     */
    public Object get(String key) {
        try {
            return jobj.get(key);
        } catch (JSONException e) {
        }
        return null;
    }

    public JSONObject getJsonObj() {
        return jobj;
    }

    /**
     * Each put overload ignores a null key, and the object-typed overloads also ignore a null
     * value. Each one swallows any JSONException, such as org.json rejecting a NaN or infinite
     * double, and returns this for chaining. A repeated key replaces the earlier value.
     */
    public HttpParams put(String key, double value) {
        if (key == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, int value) {
        if (key == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, long value) {
        if (key == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * A null value is skipped rather than removing a value already stored under the key.
     */
    public HttpParams put(String key, String value) {
        if (key == null || value == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, JSONArray value) {
        if (key == null || value == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, JSONObject value) {
        if (key == null || value == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, boolean value) {
        if (key == null) {
            return this;
        }
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * Copies each entry through put(String, String), so entries with a null key or a null value
     * are left out.
     */
    public HttpParams putAll(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return this;
        }
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = map.get(key);
            this.put(key, value);
        }
        return this;
    }

    public JSONObject toJson() {
        return jobj;
    }

    public String toJsonString() {
        return jobj.toString();
    }

    /**
     * Gives the query-string form, not JSON; toJsonString is the JSON form.
     */
    @Override
    public String toString() {
        return this.toUrlString();
    }

    /**
     * Pairs follow the iteration order of jobj's keys. Values are turned into strings by optString
     * and URL-encoded as UTF-8, while keys are appended unchanged. For example, a=1 and b="x y"
     * give a=1&b=x+y, in whatever order the JSONObject yields the keys.
     */
    public String toUrlString() {
        Iterator<String> keys = jobj.keys();
        StringBuilder sb = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jobj.optString(key);
            if (value == null) {
                continue;
            }

            // The separator goes before every pair except the first.
            if (sb.length() > 0) sb.append("&");
            sb.append(key);
            sb.append("=");
            try {
                // UTF-8 is a charset every Java platform must support, so the empty catch below is
                // not reached in practice.
                sb.append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return sb.toString();
    }
}
