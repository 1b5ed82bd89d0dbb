// Stands in for PojavLauncher's MultiRTUtils: runtimes are folders under MULTIRT_HOME, each with a release file.
package net.kdt.pojavlaunch.multirt;

import net.kdt.pojavlaunch.Tools;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.XZInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MultiRTUtils {
    private MultiRTUtils() {}

    public static List<Runtime> getInstalledRuntimes() {
        List<Runtime> list = new ArrayList<>();
        File[] dirs = new File(Tools.MULTIRT_HOME).listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) list.add(forceReread(d.getName()));
        return list;
    }

    /** Reads JAVA_VERSION and OS_ARCH from the runtime's release file; a runtime without one has nulls. */
    public static Runtime forceReread(String name) {
        File release = new File(new File(Tools.MULTIRT_HOME, name), "release");
        try {
            String text = new String(Files.readAllBytes(release.toPath()), StandardCharsets.UTF_8);
            String version = field(text, "JAVA_VERSION"), arch = field(text, "OS_ARCH");
            if (version == null) return new Runtime(name, null, null, 0);
            String[] parts = version.split("[._]");
            int major = Integer.parseInt(parts[0].equals("1") && parts.length > 1 ? parts[1] : parts[0]);
            return new Runtime(name, version, arch, major);
        } catch (IOException | NumberFormatException e) {
            return new Runtime(name, null, null, 0);
        }
    }

    private static String field(String text, String key) {
        Matcher m = Pattern.compile("(?m)^" + key + "=\"?([^\"\\r\\n]*)\"?").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Unpacks a .tar.xz runtime into MULTIRT_HOME/name. */
    public static void installRuntimeNamed(String nativeLibDir, InputStream in, String name) throws IOException {
        // nativeLibDir is not used here; PojavLauncher's installer runs the unpack200 found in
        // that folder on any .pack files in the runtime, which stay packed here.
        File dest = new File(Tools.MULTIRT_HOME, name);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new XZInputStream(in))) {
            TarArchiveEntry e;
            while ((e = tar.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                Files.copy(tar, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if ((e.getMode() & 0100) != 0) out.setExecutable(true);
            }
        }
    }

    /** Gives the unpacked runtime the library names the launcher loads (libfreetype.so.6 → libfreetype.so). */
    public static void postPrepare(String name) throws IOException {
        Runtime rt = forceReread(name);
        File lib = new File(new File(Tools.MULTIRT_HOME, name), "lib");
        if (rt.arch != null && new File(lib, rt.arch).isDirectory()) lib = new File(lib, rt.arch);
        File ft = new File(lib, "libfreetype.so.6");
        if (ft.isFile()) Files.copy(ft.toPath(), new File(lib, "libfreetype.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
