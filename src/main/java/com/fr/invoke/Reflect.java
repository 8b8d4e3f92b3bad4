package com.fr.invoke;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a method by name, static ones through on(Class) and instance ones on the Reflect a call
 * returns. The method is the first accessible one, from the class up its superclasses, whose
 * parameters take the arguments; a null argument matches any reference type.
 */
public class Reflect {
    private final Class<?> type;
    private final Object object;

    private Reflect(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static Reflect on(Class<?> type) {
        return new Reflect(type, null);
    }

    /**
     * Wraps the result, so the next call is made on it. What the method throws comes out as the
     * cause of a RuntimeException.
     */
    public Reflect call(String name, Object... args) {
        Method method = findMethod(name, args);
        try {
            Object result = method.invoke(object, args);
            return new Reflect(result == null ? method.getReturnType() : result.getClass(), result);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A class in a package its module does not export, such as an attach implementation, is passed
     * by for the public superclass that declares the method.
     */
    private Method findMethod(String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == (object == null)
                        && matches(method.getParameterTypes(), args) && method.canAccess(object)) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " on " + type.getName() + " for the arguments given");
    }

    private static boolean matches(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> parameterType = MethodType.methodType(parameterTypes[i]).wrap().returnType();
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
