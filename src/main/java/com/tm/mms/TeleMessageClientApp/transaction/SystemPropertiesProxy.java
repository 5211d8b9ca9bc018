/*
 * Reads and writes Android system properties by loading the hidden android.os.SystemProperties
 * class through reflection. Each getter looks up the matching static method and invokes it with
 * the key and, where given, the default. Any failure other than IllegalArgumentException maps to a
 * fallback: the empty string for get(context, key), otherwise the caller's default.
 * IllegalArgumentException is rethrown unchanged in every method, including set, which otherwise
 * ignores failures and returns nothing.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {

    /**
     * The private constructor leaves the static methods as the only way to use the class.
     */
    private SystemPropertiesProxy() {
        super();
    }

    public static String get(Context context, String key) throws IllegalArgumentException {
        // This is the fallback kept when loading, lookup or invocation fails, for example when the
        // class is not found by the context's loader.
        String result = "";
        try {
            final ClassLoader cl = context.getClassLoader();
            final Class<?> clazz = cl.loadClass("android.os.SystemProperties");
            final Method method = clazz.getMethod("get", String.class);

            // The method is static, so Method.invoke ignores the Class object passed as receiver;
            // the returned Object is cast to String.
            result = (String) method.invoke(clazz, new String(key));
        } catch (final IllegalArgumentException iae) {
            throw iae;
        } catch (final Exception e) {
            result = "";
        }
        return result;
    }

    public static String get(Context context, String key, String def) throws IllegalArgumentException {

        try {
            final ClassLoader cl = context.getClassLoader();
            final Class<?> clazz = cl.loadClass("android.os.SystemProperties");
            final Method method = clazz.getMethod("get", String.class, String.class);

            // def is passed to the platform call and is also what comes back if reflection itself
            // throws.
            return (String) method.invoke(clazz, new String(key), new String(def));
        } catch (final IllegalArgumentException iae) {
            throw iae;
        } catch (final Exception e) {
            return def;
        }
    }

    public static Integer getInt(Context context, String key, int def) throws IllegalArgumentException {

        Integer result = def;
        try {
            final ClassLoader cl = context.getClassLoader();
            final Class<?> clazz = cl.loadClass("android.os.SystemProperties");
            // Integer.TYPE selects the primitive-int overload getInt(String, int). For example,
            // getInt(ctx, key, 5) returns 5 when the class cannot be loaded or the call throws
            // anything but IllegalArgumentException.
            final Method method = clazz.getMethod("getInt", String.class, Integer.TYPE);

            result = (Integer) method.invoke(clazz, new String(key), new Integer(def));
        } catch (final IllegalArgumentException iae) {
            throw iae;
        } catch (final Exception e) {
            result = def;
        }
        return result;
    }

    public static Long getLong(Context context, String key, long def) throws IllegalArgumentException {
        Long result = def;
        try {
            final ClassLoader cl = context.getClassLoader();
            final Class<?> clazz = cl.loadClass("android.os.SystemProperties");
            // Long.TYPE selects the getLong(String, long) overload; def is boxed for invoke and
            // also kept as the fallback in result.
            final Method method = clazz.getMethod("getLong", String.class, Long.TYPE);

            result = (Long) method.invoke(clazz, new String(key), new Long(def));
        } catch (final IllegalArgumentException iae) {
            throw iae;
        } catch (final Exception e) {
            result = def;
        }
        return result;
    }

    public static Boolean getBoolean(Context context, String key, boolean def)
            throws IllegalArgumentException {

        Boolean result = def;
        try {
            final ClassLoader cl = context.getClassLoader();
            final Class<?> clazz = cl.loadClass("android.os.SystemProperties");
            // Boolean.TYPE selects the getBoolean(String, boolean) overload; on any
            // non-IllegalArgumentException failure, result keeps def.
            final Method method = clazz.getMethod("getBoolean", String.class, Boolean.TYPE);

            result = (Boolean) method.invoke(clazz, new String(key), new Boolean(def));
        } catch (final IllegalArgumentException iae) {
            throw iae;
        } catch (final Exception e) {
            result = def;
        }
        return result;
    }

    public static void set(Context context, String key, String val) throws IllegalArgumentException {

        try {

            // A DexFile is opened on /system/app/Settings.apk before the property is set. If that
            // throws anything but IllegalArgumentException, the call ends silently.
            new DexFile(new File("/system/app/Settings.apk"));

            final ClassLoader cl = context.getClassLoader();
            final Class<?> clazz = Class.forName("android.os.SystemProperties");
            final Method method = clazz.getMethod("set", String.class, String.class);

            // Failures other than IllegalArgumentException are swallowed, so the caller gets no
            // sign that the property was not set.
            method.invoke(clazz, new String(key), new String(val));
        } catch (final IllegalArgumentException iae) {
            throw iae;
        } catch (final Exception e) {
        }
    }
}
