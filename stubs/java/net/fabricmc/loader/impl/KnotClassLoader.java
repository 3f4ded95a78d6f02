// Stand-in for Fabric Loader's class loader, so TalnoLor runs here; not Fabric Loader's code. Child-first over the
// class path: every class it defines passes through the Mixin transformer first.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class KnotClassLoader extends ClassLoader {
    /** Left to the parent: the JDK, Mixin and ASM, the loader itself, and libraries with native parts. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.", "net.fabricmc.loader.",
        "net.fabricmc.api.", "org.lwjgl.", "org.slf4j.", "com.google."
    };

    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    public KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** The class file as it stands on the class path (JDK classes included), or null. */
    byte[] getClassBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = null;
                if (!isParentFirst(name)) {
                    try {
                        bytes = getClassBytes(name);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                if (bytes == null) {
                    c = getParent().loadClass(name);
                } else {
                    if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                    c = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private static boolean isParentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
