// Stand-in for Fabric Loader's ModOrigin: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();
    /** The jar or folder paths; only for Kind.PATH. */
    List<Path> getPaths();

    enum Kind { PATH, NESTED, UNKNOWN }
}
