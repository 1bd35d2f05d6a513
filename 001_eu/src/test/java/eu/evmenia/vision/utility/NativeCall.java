package eu.evmenia.vision.utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a Utility method by name on a Utility instance, as the app's native code does. */
final class NativeCall {
    static Object call(String name, Object... args) throws Exception {
        for (Method method : Utility.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(new Utility(), args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
