package com.midevo.runtimeskinning;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers for reaching platform APIs that may be absent. A missing member gives null
 * instead of an exception.
 */
final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Returns the public field name of cls if it has exactly the given type, otherwise null.
     */
    static Field getField(Class<?> cls, String name, Class<?> type) {
        try {
            // getField also finds public fields inherited from superclasses and interfaces.
            final Field field = cls.getField(name);
            // The type must match exactly. A subtype, or the boxed type of a primitive, gives
            // null.
            return field.getType() == type ? field : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Returns the public method name(parameterTypes) of cls if it returns exactly returnType,
     * otherwise null.
     */
    static Method getMethod(Class<?> cls, String name, Class<?> returnType,
            Class<?>... parameterTypes) {
        try {
            final Method method = cls.getMethod(name, parameterTypes);
            // The return type must match exactly as well: int.class for a primitive int,
            // void.class for none.
            return method.getReturnType() == returnType ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Invokes method on receiver and returns its result as returnType. Anything thrown (for a
     * failure inside the method, the exception the method threw) is handed to handler, and null is
     * returned.
     */
    static <T> T invokeMethod(Method method, Object receiver,
            Thread.UncaughtExceptionHandler handler, Class<T> returnType, Object... args) {
        try {
            // A result of another type makes cast throw ClassCastException, which goes to the
            // handler.
            return returnType.cast(method.invoke(receiver, args));
        } catch (InvocationTargetException e) {
            handler.uncaughtException(Thread.currentThread(), e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            handler.uncaughtException(Thread.currentThread(), e);
        }
        // A method that returns null looks the same here as a failure.
        return null;
    }
}
