/*
 * Wraps a class and reads or writes its fields by name through reflection, turning every failure
 * into an unchecked ReflectException. findField searches public fields first, then declared fields
 * up the superclass chain, and passes the hit through makeAccessible. getValue remembers found
 * fields in the static fieldCache, while setValue looks the field up on every call and clears
 * FINAL before writing. The only constructor takes a Class, so lookups run against that class and
 * the Class object is handed to Field.get and Field.set as the instance, which static fields
 * ignore.
 */
package com.pridalin.lovetigresse.verse.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

public class Reflect {
    /**
     * Shared by all Reflect instances and keyed "className&fieldName", e.g. "a.B&count".
     * ConcurrentHashMap lets threads read and fill it at the same time.
     */
    public static ConcurrentHashMap<String, Field> fieldCache;
    public final Object target;
    /**
     * When false, findField and getValue would search target.getClass() instead of target.
     */
    public final boolean targetIsClass;

    static {
        new ConcurrentHashMap<>();
        fieldCache = new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
    }

    public Reflect(Class<?> cls) {
        this.target = cls;
        this.targetIsClass = true;
    }    

    /**
     * getField finds public fields, inherited ones included. On failure, getDeclaredField is tried
     * from cls up through each superclass, so a private field of an ancestor is found and the
     * nearest declaring class wins.
     */
    public final Field findField(String str) {
        Class cls = this.targetIsClass ? (Class) this.target : this.target.getClass();
        try {
            return (Field) makeAccessible(cls.getField(str));
        } catch (NoSuchFieldException e) {
            do {
                try {
                    return (Field) makeAccessible(cls.getDeclaredField(str));
                } catch (NoSuchFieldException ignored) {
                    cls = cls.getSuperclass();
                }
            } while (cls != null);
            // Reached only after getSuperclass has returned null, and wraps the first
            // NoSuchFieldException from getField.
            throw new ReflectException(e);
        }
    }    

    /**
     * The cast to T is unchecked, so a wrong expected type fails with ClassCastException at the
     * caller's assignment. Two threads that miss together both call findField and put the same
     * Field, which leaves one entry.
     */
    public <T> T getValue(String str) {
        try {
            Field field;
            Class cls = this.targetIsClass ? (Class) this.target : this.target.getClass();
            String key = cls.getName() + "&" + str;
            field = fieldCache.get(key);
            if (field == null) {
                field = findField(str);
                fieldCache.put(key, field);
            }
            return (T) field.get(this.target);
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    public static class ReflectException extends RuntimeException {

        private static final long serialVersionUID = -6213149635297151442L;

        public ReflectException() {
            super();
        }

        public ReflectException(String message) {
            super(message);
        }

        public ReflectException(String message, Throwable cause) {
            super(message, cause);
        }

        public ReflectException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Returns this so writes can be chained.
     */
    public Reflect setValue(String str, Object obj) {
        Field field;
        try {
            field = findField(str);
            // Clearing FINAL keeps the set below from being refused for a final field. Runtimes
            // without a "modifiers" field only make the field accessible.
            if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                try {
                    Field declaredField = Field.class.getDeclaredField("modifiers");
                    declaredField.setAccessible(true);
                    declaredField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                } catch (NoSuchFieldException ignored) {
                    field.setAccessible(true);
                }
            }
            // Unwraps a Reflect argument so the field receives the wrapped target and not the
            // wrapper.
            if (obj instanceof Reflect) {
                obj = ((Reflect) obj).target;
            }
            field.set(this.target, obj);
            return this;
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Null passes through. A public member of a public class is returned unchanged, and any other
     * member gets setAccessible(true) only if it is not already accessible.
     */
    public static <T extends AccessibleObject> T makeAccessible(T t) {
        if (t == null) {
            return null;
        }
        if ((t instanceof Member)) {
            Member member = (Member) t;
            if (Modifier.isPublic(member.getModifiers()) && Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                return t;
            }
        }
        if (!t.isAccessible()) {
            t.setAccessible(true);
        }
        return t;
    }

    /**
     * Equality, hashCode and toString all delegate to target, so two wrappers of the same class
     * compare equal.
     */
    public boolean equals(Object obj) {
        if ((obj instanceof Reflect)) {
            return this.target.equals(((Reflect) obj).target);
        }
        return false;
    }

    public int hashCode() {
        return this.target.hashCode();
    }

    public String toString() {
        return this.target.toString();
    }
}
