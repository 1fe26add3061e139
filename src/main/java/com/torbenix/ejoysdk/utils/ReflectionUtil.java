package com.torbenix.ejoysdk.utils;

import java.lang.reflect.Method;

public class ReflectionUtil {

    /**
     * Looks the method up in cls and its superclasses; null when none declares it.
     */
    public static Method getDeclaredMethodRecursive(Class<?> cls, String name, Class<?>[] paramTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
