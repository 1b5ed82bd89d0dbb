// Stand-in for Fabric Loader's KnotClient main: makes Knot's class loader over the class path and the given mods,
// starts Mixin with the configs that each fabric.mod.json lists, then runs the stand-in game's main through that
// loader, so that the game's and the mods' classes are transformed as they load.
package net.fabricmc.loader.impl.launch.knot;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) throws Throwable {
        List<URL> mods = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equals("--mods"))
                for (String m : args[i + 1].split(",")) if (!m.isBlank()) mods.add(Path.of(m).toUri().toURL());
        KnotClassLoader loader = new KnotClassLoader(mods.toArray(new URL[0]), KnotClient.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        MixinServiceKnot.loader = loader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                if (json.has("mixins"))
                    for (JsonElement e : json.getAsJsonArray("mixins"))
                        Mixins.addConfiguration(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        // Mixin moves through its phases only when its launcher tells it to.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        try {
            Class.forName("net.fabricmc.loader.impl.standin.GameMain", true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
