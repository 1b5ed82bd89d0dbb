/*
 * Polls the running game for signs of a blocked client and halts the JVM as soon as any sign is
 * found. start runs one check on the calling thread and, on Windows, tries to start
 * WindowsManualMapMonitor. It then launches a daemon thread that repeats the check every two
 * seconds. Each check calls compromised(), which ORs five probes: JVM launch arguments, Fabric mod
 * ids and names, class visibility and stack frames, jar manifests, and other processes' command
 * lines and jar hashes. The volatile stopped flag ends the polling loop and lets terminate act
 * once.
 */
package net.melretro.noiseproof;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Manifest;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

final class IntegrityMonitor {
    /**
     * Lowercase hex SHA-256, compared by string equality with sha256's output for jars named in
     * other processes' arguments.
     */
    private static final String DDL_SHA256 = "2e3c83f927e29d8b2788edc8d9d3b214f046048de47d04819880007031ca38aa";
    /**
     * Looked up by hasKnownAgentClasses; hasKnownAgentManifest compares two of these names with
     * manifest entries.
     */
    private static final Set<String> DDL_CLASSES = Set.of("net.java.ag", "net.java.m", "net.java.h");
    /**
     * Matched as substrings against lowercased mod ids, mod names, process commands and command
     * lines.
     */
    private static final Set<String> BLOCKED_NAMES = Set.of(
        "doomsday", "ddclient", "dd-client", "dclient", "manualmap", "manual-map"
    );
    /**
     * Written only by terminate; volatile so the monitor thread reads a write made on any other
     * thread.
     */
    private static volatile boolean stopped;

    private IntegrityMonitor() {}

    static void start() {
        // The first check runs synchronously, so a process that is already flagged halts before
        // the monitor thread exists.
        checkNow();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            try {
                WindowsManualMapMonitor.start();
            } catch (Throwable error) {
                // A failure here is only logged, and the polling thread below still starts.
                System.err.println("[MelreTro] Windows bellek denetimi başlatılamadı: "
                    + error.getClass().getSimpleName());
            }
        }
        Thread monitor = new Thread(() -> {
            while (!stopped) {
                try {
                    // Sleeping before checking puts the first looped check two seconds after the
                    // synchronous one.
                    Thread.sleep(2000);
                    checkNow();
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and leaves the loop, so interrupting this thread
                    // ends monitoring.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable ignored) {
                    // Geçici hatalarda denetim döngüsü sürmeye devam eder.
                }
            }
        }, "nc-integrity");
        // As a daemon, this thread never keeps the JVM alive at shutdown.
        monitor.setDaemon(true);
        monitor.setPriority(Thread.NORM_PRIORITY + 1);
        monitor.start();
    }

    static boolean compromised() {
        // Evaluation short-circuits, so the process scan, which can read and hash files, runs only
        // when the four earlier probes return false.
        return hasDirtyJvmArguments()
            || hasKnownFabricId()
            || hasKnownAgentClasses()
            || hasKnownAgentManifest()
            || hasKnownInjectorProcess();
    }

    private static void checkNow() {
        if (compromised()) {
            terminate();
        }
    }

    private static boolean hasDirtyJvmArguments() {
        try {
            for (String raw : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                // Lowercasing lets "-XDebug" and "-XX:+EnableDynamicAgentLoading" match the
                // lowercase literals below.
                String argument = raw.toLowerCase(Locale.ROOT);
                if (argument.startsWith("-javaagent")) {
                    // A -javaagent argument passes only when isTrustedPlatformAgent accepts it.
                    // Any other javaagent flags the process.
                    if (!isTrustedPlatformAgent(argument)) {
                        return true;
                    }
                    continue;
                }
                // Among -agentlib values, only jdwp is flagged. Every -agentpath is flagged.
                if (argument.startsWith("-agentpath")
                    || argument.startsWith("-agentlib:jdwp")
                    || argument.equals("-xdebug")
                    || argument.equals("-xx:+enabledynamicagentloading")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // RuntimeMXBean erişilemiyorsa diğer katmanlar yine de korur.
        }
        // Also reached when the MXBean call throws.
        return false;
    }

    static boolean isTrustedPlatformAgent(String rawArgument) {
        // When NoiseProofClient.resmiMobilOturumMu() is false, no agent is trusted.
        if (!NoiseProofClient.resmiMobilOturumMu()) return false;
        // Backslashes become slashes so Windows paths match the fragments. For example,
        // "-javaagent:C:\x\arc_dns_injector\arc_dns_injector.jar" becomes
        // "c:/x/arc_dns_injector/arc_dns_injector.jar" and matches the second fragment.
        String argument = rawArgument.toLowerCase(Locale.ROOT).replace('\\', '/');
        return argument.contains("/methods_injector_agent/methods_injector_agent.jar")
            || argument.contains("/arc_dns_injector/arc_dns_injector.jar")
            || (argument.contains("/caciocavallo") && argument.endsWith(".jar"));
    }

    private static boolean hasKnownFabricId() {
        try {
            return FabricLoader.getInstance().getAllMods().stream().anyMatch((ModContainer mod) -> {
                String id = mod.getMetadata().getId().toLowerCase(Locale.ROOT);
                String name = mod.getMetadata().getName().toLowerCase(Locale.ROOT);
                // Only an id of exactly "dd" matches on its own. Other names match by substring,
                // so "my-ddclient" is caught while "dd-extras" is not.
                return "dd".equals(id) || BLOCKED_NAMES.stream().anyMatch(name::contains)
                    || BLOCKED_NAMES.stream().anyMatch(id::contains);
            });
        } catch (Throwable ignored) {
            // Any exception, including one from missing metadata, counts as no match.
            return false;
        }
    }

    private static boolean hasKnownAgentClasses() {
        // Collects this class's loader, the system loader and every thread's context loader; the
        // set drops duplicates.
        var loaders = new HashSet<ClassLoader>();
        loaders.add(IntegrityMonitor.class.getClassLoader());
        loaders.add(ClassLoader.getSystemClassLoader());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            loaders.add(thread.getContextClassLoader());
        }
        // A null loader would make Class.forName use the bootstrap loader, so null context loaders
        // are dropped.
        loaders.remove(null);
        int matches = 0;
        for (String className : DDL_CLASSES) {
            // If only one of the three names resolves, matches is 1 and the stack scan below
            // decides the result.
            if (visible(className, loaders)) matches++;
        }
        // Tek bir tesadüfi sınıfta process'i kapatmıyoruz; en az iki DDL sınıfı gerekir.
        if (matches >= 2) return true;
        // Sınıflar yükleyicilerde görünmese de çalışan iş parçacıklarının yığınlarında aranır.
        try {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    // Unlike the loader check, one frame from any listed class is enough.
                    if (DDL_CLASSES.contains(frame.getClassName())) return true;
                }
            }
        } catch (Throwable ignored) {
            // Thread denetimi bazı sandbox/launcher bağlamlarında kullanılamıyorsa geri kalan katmanlar korur.
        }
        return false;
    }

    private static boolean visible(String className, Set<ClassLoader> loaders) {
        for (ClassLoader loader : loaders) {
            try {
                // Passing false means a found class is not initialized. LinkageError covers a
                // class that exists but cannot be linked.
                Class.forName(className, false, loader);
                return true;
            }
            catch (ClassNotFoundException | LinkageError ignored) {}
        }
        return false;
    }

    private static boolean hasKnownAgentManifest() {
        var seen = new HashSet<String>();
        for (ClassLoader loader : candidateLoaders()) {
            try {
                var resources = loader.getResources("META-INF/MANIFEST.MF");
                while (resources.hasMoreElements()) {
                    URL url = resources.nextElement();
                    // Several loaders can return the same manifest URL, and each URL is read once
                    // per scan.
                    if (!seen.add(url.toExternalForm())) continue;
                    try (InputStream input = url.openStream()) {
                        Manifest manifest = new Manifest(input);
                        String premain = manifest.getMainAttributes().getValue("Premain-Class");
                        String main = manifest.getMainAttributes().getValue("Main-Class");
                        // Flags a jar whose Premain-Class or Main-Class equals one of the listed
                        // class names.
                        if ("net.java.ag".equals(premain) || "net.java.m".equals(main)) {
                            return true;
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Sınıf yükleyici manifest taramasını desteklemiyorsa sıradaki yükleyiciye geçilir.
            }
        }
        return false;
    }

    private static List<ClassLoader> candidateLoaders() {
        var loaders = new HashSet<ClassLoader>();
        loaders.add(IntegrityMonitor.class.getClassLoader());
        loaders.add(ClassLoader.getSystemClassLoader());
        try {
            // Because this is wrapped in try, a failure to enumerate threads still leaves the two
            // fixed loaders.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                loaders.add(thread.getContextClassLoader());
            }
        } catch (Throwable ignored) {}
        loaders.remove(null);
        return new ArrayList<>(loaders);
    }

    private static boolean hasKnownInjectorProcess() {
        try {
            long currentPid = ProcessHandle.current().pid();
            return ProcessHandle.allProcesses().anyMatch(process -> {
                // Skips this JVM so its own command line is never matched.
                if (process.pid() == currentPid) return false;
                try {
                    String command = process.info().command().orElse("").toLowerCase(Locale.ROOT);
                    String commandLine = process.info().commandLine().orElse("").toLowerCase(Locale.ROOT);
                    if (BLOCKED_NAMES.stream().anyMatch(command::contains)
                        || BLOCKED_NAMES.stream().anyMatch(commandLine::contains)) {
                        return true;
                    }
                    // With no argument array, only the command and command-line checks above
                    // apply.
                    String[] argumentsArray = process.info().arguments().orElse(null);
                    if (argumentsArray == null) return false;
                    for (String value : argumentsArray) {
                        if (!value.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                        Path path;
                        try {
                            // A relative path is taken from that process's own working directory
                            // (/proc/<pid>/cwd) where the system shows it.
                            Path cwd = Path.of("/proc", String.valueOf(process.pid()), "cwd");
                            path = Path.of(value);
                            // Resolves against /proc/<pid>/cwd only when that directory exists.
                            // Otherwise the next line resolves a relative path against this JVM's
                            // working directory.
                            if (!path.isAbsolute() && Files.isDirectory(cwd)) path = cwd.toRealPath().resolve(path);
                            path = path.toAbsolutePath().normalize();
                        } catch (Throwable ignored) {
                            continue;
                        }
                        // Skips missing paths, directories and files over 32 MiB (33,554,432
                        // bytes) before hashing.
                        if (!Files.isRegularFile(path) || Files.size(path) > 32L * 1024L * 1024L) continue;
                        // On a read failure sha256 returns a value that differs from the constant,
                        // so that jar counts as no match.
                        if (DDL_SHA256.equals(sha256(path))) return true;
                    }
                } catch (Throwable ignored) {
                    // Sistem sürecine erişilemiyorsa denetim atlanır; oyun asla çökmez.
                }
                return false;
            });
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String sha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // A zero-length read is skipped; only -1 ends the loop.
                if (read > 0) digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder(64);
            for (byte part : digest.digest()) {
                // Masking maps each byte to 0..255 and gives two hex digits, so byte -1 becomes
                // "ff". The result is 64 lowercase characters, the same format as DDL_SHA256.
                builder.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void terminate() {
        // A later call, from the startup check or from the thread, returns at once.
        if (stopped) return;
        stopped = true;
        // Kapatma kancalarını çalıştırmadan süreci hemen sonlandır.
        System.err.println("[MelreTro] İstemci bütünlüğü doğrulanamadı; oyun kapatılıyor.");
        // halt skips shutdown hooks, and the process exits with status 0x49.
        Runtime.getRuntime().halt(0x49);
    }
}
