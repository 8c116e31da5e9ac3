/*
 * Finds fields and methods by name through a class's superclass chain, including non-public ones,
 * and makes them accessible. It also sorts throwables into failures that will repeat. When nothing
 * matches, the look-ups throw NoSuchFieldException or NoSuchMethodException, and isUnrecoverable
 * counts those as repeating failures.
 */
package com.jalvibex.library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection look-ups of framework members, and how bad a failure is. */
public final class Throwables {

    private Throwables() {
    }

    /** The field, declared by the class or one of its superclasses, made accessible. */
    public static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        // The nearest class declaring the name wins, so a subclass field hides a superclass field
        // of the same name.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    public static Method findMethod(Class<?> cls, String name, Class<?>... params) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match exactly; a method declared with a supertype of a
                // given param is not found.
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /** A field of a class or of a package-private class of the same package. */
    public static Field findPackageField(Package pkg, Class<?> cls, String name) throws NoSuchFieldException {
        try {
            return findField(cls, name);
        } catch (NoSuchFieldException e) {
            // Only classes nested in cls are tried, in the order getDeclaredClasses gives, and the
            // package is compared by identity.
            for (Class<?> inner : cls.getDeclaredClasses()) {
                if (inner.getPackage() == pkg) {
                    try {
                        return findField(inner, name);
                    } catch (NoSuchFieldException ignored) {
                    }
                }
            }
            // The exception from cls itself is rethrown, not one from a nested class.
            throw e;
        }
    }

    /** The this$0 field that an inner-class instance keeps of its enclosing instance. */
    public static Field getOuterInstanceField(Object inner) throws NoSuchFieldException {
        // Only the runtime class's own fields are searched. getDeclaredFields has no fixed order,
        // so when there are several this$ fields, any of them may be returned.
        for (Field f : inner.getClass().getDeclaredFields()) {
            if (f.getName().startsWith("this$")) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new NoSuchFieldException(inner.getClass().getName() + ".this$0");
    }

    /** Failures that will happen again on every try: missing members, access refused, no memory. */
    public static boolean isUnrecoverable(Throwable e) {
        // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
        // inside an invoked method also counts here.
        return e instanceof ReflectiveOperationException || e instanceof LinkageError
                || e instanceof OutOfMemoryError || isAccessDenied(e);
    }

    public static boolean isAccessDenied(Throwable e) {
        return e instanceof IllegalAccessException || e instanceof SecurityException;
    }
}
