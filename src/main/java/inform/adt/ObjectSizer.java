package inform.adt;

import inform.adt.collections.ObjectSet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Class for calculate object size.
 */
public class ObjectSizer {

    /**
     * Cache of sizers per class. It is touched only inside the synchronized static methods. The
     * first sizer stored for a class is kept for good.
     */
    private static final HashMap<Class, ObjectSizer> sizers = new HashMap<>();
    private static final Field[] EMPTY_FIELDS = {};

    private Field[] fields = EMPTY_FIELDS;
    private int primitiveSize;

    /**
     * Returns the cached sizer for the class, creating it on first use.
     * @param type (Class) class of the measured object
     */
    private static synchronized ObjectSizer getSizer(Class type) {
        ObjectSizer result = sizers.get(type);
        if (result == null) {
            result = new ObjectSizer(type, null);
            sizers.put(type, result);
        }
        return result;
    }

    /**
     * Registers a sizer for the class with the given shared (not counted) fields,
     * unless the class already has one. Unknown classes are ignored.
     * @param className (String) class name
     * @param sharedFields (String []) names of shared fields
     */
    public static synchronized void registerSizer(String className,
            String[] sharedFields)
    {
        try {
            Class<?> type = Class.forName(className);
            if (type == null) {
                return;
            }

            // An existing sizer is kept. Registering after the class was first measured, or
            // registered, has no effect.
            ObjectSizer result = sizers.get(type);
            if (result == null) {
                result = new ObjectSizer(type, sharedFields);
                sizers.put(type, result);
            }
        } catch (ClassNotFoundException ex) {

        }
    }

    /**
     * Returns declared fields, or no fields if the class cannot be fully loaded.
     * @param type (Class) ObjectSizer.ObjectSizer
     */
    private static final Field[] getDeclaredFields(Class<?> type) {
        Field[] fields = EMPTY_FIELDS;
        try {
            fields = type.getDeclaredFields();
        } catch (NoClassDefFoundError ex) {
        }

        return fields;
    }

    /**
     *
     * @param type (Class) registerSizer, sharedFields (String [])
     */
    private ObjectSizer(Class type, String[] sharedFields) {
        Set<String> shared = new HashSet<>();
        // Explicit field names replace the HintSharedProperties annotation rather than being
        // merged with it. The same name set is matched against fields of every superclass too.
        if (sharedFields != null) {
            shared.addAll(Arrays.asList(sharedFields));
        } else {
            HintSharedProperties hsp = getHspAnnotation(type);
            if (hsp != null) {
                shared.addAll(Arrays.asList(hsp.value()));
            }
        }

        // Every non-array instance is charged a flat 16 bytes before its fields are added.
        primitiveSize = 16;
        ArrayList<Field> candidates = new ArrayList<>();

        while (true) {
            Field[] references = getDeclaredFields(type);
            for (Field f : references) {
                // Static fields belong to the class, not the instance, so they add no size and are
                // never traversed.
                if ((f.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }

                Class<?> t = f.getType();
                if (t.isPrimitive()) {
                    primitiveSize += calculatePrimitiveSize(t);
                } else {
                    // A reference field always costs 8 bytes, even when its target is shared; only
                    // traversal is skipped. Example: one int plus one reference field gives 16 + 4
                    // + 8 = 28.
                    primitiveSize += 8;
                    // HintSharedClass is checked on the declared field type only. A field declared
                    // with an unmarked type is still followed.
                    if (f.getAnnotation(HintShared.class) != null
                            || shared.contains(f.getName())
                            || t.getAnnotation(HintSharedClass.class) != null) {
                        continue;
                    }
                    candidates.add(f);
                }
            }
            // Inherited fields are counted by walking up the superclasses. The loop ends after
            // Object, whose superclass is null.
            type = type.getSuperclass();
            if (type == null) {
                break;
            }
        }

        // A class with nothing to traverse keeps the shared EMPTY_FIELDS array.
        if (!candidates.isEmpty()) {
            fields = new Field[candidates.size()];
            candidates.toArray(fields);

            for (Field f : fields) {
                // trySetAccessible reports failure by returning false instead of throwing. Such
                // fields are later skipped by the canAccess check.
                f.trySetAccessible();
            }
        }
    }

    private HintSharedProperties getHspAnnotation(Class<?> type) {
        return type.getAnnotation(HintSharedProperties.class);
    }

    /**
     * Calculates the size of the object and of all objects reachable from it
     * that are not yet in the set.
     * @param object (Object) measured object
     * @param set (Objects) already counted objects
     * @param force (boolean) count the object even if it is already in the set
     */
    public static long calculateObjectSize(Object object, Objects set, boolean force) {
        if (object == null) {
            return 0;
        }

        // The root is added to the set before measuring, so cycles back to it stop. force measures
        // it even if it was already counted.
        if (!set.add(object) && !force) {
            return 0;
        }

        long result = 0;
        // An explicit stack replaces recursion, so deep or long object chains cannot overflow the
        // call stack.
        Stack stack = new Stack();

        while (object != null) {
            Class<?> cls = object.getClass();
            if (cls.isArray()) {
                //array header
                result += 24;

                Class<?> t = cls.getComponentType();
                if (t.isPrimitive()) {
                    // The cast to long comes before multiplying, so huge primitive arrays do not
                    // overflow int. Example: int[1000] gives 24 + 4000 = 4024.
                    result += (long) Array.getLength(object) * calculatePrimitiveSize(t);
                } else {
                    // A non-primitive component type means the array is an Object[] subtype, so
                    // this cast holds.
                    Object[] objects = (Object[]) object;
                    result += 8 * objects.length;
                    for (Object o : objects) {
                        processObject(o, set, stack);
                    }
                }
            } else {
                ObjectSizer sizer = getSizer(cls);

                result += sizer.primitiveSize;
                Field[] refs = sizer.fields;
                for (Field f : refs) {
                    // Fields that could not be made accessible are silently left out of the total.
                    if (!f.canAccess(object)) {
                        continue;
                    }

                    try {
                        Object o = f.get(object);
                        processObject(o, set, stack);
                    } catch (IllegalAccessException ex) {
                        throw InformException.wrap(ex);
                    }
                }
            }
            // poll returns null once the stack is empty, which ends the loop.
            object = stack.poll();
        }

        return result;
    }

    /**
     * Queues the object for measuring if it has not been counted yet.
     * @param object (Object) calculateObjectSize
     * @param set (Objects) calculateObjectSize
     * @param stack (Stack) calculateObjectSize
     */
    private static void processObject(Object object, Objects set, Stack stack) {
        if (object == null) {
            return;
        }
        // Objects are marked when queued, not when measured. An object reachable by several paths
        // is queued and counted once.
        if (!set.add(object)) {
            return;
        }
        stack.push(object);
    }

    /**
     * Identity-based set of objects.
     */
    public static class Objects extends ObjectSet {

        @Override
        protected int hash(Object o) {
            // Identity hashing avoids calling the measured objects' own hashCode. Equal but
            // distinct objects are each counted.
            return System.identityHashCode(o);
        }

        @Override
        protected boolean equals(Object a, Object b) {
            return a == b;
        }
    }

    /**
     * Marks a field whose value is shared and is not counted.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface HintShared{}

    /**
     * Lists names of shared fields of the class that are not counted.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HintSharedProperties {
        String[] value();
    }

    /**
     * Marks a class whose instances are shared and are not counted when referenced by fields.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HintSharedClass{}

    /**
     * push and poll both work on the head, so this deque is used last-in first-out.
     */
    private static class Stack extends ArrayDeque<Object>{};

    /**
     *
     * @param type (Class) ObjectSizer.ObjectSizer
     */
    public static int calculatePrimitiveSize(Class<?> type) {
        // Sizes follow the Java primitive widths. void.class and non-primitive classes throw
        // IllegalArgumentException.
        if (type == byte.class) {
            return 1;
        }
        if (type == boolean.class) {
            return 1;
        }
        if (type == char.class) {
            return 2;
        }
        if (type == short.class) {
            return 2;
        }
        if (type == int.class) {
            return 4;
        }
        if (type == float.class) {
            return 4;
        }
        if (type == long.class) {
            return 8;
        }
        if (type == double.class) {
            return 8;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Checks whether the class is a primitive wrapper class.
     * @param type (Class) checked class
     */
    public static boolean isPrimitiveClass(Class<?> type) {
        // True only for the eight wrapper classes; primitive types such as int.class and Void give
        // false.
        if (type == Byte.class) {
            return true;
        }
        if (type == Boolean.class) {
            return true;
        }
        if (type == Character.class) {
            return true;
        }
        if (type == Short.class) {
            return true;
        }
        if (type == Integer.class) {
            return true;
        }
        if (type == Float.class) {
            return true;
        }
        if (type == Long.class) {
            return true;
        }
        if (type == Double.class) {
            return true;
        }
        return false;
    }
}
