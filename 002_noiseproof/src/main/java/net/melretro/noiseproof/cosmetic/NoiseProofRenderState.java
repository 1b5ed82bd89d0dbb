package net.melretro.noiseproof.cosmetic;

/** Oyuncu render durumuna (class_10055) mixin ile eklenen kullanıcı adı. */
public interface NoiseProofRenderState {
    String noiseproof$getUsername();

    void noiseproof$setUsername(String username);
}
