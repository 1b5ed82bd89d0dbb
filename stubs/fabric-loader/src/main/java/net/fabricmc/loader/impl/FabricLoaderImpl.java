// Stand-in for Fabric Loader's FabricLoaderImpl: finds every fabric.mod.json on the class path and in the given
// jars (loaded with Knot's class loader when KnotClient started the game, else with a child class loader), checks that each dependency is present and makes the entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static FabricLoaderImpl INSTANCE;

    private final Path gameDir;
    private final ClassLoader classLoader;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoaderImpl(Path gameDir, ClassLoader classLoader) { this.gameDir = gameDir; this.classLoader = classLoader; }

    /** Loads the mods and becomes the instance. */
    public static FabricLoaderImpl load(Path gameDir, List<Path> modJars) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (Path jar : modJars) {
            if (!Files.isRegularFile(jar)) throw new IOException("No mod jar at " + jar);
            urls.add(jar.toUri().toURL());
        }
        // Started by KnotClient, the mods are in Knot's class loader already.
        ClassLoader parent = FabricLoaderImpl.class.getClassLoader();
        FabricLoaderImpl loader = new FabricLoaderImpl(gameDir.toAbsolutePath().normalize(),
                Thread.currentThread().getContextClassLoader() instanceof KnotClassLoader knot ? knot
                        : new URLClassLoader("mods", urls.toArray(new URL[0]), parent));
        loader.builtin("java", "Java " + Runtime.version().feature(), null);
        loader.builtin("minecraft", "Minecraft", codeSource(net.minecraft.class_310.class));
        loader.builtin("fabricloader", "Fabric Loader", codeSource(FabricLoaderImpl.class));
        for (URL url : Collections.list(loader.classLoader.getResources("fabric.mod.json"))) loader.read(url);
        // Only presence is checked: unlike Fabric Loader, this stub ignores the version ranges in
        // depends and the breaks, conflicts and recommends blocks.
        for (Mod mod : loader.mods.values())
            for (String dep : mod.depends)
                if (!loader.mods.containsKey(dep))
                    throw new IllegalStateException("Mod '" + mod.name + "' (" + mod.id + ") requires " + dep + ", which is missing!");
        INSTANCE = loader;
        return loader;
    }

    public ClassLoader getClassLoader() { return classLoader; }

    @Override public Path getGameDir() { return gameDir; }
    @Override public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Creating config directory", e);
        }
        return dir;
    }
    @Override public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }
    @Override public Collection<ModContainer> getAllMods() { return Collections.unmodifiableCollection(mods.values()); }
    @Override public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }

    @Override public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            // Each call makes fresh instances here, whereas Fabric Loader creates an entrypoint
            // object once and hands back the same one later.
            for (String name : mod.entrypoints.getOrDefault(key, List.of())) {
                try {
                    // Each name must be a class with a no-argument constructor; Fabric Loader's
                    // default adapter also takes Class::method and Class::field references, which
                    // fail here, and it reports failures as EntrypointException rather than a
                    // plain RuntimeException.
                    out.add(type.cast(Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new RuntimeException("Could not execute entrypoint stage '" + key + "' due to errors, provided by '" + mod.id + "'!", e);
                }
            }
        }
        return out;
    }

    private void builtin(String id, String name, Path path) {
        mods.put(id, new Mod(id, name, path == null ? List.of() : List.of(path), Map.of(), List.of()));
    }

    private void read(URL url) throws IOException {
        JsonObject json;
        try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        if (mods.containsKey(id)) return;
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> names = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray())
                    names.add(el.isJsonObject() ? el.getAsJsonObject().get("value").getAsString() : el.getAsString());
                entrypoints.put(e.getKey(), names);
            }
        }
        // Jars listed under jars are never loaded here, unlike Fabric Loader, so no mod gets
        // Kind.NESTED.
        List<String> depends = json.has("depends") ? new ArrayList<>(json.getAsJsonObject("depends").keySet()) : List.of();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        mods.put(id, new Mod(id, name, List.of(origin(url)), entrypoints, depends));
    }

    /** The jar holding the fabric.mod.json, or the folder it lies in. */
    private static Path origin(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) return Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            return Path.of(url.toURI()).getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static Path codeSource(Class<?> c) {
        try {
            return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    private record Mod(String id, String name, List<Path> paths, Map<String, List<String>> entrypoints, List<String> depends)
            implements ModContainer, ModMetadata, ModOrigin {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public Kind getKind() { return paths.isEmpty() ? Kind.UNKNOWN : Kind.PATH; }
        @Override public List<Path> getPaths() {
            if (paths.isEmpty()) throw new UnsupportedOperationException("kind " + getKind() + " doesn't have paths");
            return paths;
        }
    }
}
