package com.brilavex.testing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a public method by name and argument count, for tests run over twin classes. */
public final class Calls {
    private Calls() {
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
