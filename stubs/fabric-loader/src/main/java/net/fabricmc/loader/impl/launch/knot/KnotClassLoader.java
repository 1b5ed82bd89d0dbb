// Stand-in for Fabric Loader's Knot class loader: defines the game's classes (net.minecraft, com.mojang, the
// stand-in game) and the mods' classes (those beside a fabric.mod.json) itself and passes their bytes through
// Mixin's transformer; everything else (the JDK, libraries, Mixin, the loader) comes from its parent.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KnotClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private final List<String> modRoots = new ArrayList<>();

    KnotClassLoader(URL[] mods, ClassLoader parent) throws IOException {
        super("knot", mods, parent);
        for (URL url : Collections.list(getResources("fabric.mod.json")))
            modRoots.add(url.toString().substring(0, url.toString().length() - "fabric.mod.json".length()));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                String path = name.replace('.', '/') + ".class";
                URL url = getResource(path);
                String root = url == null ? null : url.toString().substring(0, url.toString().length() - path.length());
                if (root != null && (name.startsWith("net.minecraft.") || name.startsWith("com.mojang.")
                        || name.startsWith("net.fabricmc.loader.impl.standin.") || modRoots.contains(root))) {
                    byte[] bytes = MixinServiceKnot.transform(name, bytes(url));
                    c = defineClass(name, bytes, 0, bytes.length, new CodeSource(location(root), (CodeSigner[]) null));
                } else {
                    c = getParent().loadClass(name);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The jar or folder of a class path root. */
    private static URL location(String root) throws ClassNotFoundException {
        try {
            return URI.create(root.startsWith("jar:") ? root.substring(4, root.length() - 2) : root).toURL();
        } catch (IOException e) {
            throw new ClassNotFoundException(root, e);
        }
    }

    static byte[] bytes(URL url) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(url.toString(), e);
        }
    }
}
