/*
 * Scans the current Windows process for code that runs from private memory outside every module in
 * its module list, and halts the JVM when it finds any. start() launches one background thread
 * that calls scan every two seconds, with the thread-start check enabled only after a
 * fifteen-second grace period. scan builds address ranges from a Toolhelp module snapshot, then
 * walks the address space with VirtualQueryEx looking for private executable allocations that
 * begin with a PE header, intact or with its MZ part wiped. It then checks each thread's start
 * address against the same ranges. Each check returns a short evidence string or null, and main
 * runs one full scan as a standalone test.
 */
package net.melretro.noiseproof;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Native integrity monitor for Windows.
 *
 * <p>This monitor targets manually mapped code that has no normal module
 * record: executable private commitments with a PE header or a header-cleared
 * PE, plus threads that start in executable private memory outside any module
 * known to the process.</p>
 */
public final class WindowsManualMapMonitor {

    /** PAGE_EXECUTE | PAGE_EXECUTE_READ | PAGE_EXECUTE_READWRITE. */
    private static final int EXEC_MASK = 0x70;
    /**
     * Access rights for OpenThread. Both are requested together in scanThreadStarts.
     */
    private static final int THREAD_QUERY_INFORMATION = 0x0040;
    private static final int THREAD_QUERY_LIMITED_INFORMATION = 0x0800;
    /**
     * Information class passed to NtQueryInformationThread to read a thread's start address.
     */
    private static final int THREAD_START_ADDRESS = 9;
    private static final long STARTUP_GRACE_MS = 15_000L;
    private static final long SCAN_INTERVAL_MS = 2_000L;
    /**
     * Set only inside the synchronized start(), so at most one monitor thread is ever created.
     */
    private static volatile boolean started;

    private WindowsManualMapMonitor() {}

    /**
     * Repeat calls and calls on other operating systems return without doing anything.
     */
    static synchronized void start() {
        if (started || !isWindows()) return;
        started = true;
        Thread thread = new Thread(() -> {
            // The deadline is fixed once when the thread begins. Scans in the first 15 seconds
            // skip the thread guard, and every later scan includes it.
            long deadline = System.currentTimeMillis() + STARTUP_GRACE_MS;
            while (true) {
                try {
                    String evidence = scan(System.currentTimeMillis() >= deadline);
                    // terminate halts the process, so a finding never returns to the sleep.
                    if (evidence != null) terminate(evidence);
                    Thread.sleep(SCAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable ignored) {
                    try { Thread.sleep(SCAN_INTERVAL_MS); }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }, "nc-win-integrity");
        // As a daemon, the thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.start();
    }

    /**
     * Returns the first evidence found, or null when nothing is found.
     */
    static String scan(boolean includeThreadGuard) {
        if (!isWindows()) return null;
        Kernel32 kernel = Kernel32.INSTANCE;
        WinNT.HANDLE self = kernel.GetCurrentProcess();
        int pid = kernel.GetCurrentProcessId();
        List<Range> images = moduleRanges(kernel, pid);
        // With no module ranges, for example when the snapshot fails, nothing can be compared, so
        // the scan reports clean rather than flagging every private region.
        if (images.isEmpty()) return null;
        String anonymous = scanMemory(kernel, self, images);
        if (anonymous != null) return anonymous;
        // Memory findings take precedence, and threads are checked only when the caller asks for
        // it.
        return includeThreadGuard ? scanThreadStarts(kernel, self, pid, images) : null;
    }

    /**
     * Walks regions upward from address 0. Each VirtualQueryEx call describes the region that
     * contains the address, and the next query starts at that region's end.
     */
    private static String scanMemory(Kernel32 kernel, WinNT.HANDLE process,
                                    List<Range> images) {
        long address = 0L;
        // Keyed by allocation base, so an allocation split into several regions with different
        // protections has its header read at most once per scan.
        Set<Long> reported = new HashSet<>();
        int mbiSize = new WinNT.MEMORY_BASIC_INFORMATION().size();
        while (true) {
            WinNT.MEMORY_BASIC_INFORMATION mbi = new WinNT.MEMORY_BASIC_INFORMATION();
            BaseTSD.SIZE_T result = kernel.VirtualQueryEx(process, pointer(address), mbi,
                new BaseTSD.SIZE_T(mbiSize));
            // A failed or zero-length query ends the walk, which happens past the top of the user
            // address space.
            if (result == null || result.longValue() == 0L) break;
            long base = Pointer.nativeValue(mbi.baseAddress);
            long allocBase = Pointer.nativeValue(mbi.allocationBase);
            long size = mbi.regionSize.longValue();
            if (size <= 0) break;
            int state = mbi.state.intValue();
            int type = mbi.type.intValue();
            int protect = mbi.protect.intValue();
            // A region counts as executable only if it is committed, has an execute bit, and
            // carries neither the NOACCESS nor the GUARD modifier.
            boolean executable = state == WinNT.MEM_COMMIT
                && (protect & EXEC_MASK) != 0
                && (protect & (WinNT.PAGE_NOACCESS | WinNT.PAGE_GUARD)) == 0;
            // Only the region's base address is tested against the module ranges.
            boolean image = inRanges(base, images);
            if (executable && !image && type == WinNT.MEM_PRIVATE && allocBase != 0
                    && reported.add(allocBase)) {
                if (hasPortableExecutableHeader(kernel, process, allocBase))
                    return "private-executable-pe@" + Long.toUnsignedString(allocBase, 16);
                if (hasHeaderClearedPe(kernel, process, allocBase))
                    return "private-executable-cleared-pe@"
                        + Long.toUnsignedString(allocBase, 16);
            }
            long next = base + size;
            // Stops if base plus size wraps around or fails to advance when compared as unsigned
            // values.
            if (Long.compareUnsigned(next, base) <= 0) break;
            address = next;
        }
        return null;
    }

    private static String scanThreadStarts(Kernel32 kernel, WinNT.HANDLE process, int pid,
                                           List<Range> images) {
        // A thread snapshot covers every process, so entries are filtered by pid below.
        WinNT.HANDLE snapshot = kernel.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPTHREAD,
            new WinDef.DWORD(0));
        if (snapshot == null || WinBase.INVALID_HANDLE_VALUE.equals(snapshot)) return null;
        try {
            Tlhelp32.THREADENTRY32 entry = new Tlhelp32.THREADENTRY32();
            boolean more = kernel.Thread32First(snapshot, entry);
            while (more) {
                if (entry.th32OwnerProcessID == pid) {
                    int access = THREAD_QUERY_LIMITED_INFORMATION | THREAD_QUERY_INFORMATION;
                    WinNT.HANDLE thread = kernel.OpenThread(access, false,
                        entry.th32ThreadID);
                    // If OpenThread is refused, the thread is skipped rather than reported.
                    if (thread != null) {
                        try {
                            long start = threadStart(thread);
                            // A start of 0 means the query failed, and such a thread is not
                            // judged.
                            if (start != 0L && !inRanges(start, images)) {
                                WinNT.MEMORY_BASIC_INFORMATION mbi =
                                    new WinNT.MEMORY_BASIC_INFORMATION();
                                BaseTSD.SIZE_T result = kernel.VirtualQueryEx(process,
                                    pointer(start), mbi,
                                    new BaseTSD.SIZE_T(mbi.size()));
                                // Unlike the memory scan, no PE header is needed here. A
                                // committed, private, executable start address outside every
                                // module is enough.
                                if (result != null && result.longValue() != 0L
                                        && mbi.state.intValue() == WinNT.MEM_COMMIT
                                        && mbi.type.intValue() == WinNT.MEM_PRIVATE
                                        && (mbi.protect.intValue() & EXEC_MASK) != 0)
                                    return "private-thread-start@"
                                        + Long.toUnsignedString(start, 16);
                            }
                        } finally {
                            kernel.CloseHandle(thread);
                        }
                    }
                }
                more = kernel.Thread32Next(snapshot, entry);
            }
        } finally {
            kernel.CloseHandle(snapshot);
        }
        return null;
    }

    /**
     * Reads one pointer-sized start address. Returns 0 on a nonzero NTSTATUS or any exception.
     */
    private static long threadStart(WinNT.HANDLE thread) {
        try (Memory result = new Memory(Native.POINTER_SIZE)) {
            IntByReference returned = new IntByReference();
            int status = NtDll.INSTANCE.NtQueryInformationThread(thread, THREAD_START_ADDRESS,
                result, Native.POINTER_SIZE, returned);
            if (status != 0) return 0L;
            Pointer value = result.getPointer(0L);
            return value == null ? 0L : Pointer.nativeValue(value);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static List<Range> moduleRanges(Kernel32 kernel, int pid) {
        List<Range> result = new ArrayList<>();
        // Both module flags are set so that 32-bit modules are also listed in a WOW64 process.
        WinNT.HANDLE snapshot = kernel.CreateToolhelp32Snapshot(new WinDef.DWORD(
            Tlhelp32.TH32CS_SNAPMODULE.intValue() | Tlhelp32.TH32CS_SNAPMODULE32.intValue()),
            new WinDef.DWORD(pid));
        if (snapshot == null || WinBase.INVALID_HANDLE_VALUE.equals(snapshot)) return result;
        try {
            Tlhelp32.MODULEENTRY32W module = new Tlhelp32.MODULEENTRY32W();
            boolean more = kernel.Module32FirstW(snapshot, module);
            while (more) {
                long base = Pointer.nativeValue(module.modBaseAddr);
                // modBaseSize is read as an unsigned DWORD so large sizes do not turn negative.
                long size = Integer.toUnsignedLong(module.modBaseSize.intValue());
                // Entries with a zero base or zero size are dropped. Each range is half-open:
                // [base, base + size).
                if (base != 0 && size != 0) result.add(new Range(base, base + size));
                more = kernel.Module32NextW(snapshot, module);
            }
        } finally {
            kernel.CloseHandle(snapshot);
        }
        return result;
    }

    private static boolean hasPortableExecutableHeader(Kernel32 kernel, WinNT.HANDLE process,
                                                       long address) {
        try (Memory buffer = new Memory(4096)) {
            IntByReference read = new IntByReference();
            // Requires at least 256 readable bytes from the allocation base. A failed read counts
            // as no header.
            if (!kernel.ReadProcessMemory(process, pointer(address), buffer, 4096, read)
                    || read.getValue() < 256) return false;
            if ((buffer.getByte(0) & 255) != 'M' || (buffer.getByte(1) & 255) != 'Z')
                return false;
            // The header offset is read from 0x3c. The bounds 64 to 4092 keep all four signature
            // bytes inside the 4096-byte buffer, so an offset of 0x80 checks bytes 0x80 through
            // 0x83.
            int lfanew = buffer.getInt(0x3c);
            if (lfanew < 64 || lfanew > 4092) return false;
            return (buffer.getByte(lfanew) & 255) == 'P'
                && (buffer.getByte(lfanew + 1) & 255) == 'E'
                && buffer.getByte(lfanew + 2) == 0 && buffer.getByte(lfanew + 3) == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Finds a PE header whose MZ header was wiped by testing every 4-byte-aligned offset in the
     * first 2 MiB of the allocation's first region. A bare "PE\0\0" is not enough: the COFF
     * machine must be x64, x86 or ARM64, the section count 2 to 96, the optional header size 96
     * to 768, and the optional-header magic PE32 or PE32+.
     */
    private static boolean hasHeaderClearedPe(Kernel32 kernel, WinNT.HANDLE process,
                                              long address) {
        // The read stays inside the first region: one that runs on into free or reserved memory
        // fails whole.
        WinNT.MEMORY_BASIC_INFORMATION mbi = new WinNT.MEMORY_BASIC_INFORMATION();
        // The region size bounds the read window. A failed query gives false.
        BaseTSD.SIZE_T queried = kernel.VirtualQueryEx(process, pointer(address), mbi, new BaseTSD.SIZE_T(mbi.size()));
        if (queried == null || queried.longValue() == 0L) return false;
        // The window is capped at 2 MiB, or at the region size if that is smaller.
        final int window = (int) Math.min(2 * 1024 * 1024, mbi.regionSize.longValue());
        try (Memory buffer = new Memory(window)) {
            IntByReference read = new IntByReference();
            if (!kernel.ReadProcessMemory(process, pointer(address), buffer, window, read)
                    || read.getValue() < 1024) return false;
            // Keeping the offset 256 bytes short of the end keeps every field read below, up to
            // offset + 25, inside the buffer.
            int limit = Math.min(read.getValue() - 256, window - 256);
            // The search starts at 64, past the DOS header area. For a signature at 0x100, the
            // machine field is at 0x104, the section count at 0x106, the optional header size at
            // 0x114, and the magic at 0x118, where the optional header begins 24 bytes after the
            // signature.
            for (int offset = 64; offset < limit; offset += 4) {
                if ((buffer.getByte(offset) & 255) != 'P'
                        || (buffer.getByte(offset + 1) & 255) != 'E'
                        || buffer.getByte(offset + 2) != 0
                        || buffer.getByte(offset + 3) != 0) continue;
                int machine = buffer.getShort(offset + 4) & 0xffff;
                int sections = buffer.getShort(offset + 6) & 0xffff;
                int optionalSize = buffer.getShort(offset + 20) & 0xffff;
                int magic = buffer.getShort(offset + 24) & 0xffff;
                boolean validMachine = machine == 0x8664 || machine == 0x014c
                    || machine == 0xaa64;
                if (validMachine && sections >= 2 && sections <= 96
                        && optionalSize >= 96 && optionalSize <= 768
                        && (magic == 0x10b || magic == 0x20b)) return true;
            }
        } catch (Throwable ignored) {
        }
        // Also reached after any read exception, which the empty catch swallows.
        return false;
    }

    /**
     * Linear search over module ranges, with unsigned bounds taken from Range.contains.
     */
    private static boolean inRanges(long value, List<Range> ranges) {
        for (Range range : ranges) if (range.contains(value)) return true;
        return false;
    }

    private static Pointer pointer(long value) {
        // Address 0 maps to Pointer.NULL instead of a Pointer wrapping zero.
        return value == 0L ? Pointer.NULL : new Pointer(value);
    }

    private static boolean isWindows() {
        // A missing os.name defaults to an empty string, which counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Prints the evidence, then calls halt, which skips shutdown hooks that System.exit would run.
     */
    private static void terminate(String evidence) {
        System.err.println("[MelreTro] Native istemci bütünlüğü bozuldu ("
            + evidence + ").");
        Runtime.getRuntime().halt(74);
    }

    /**
     * Runs an immediate scan with the thread guard, exiting with status 2 on a finding and
     * printing a clean message otherwise.
     */
    public static void main(String[] args) {
        String evidence = scan(true);
        if (evidence != null) {
            System.err.println("MANUAL-MAP TEST FAILED: " + evidence);
            System.exit(2);
        }
        System.out.println("MANUAL-MAP TEST CLEAN");
    }

    /**
     * The range is half-open and compared as unsigned, so addresses with the top bit set still
     * order correctly.
     */
    private record Range(long start, long end) {
        boolean contains(long value) {
            return Long.compareUnsigned(value, start) >= 0
                && Long.compareUnsigned(value, end) < 0;
        }
    }

    private interface NtDll extends StdCallLibrary {
        /**
         * Binds NtQueryInformationThread from ntdll with JNA's default Win32 options.
         */
        NtDll INSTANCE = Native.load("ntdll", NtDll.class, W32APIOptions.DEFAULT_OPTIONS);

        int NtQueryInformationThread(WinNT.HANDLE thread, int infoClass, Pointer info,
            int length, IntByReference returned);
    }
}
