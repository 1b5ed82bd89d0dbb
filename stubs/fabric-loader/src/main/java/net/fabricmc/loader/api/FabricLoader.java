// Stand-in for Fabric Loader's FabricLoader: game and config folders, the loaded mods, entrypoints, development mode.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        if (FabricLoaderImpl.INSTANCE == null) throw new RuntimeException("Accessed FabricLoader too early!");
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();
    /** Created when missing. */
    Path getConfigDir();
    /** -Dfabric.development=true */
    boolean isDevelopmentEnvironment();
    Collection<ModContainer> getAllMods();
    Optional<ModContainer> getModContainer(String id);
    boolean isModLoaded(String id);
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
