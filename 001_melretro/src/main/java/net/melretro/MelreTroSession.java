/*
 * Stores one user session in private SharedPreferences: the username and key version in plain
 * form, and the ak string encrypted with an AES-GCM key held in the Android Keystore and created
 * on first use. It works only on API 23 and later; below that, kaydet does nothing and oku returns
 * null. When saving or decrypting fails, the stored entries are cleared, so callers only ever see
 * a full record or null.
 */
package net.melretro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keystore'a sarılı MelreTro oturumu.
 */
public final class MelreTroSession {
    private static final String TAG = "MelreTro";
    private static final String PREFS = "melretro_session";
    private static final String KEY_ALIAS = "melretro_session_key";
    private static final String K_USER = "user";
    private static final String K_AK = "ak";
    private static final String K_KV = "kv";

    private MelreTroSession() {
    }

    /**
     * KeyGenParameterSpec and Keystore-backed AES keys need API 23, which is why every other path
     * checks this first.
     */
    public static boolean destekleniyor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Oturumu kaydeder. Daha önce saklanan oturumu ezer. */
    public static void kaydet(Context context, String user, String ak, int mevcutSurum) {
        if (!destekleniyor()) {
            return;
        }
        try {
            String sifreli = sifrele(ak);
            prefs(context).edit()
                    .putString(K_USER, user)
                    .putString(K_AK, sifreli)
                    .putInt(K_KV, mevcutSurum)
                    .apply();
            Log.i(TAG, "oturum kaydedildi: " + user);
        } catch (Throwable t) {
            Log.w(TAG, "oturum kaydedilemedi: " + t);
            temizle(context);
        }
    }

    /**
     * Returns null when unsupported, when either the username or the ciphertext is missing, or
     * when decryption fails; in that last case the stored entries are also deleted.
     */
    public static Kayit oku(Context context) {
        if (!destekleniyor()) {
            return null;
        }
        SharedPreferences sp = prefs(context);
        String user = sp.getString(K_USER, null);
        String sifreli = sp.getString(K_AK, null);
        if (user == null || sifreli == null) {
            return null;
        }
        try {
            // An absent key version reads as 1.
            return new Kayit(user, coz(sifreli), sp.getInt(K_KV, 1));
        } catch (Throwable t) {
            Log.w(TAG, "oturum cozulemedi, siliniyor: " + t);
            temizle(context);
            return null;
        }
    }

    /**
     * Clears every entry in this prefs file; the Keystore key itself is kept and reused by the
     * next save.
     */
    public static void temizle(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Reuses the key under the alias when it exists, otherwise generates one. load(null) must run
     * before the Keystore can be queried.
     */
    private static SecretKey anahtar() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return gen.generateKey();
    }

    // çıktı: [1 bayt iv uzunluğu][iv][şifreli metin]
    private static String sifrele(String ak) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, anahtar());
        byte[] iv = c.getIV();
        byte[] sifreli = c.doFinal(ak.getBytes(StandardCharsets.UTF_8));
        // Example: with a 12-byte IV and a 5-byte UTF-8 input, doFinal returns 5 bytes plus a
        // 16-byte tag, giving a packet of 1+12+21 = 34 bytes before Base64.
        byte[] paket = new byte[1 + iv.length + sifreli.length];
        paket[0] = (byte) iv.length;
        System.arraycopy(iv, 0, paket, 1, iv.length);
        System.arraycopy(sifreli, 0, paket, 1 + iv.length, sifreli.length);
        return Base64.encodeToString(paket, Base64.NO_WRAP);
    }

    private static String coz(String b64) throws Exception {
        byte[] paket = Base64.decode(b64, Base64.NO_WRAP);
        // The length byte is masked so it reads as 0..255 rather than a negative value.
        int ivUzunluk = paket[0] & 0xff;
        byte[] iv = new byte[ivUzunluk];
        System.arraycopy(paket, 1, iv, 0, ivUzunluk);
        byte[] sifreli = new byte[paket.length - 1 - ivUzunluk];
        System.arraycopy(paket, 1 + ivUzunluk, sifreli, 0, sifreli.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used when encrypting. doFinal checks the tag
        // and throws on a mismatch or a different key, which oku treats as a broken session.
        c.init(Cipher.DECRYPT_MODE, anahtar(), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(sifreli), StandardCharsets.UTF_8);
    }

    /**
     * Immutable result of oku, holding the username, the decrypted ak and the key version exactly
     * as stored.
     */
    public static final class Kayit {
        public final String username;
        public final String ak;
        public final int keyVersion;

        Kayit(String username, String ak, int keyVersion) {
            this.username = username;
            this.ak = ak;
            this.keyVersion = keyVersion;
        }
    }
}
