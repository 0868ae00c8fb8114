package com.sylelor;

import java.lang.reflect.Method;

/** The engine's call of a private static entry point, as it makes it through JNI. */
public final class EngineCall {

    public static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
