/*
 * Carries the server's skills packet on the noiseproof:skills channel as one opaque byte array;
 * CODEC copies the bytes in and out unchanged and leaves parsing to SkillHud.
 */
package net.melretro.noiseproof.skill;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Sunucunun "noiseproof:skills" paketi; ham baytları SkillHud çözer. */
public record SkillPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<SkillPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("noiseproof", "skills"));
    /** Paketin kalan bütün baytları tek parça olarak taşınır. */
    public static final class_9139<class_2540, SkillPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_52983(payload.data()),
            buf -> {
                // Sized to readableBytes(), so the packet body must end where this payload ends;
                // an empty body gives a zero-length array.
                byte[] data = new byte[buf.readableBytes()];
                buf.method_52979(data);
                return new SkillPayload(data);
            });

    @Override
    public class_8710.class_9154<SkillPayload> method_56479() {
        return ID;
    }
}
