/*
 * Reads, writes and calls members by reflection, searching from the target's class up through its
 * superclasses and opening private members, and wraps reflection failures in
 * IllegalStateException.
 */
package dakar;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection on the game's members, private ones included; a target is an object, or a class for
 * its static members. It names no emulator class, so probes can use it inside the MIDlet class
 * loader.
 */
class Inside {

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field, read with a null receiver.
            return open(field(type(target), name)).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            open(field(type(target), name)).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Methods match by name and argument count only; the first one found, starting from the
     * target's own class, is invoked, so arguments must be boxed as the exact parameter types,
     * such as a Byte for a byte.
     */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                    try {
                        return open(m).invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // An InvocationTargetException is unwrapped to its cause, so a test
                        // failure shows the game's own exception.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
        throw new IllegalArgumentException(name);
    }

    private static Class<?> type(Object target) {
        return target instanceof Class ? (Class<?>) target : target.getClass();
    }

    /**
     * getDeclaredField sees only one class's own fields, so the loop climbs the superclasses until
     * it finds the name.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass())
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    private static <T extends AccessibleObject> T open(T member) {
        // setAccessible lets private members be read, written and invoked.
        member.setAccessible(true);
        return member;
    }
}
