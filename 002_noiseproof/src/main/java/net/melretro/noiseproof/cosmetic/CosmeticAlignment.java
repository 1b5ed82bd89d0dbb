/*
 * Keeps per-cosmetic offsets for position, scale and rotation: defaults from a bundled JSON
 * resource and user overrides from a config file. init loads both once. get, set, reset and
 * editedCount call it first and share the class lock with it, so both maps are read and written
 * under that lock. get prefers an override, then a default, then Adjustment.DEFAULT. set keeps an
 * override only when it differs from the default, and every change rewrites the whole file through
 * a temp file.
 */
package net.melretro.noiseproof.cosmetic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

/** Kozmetiklerin istemci tarafı ince hizalama düzeltmeleri. */
public final class CosmeticAlignment {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String BUNDLED = "/assets/noiseproof/cosmetic/alignments.json";
    private static final String FILE_NAME = "noiseproof-cosmetic-alignments.json";

    /**
     * Values from the bundled resource; never written back.
     */
    private static final Map<String, Adjustment> defaults = new LinkedHashMap<>();
    /**
     * User overrides; these are the only entries save writes.
     */
    private static final Map<String, Adjustment> local = new LinkedHashMap<>();
    private static boolean loaded;

    private CosmeticAlignment() {}

    /**
     * The renderer divides x, y and z by 16; angles are in degrees.
     */
    public record Adjustment(float x, float y, float z, float scale, float pitch, float yaw, float roll) {
        /**
         * The identity adjustment: no offset, unit scale, no rotation.
         */
        public static final Adjustment DEFAULT = new Adjustment(0f, 0f, 0f, 1f, 0f, 0f, 0f);

        /**
         * Each field is rounded and clamped, e.g. scale 5 becomes 3 and x 1.237 becomes 1.24.
         */
        public Adjustment normalized() {
            return new Adjustment(
                    limit(x, -64f, 64f), limit(y, -64f, 64f), limit(z, -64f, 64f),
                    limit(scale, 0.2f, 3f), limit(pitch, -180f, 180f),
                    limit(yaw, -180f, 180f), limit(roll, -180f, 180f));
        }
    }

    public static synchronized void init() {
        if (loaded) return;
        // Set before reading, so a failed load is not retried on the next call.
        loaded = true;

        // A missing resource just leaves the defaults empty.
        try (InputStream stream = CosmeticAlignment.class.getResourceAsStream(BUNDLED)) {
            if (stream != null) {
                readItems(JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject(), defaults);
            }
        } catch (Exception e) {
            System.err.println("[NoiseProof] Paketli kozmetik hizalaması okunamadı: " + e.getMessage());
        }

        try {
            // No file means no overrides.
            if (Files.isRegularFile(path())) {
                readItems(JsonParser.parseString(Files.readString(path(), StandardCharsets.UTF_8)).getAsJsonObject(), local);
            }
        } catch (Exception e) {
            System.err.println("[NoiseProof] Yerel kozmetik hizalaması okunamadı: " + e.getMessage());
        }
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    public static synchronized Adjustment get(String id) {
        init();
        // An override wins, then the bundled default, then the identity value.
        return local.getOrDefault(id, defaults.getOrDefault(id, Adjustment.DEFAULT));
    }

    public static synchronized boolean set(String id, Adjustment value) {
        init();
        // Blank or null ids are rejected before anything changes.
        if (id == null || id.isBlank()) return false;

        Adjustment normalized = value.normalized();
        // A value equal to the default drops the override, so the file holds only real edits;
        // setting a cosmetic back to its default removes its entry.
        if (normalized.equals(defaults.getOrDefault(id, Adjustment.DEFAULT))) {
            local.remove(id);
        } else {
            local.put(id, normalized);
        }
        // The in-memory change stays even when writing fails; only the return value reports the
        // failure.
        return save();
    }

    public static synchronized boolean reset(String id) {
        init();
        // Removing an id that has no override is harmless, but the file is still rewritten.
        local.remove(id);
        return save();
    }

    public static synchronized int editedCount() {
        init();
        return local.size();
    }

    private static void readItems(JsonObject root, Map<String, Adjustment> target) {
        // A root without an "items" object loads nothing.
        if (!root.has("items") || !root.get("items").isJsonObject()) return;
        for (var entry : root.getAsJsonObject("items").entrySet()) {
            try {
                // Each entry is parsed inside its own try, so a bad value such as "x":"abc" skips
                // only that entry.
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject value = entry.getValue().getAsJsonObject();
                target.put(entry.getKey(), new Adjustment(
                        number(value, "x", 0f), number(value, "y", 0f), number(value, "z", 0f),
                        number(value, "scale", 1f), number(value, "pitch", 0f),
                        number(value, "yaw", 0f), number(value, "roll", 0f)).normalized());
            } catch (RuntimeException ignored) {}
        }
    }

    private static float number(JsonObject object, String name, float fallback) {
        return object.has(name) ? object.get(name).getAsFloat() : fallback;
    }

    private static float limit(float value, float min, float max) {
        // NaN or infinity becomes 0 when the range holds 0; only the scale range, 0.2 to 3,
        // excludes 0, so a bad scale becomes 1.
        if (!Float.isFinite(value)) return min <= 0f && max >= 0f ? 0f : 1f;
        // Rounds to hundredths, then clamps, e.g. 70.004 becomes 70.0 and then 64.
        return Math.max(min, Math.min(max, Math.round(value * 100f) / 100f));
    }

    private static boolean save() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonObject items = new JsonObject();
        // The TreeMap sorts ids, so the saved file has a stable order.
        for (var entry : new TreeMap<>(local).entrySet()) {
            Adjustment value = entry.getValue();
            JsonObject node = new JsonObject();
            var info = CosmeticManager.catalogById().get(entry.getKey());
            // The catalog name is written for readers of the file only; readItems ignores it.
            if (info != null) node.addProperty("name", info.name());
            node.addProperty("x", value.x());
            node.addProperty("y", value.y());
            node.addProperty("z", value.z());
            node.addProperty("scale", value.scale());
            node.addProperty("pitch", value.pitch());
            node.addProperty("yaw", value.yaw());
            node.addProperty("roll", value.roll());
            items.add(entry.getKey(), node);
        }
        root.add("items", items);

        Path target = path();
        // The temp file sits in the same directory so the move can replace the target in one step.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            Files.writeString(temp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
            try {
                // The atomic replace means a reader never sees a half-written file; the fallback
                // replaces the file without that guarantee.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            System.err.println("[NoiseProof] Kozmetik hizalaması kaydedilemedi: " + e.getMessage());
            return false;
        }
    }
}
