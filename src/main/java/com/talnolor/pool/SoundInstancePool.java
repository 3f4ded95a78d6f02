/*
 * Keeps one shared set of deques of reusable sound instances, one deque per class. acquire takes a
 * pooled instance of the requested class or builds a new one by reflection. release resets the
 * instance's non-static, non-final fields by reflection and queues it under its runtime class, up
 * to 256 per deque. When the object-pooling config flag is off, acquire always constructs and
 * release discards, so the map is never touched. clear empties every deque and the map.
 */
package com.talnolor.pool;

import com.talnolor.TalnoLorClient;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Object pools for sound instances to reduce GC pressure.
 * Per-class pools keyed by Class<? extends class_1113>.
 * Max 256 per pool.
 */
public class SoundInstancePool {
    private static final int MAX_POOL_SIZE = 256;
    private static final SoundInstancePool INSTANCE = new SoundInstancePool();

    /**
     * acquire looks deques up by the requested class, release by the instance's getClass(), so a
     * released instance is only handed out by an acquire for its exact class.
     */
    private final Map<Class<?>, ConcurrentLinkedDeque<net.minecraft.class_1113>> pools =
            new ConcurrentHashMap<>();

    private SoundInstancePool() {}

    public static SoundInstancePool getInstance() {
        return INSTANCE;
    }

    /**
     * Acquire a sound instance from the pool, or create a new one.
     */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.class_1113> T acquire(Class<T> type) {
        // The flag is read on each call, so turning it off takes effect without clearing the pool.
        if (!TalnoLorClient.getConfig().phase2.enableObjectPooling) {
            return newInstance(type);
        }

        ConcurrentLinkedDeque<net.minecraft.class_1113> queue = pools.computeIfAbsent(type,
                k -> new ConcurrentLinkedDeque<>());
        net.minecraft.class_1113 instance = queue.poll();

        if (instance != null) {
            // The unchecked cast holds because release only files an instance under its own exact
            // runtime class.
            return (T) instance;
        }

        return newInstance(type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.class_1113> T newInstance(Class<T> type) {
        try {
            // getDeclaredConstructor without setAccessible throws for an inaccessible no-arg
            // constructor, which sends that case to the fallback below as well.
            Constructor<T> ctor = type.getDeclaredConstructor();
            return ctor.newInstance();
        } catch (Exception e) {
            TalnoLorClient.LOGGER.debug("No default constructor for {}, trying alternative",
                    type.getName());
            try {
                // The first declared constructor, given null and zero arguments.
                Constructor<T> ctor = (Constructor<T>) type.getDeclaredConstructors()[0];
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < args.length; i++) {
                    // Reference parameters stay null; each primitive gets its default value read
                    // from a one-element array of that type, e.g. int gives 0 and boolean gives
                    // false.
                    if (params[i].isPrimitive()) args[i] = Array.get(Array.newInstance(params[i], 1), 0);
                }
                return ctor.newInstance(args);
            } catch (Exception ex) {
                // When both paths fail, the cause is wrapped and thrown out of acquire or
                // newInstance.
                throw new RuntimeException("Cannot instantiate " + type, ex);
            }
        }
    }

    /**
     * Release a sound instance back to the pool.
     */
    public void release(net.minecraft.class_1113 instance) {
        if (instance == null) return;
        if (!TalnoLorClient.getConfig().phase2.enableObjectPooling) return;

        Class<?> type = instance.getClass();
        ConcurrentLinkedDeque<net.minecraft.class_1113> queue = pools.computeIfAbsent(type,
                k -> new ConcurrentLinkedDeque<>());

        // A full deque drops the instance without resetting it, leaving it to the garbage
        // collector.
        if (queue.size() >= MAX_POOL_SIZE) return;

        // Reset instance fields
        resetInstance(instance);
        // offer appends at the tail while acquire polls from the head, so pooled instances are
        // reused in release order.
        queue.offer(instance);
    }

    /**
     * Clear all pools.
     */
    public void clear() {
        for (ConcurrentLinkedDeque<net.minecraft.class_1113> queue : pools.values()) {
            queue.clear();
        }
        // Deques are emptied before the map is cleared, so a caller still holding a deque
        // reference sees it empty.
        pools.clear();
    }

    /**
     * Reset an object's fields to defaults for reuse.
     * Uses reflection to reset non-static, non-final fields.
     */
    private static void resetInstance(Object instance) {
        Class<?> clazz = instance.getClass();
        // Walking up the superclasses resets inherited fields too, stopping before Object.
        while (clazz != null && clazz != Object.class) {
            for (Field field : clazz.getDeclaredFields()) {
                // Skip static fields
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                // Skip final fields (can't set them)
                if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;

                try {
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType();
                    // For example, a float field holding 1.0f becomes 0.0f, and any object field
                    // becomes null.
                    if (!fieldType.isPrimitive()) {
                        field.set(instance, null);
                    } else if (fieldType == boolean.class) {
                        field.setBoolean(instance, false);
                    } else if (fieldType == int.class) {
                        field.setInt(instance, 0);
                    } else if (fieldType == long.class) {
                        field.setLong(instance, 0L);
                    } else if (fieldType == float.class) {
                        field.setFloat(instance, 0.0f);
                    } else if (fieldType == double.class) {
                        field.setDouble(instance, 0.0);
                    } else if (fieldType == byte.class) {
                        field.setByte(instance, (byte) 0);
                    } else if (fieldType == short.class) {
                        field.setShort(instance, (short) 0);
                    } else if (fieldType == char.class) {
                        field.setChar(instance, '\0');
                    }
                } catch (Exception e) {
                    // A failure on one field is only logged and the loop goes on, so a partly
                    // reset instance is still pooled.
                    TalnoLorClient.LOGGER.debug("Failed to reset field {} on {}",
                            field.getName(), clazz.getName());
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
}
