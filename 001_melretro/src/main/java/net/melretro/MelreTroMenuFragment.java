/*
 * Fragment built from fragment_melretro_menu that wires the post-login menu buttons once its view
 * exists. The play button prepares the Java runtime on a worker thread and, only if that succeeds,
 * sets the ExtraCore value launch_game to true; the launch itself is not started here. Server
 * status is polled by a self-rescheduling Runnable on a main-looper Handler, running from onResume
 * until onPause. The RAM dialog maps a SeekBar with 128 MB steps onto a range derived from device
 * memory. It stores the choice both in preferences and in LauncherPreferences.PREF_RAM_ALLOCATION.
 */
package net.melretro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.kdt.pojavlaunch.R;
import net.kdt.pojavlaunch.Tools;
import net.kdt.pojavlaunch.extra.ExtraCore;
import net.kdt.pojavlaunch.prefs.LauncherPreferences;
import net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/**
 * MelreTro giris sonrasi menu paneli: oyna, hesap, sunucu durumu,
 * mod listesi ve RAM ayari.
 *
 * Veri akisi:
 *  - Oyna: Java ortami hazirlanir, gerekirse profile yazilir, sonra oyun baslatilir.
 *  - Sunucu durumu /api/status ucundan periyodik cekilir (yalniz gosterim).
 *  - Cikis oturumu kapatip login ekranina döner.
 */
public class MelreTroMenuFragment extends Fragment {

    public static final String TAG = "MelreTroMenuFragment";

    /** Durum gostergesi yenileme araligi (yalniz gosterim, hafif istek). */
    private static final long DURUM_ARALIK_MS = 60_000L;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onViewCreated and null before the view exists, which the status callback checks.
     */
    @Nullable private TextView mPlayerCount;
    @Nullable private TextView mStatus;
    @Nullable private TextView mWelcome;

    /**
     * Each run starts a fetch and posts itself again after 60_000 ms, which is one minute. That
     * minute counts from the start of the previous fetch, since the repost does not wait for the
     * response. The loop ends only when removeCallbacks runs in onPause or onResume.
     */
    private final Runnable mDurumGorevi = new Runnable() {
        @Override
        public void run() {
            durumYenile();
            mHandler.postDelayed(this, DURUM_ARALIK_MS);
        }
    };

    public MelreTroMenuFragment() {
        // Gorunum fragment_melretro_menu duzeninden kurulur.
        super(R.layout.fragment_melretro_menu);
    }

    @Override
    public void onViewCreated(@NonNull final View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);

        mPlayerCount = v.findViewById(R.id.nc_player_count);
        mWelcome = v.findViewById(R.id.nc_welcome);
        mStatus = v.findViewById(R.id.nc_status);

        String kim = MelreTro.getUsername();
        // A null username leaves the greeting empty instead of showing null.
        mWelcome.setText(kim != null ? "Hoş geldin, " + kim : "");

        final View play = v.findViewById(R.id.nc_play);
        play.setOnClickListener(view -> {
            // Cift-tik/cift-baslatim korumasi: zaten hazirlaniyorsa gelen
            // tiklamalari yok say; hazirlik bitince buton yeniden etkinlesir.
            if (!play.isEnabled()) return;
            // The button is disabled before the worker starts and re-enabled on both the success
            // and the error path, unless the view is gone by then.
            play.setEnabled(false);
            mStatus.setText("Java ortamı ve cihaz uyumluluğu denetleniyor…");
            // The application context and host activity are taken on the main thread before the
            // worker starts. requireContext and requireActivity throw once the fragment is
            // detached.
            final android.content.Context app =
                    requireContext().getApplicationContext();
            final Activity host = requireActivity();
            new Thread(() -> {
                String hata = null;
                try {
                    // Profiles are reloaded on each tap, so the current profile matches what is
                    // stored at that moment.
                    LauncherProfiles.load();
                    MinecraftProfile profil =
                            LauncherProfiles.getCurrentProfile();
                    String runtime =
                            MelreTro.ensureRuntimeForLaunch(app, profil, 21);
                    if (!runtime.equals(Tools.getSelectedRuntime(profil))) {
                        profil.javaDir = "amethyst://" + runtime;
                        LauncherProfiles.write();
                    }
                } catch (Exception e) {
                    // The exception's message is shown as is; an exception with no message falls
                    // back to a generic hint about launcher settings.
                    hata = e.getMessage() != null
                            ? e.getMessage()
                            : "Java ortamı hazırlanamadı. Launcher ayarlarını kontrol et.";
                }
                final String gosterilecek = hata;
                host.runOnUiThread(() -> {
                    // Drops the result if the fragment was detached or its view recreated since
                    // the tap, so a stale play button or status label is never touched.
                    if (!isAdded() || getView() != v) return;
                    play.setEnabled(true);
                    if (gosterilecek != null) {
                        mStatus.setText(gosterilecek);
                        return;
                    }
                    mStatus.setText("Hazırlanıyor…");
                    // The launch is requested by publishing a value through ExtraCore rather than
                    // by calling a launch method here.
                    ExtraCore.setValue("launch_game", true);
                });
            }, "nc-launch-prepare").start();
        });

        v.findViewById(R.id.nc_logout).setOnClickListener(view -> cikisYap());
        v.findViewById(R.id.nc_update).setOnClickListener(view ->
                MelreTroUpdate.check(getActivity(), true));

        v.findViewById(R.id.nc_link_mods).setOnClickListener(view -> modlariGoster());
        v.findViewById(R.id.nc_link_ram).setOnClickListener(view -> ramAyari());
        v.findViewById(R.id.nc_link_site).setOnClickListener(view -> ac("https://portal.example"));
        v.findViewById(R.id.nc_link_shop).setOnClickListener(view -> ac("https://portal.example/magaza"));
        v.findViewById(R.id.nc_link_discord).setOnClickListener(view ->
                ac("https://discord.gg/INVITE_CODE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kurulum onayi bekleyen bir guncelleme varsa yeniden ac
        if (getActivity() != null) {
            MelreTroUpdate.resumeInstall(getActivity());
            // Sessiz guncelleme denetimi.
            MelreTroUpdate.check(getActivity(), false);
        }
        // Removing first keeps repeated onResume calls from stacking two polling loops. Posting
        // without delay runs the first fetch at once instead of after a minute.
        mHandler.removeCallbacks(mDurumGorevi);
        mHandler.post(mDurumGorevi);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fetch already in flight can still call back after this, which is why the callback
        // checks isAdded.
        mHandler.removeCallbacks(mDurumGorevi);
    }

    // ── Sunucu durumu (yalniz gosterim) ────────────────────────────────
    private void durumYenile() {
        MelreTroApi.fetchStatus(s -> {
            // The callback arrives on the main thread through MelreTroApi's handler, possibly
            // after the fragment was removed. Any failure arrives as up=false and shows as
            // offline.
            if (!isAdded() || mPlayerCount == null) return;
            if (s.up) {
                mPlayerCount.setText("● " + s.online + " oyuncu çevrimiçi");
                mPlayerCount.setTextColor(getResources().getColor(R.color.nc_online));
            } else {
                mPlayerCount.setText("● Sunucu çevrimdışı");
                mPlayerCount.setTextColor(getResources().getColor(R.color.nc_error));
            }
        });
    }

    private void ac(String url) {
        if (getActivity() != null) Tools.openURL(getActivity(), url);
    }

    // ── Mod listesi dialogu ───────────────────────────
    private void modlariGoster() {
        if (getActivity() == null) return;
        new MelreTroModsDialog(getActivity()).goster();
    }

    // ── RAM ayarı — cihaz toplam RAM'ine göre slider ───────────────────────
    private void ramAyari() {
        if (getActivity() == null) return;

        android.app.ActivityManager am = (android.app.ActivityManager)
                getActivity().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes, so 4 GiB gives 4294967296 / 1048576 = 4096 MB.
        final int totalMb = (int) (mi.totalMem / (1024 * 1024));
        // Üst sınır: toplam RAM'in yarısı, en az 768 MB. Alt sınır 512 MB.
        final int ust      = Math.max(768, totalMb / 2);
        // ust is half the device total but at least 768: 4096 MB gives 2048, while 1200 MB gives
        // 600, raised to 768. The stored preference is then clamped into alt..ust, so with ust
        // 2048 a stored 4000 becomes 2048 and a stored 256 becomes 512.
        final int alt      = 512;
        // Başlangıç değeri alt ↔ üst aralığına sıkıştırılır.
        int baslangic = Math.max(alt, Math.min(ust, LauncherPreferences.PREF_RAM_ALLOCATION));

        // Dialog içeriği — büyük başlık + slider + bilgi metni.
        android.widget.LinearLayout kutu = new android.widget.LinearLayout(getActivity());
        kutu.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        kutu.setPadding(pad, pad, pad, pad);

        final android.widget.TextView etiket = new android.widget.TextView(getActivity());
        etiket.setText(baslangic + " MB");
        etiket.setTextSize(18);
        etiket.setGravity(android.view.Gravity.CENTER);

        android.widget.TextView bilgi = new android.widget.TextView(getActivity());
        bilgi.setText("Cihaz toplamı: " + totalMb + " MB\n"
                + "Önerilen: " + Math.min(ust, 3072) + " MB civarı.\n"
                + "Çok yüksek değer oyunun aniden kapanmasına yol açar.");
        bilgi.setTextSize(12);
        bilgi.setPadding(0, pad / 2, 0, 0);

        final android.widget.SeekBar slider = new android.widget.SeekBar(getActivity());
        // Slider max 128 MB adımlarıyla 512'den üst değere kadar.
        slider.setMax((ust - alt) / 128);
        // The start value is floored to a step as well: 1000 MB gives (1000-512)/128 = 3, a thumb
        // position of 896 MB.
        slider.setProgress((baslangic - alt) / 128);
        slider.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar s, int p, boolean fromUser) {
                // Progress p maps to alt + p*128, so p=4 shows 1024 MB.
                etiket.setText((alt + p * 128) + " MB");
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar s) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar s) {}
        });

        kutu.addView(etiket);
        kutu.addView(slider);
        kutu.addView(bilgi);

        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle("RAM ayarı")
                .setView(kutu)
                .setPositiveButton("Kaydet", (dialog, which) -> {
                    // The value is recomputed from the slider with the same alt + p*128 mapping,
                    // not read from the label text.
                    int secilen = alt + slider.getProgress() * 128;
                    // Tercihe yaz ve bellekteki değeri güncelle.
                    LauncherPreferences.DEFAULT_PREF.edit()
                            .putInt("allocation", secilen)
                            .apply();
                    // Updating the static field as well lets the running process use the new value
                    // without reloading preferences.
                    LauncherPreferences.PREF_RAM_ALLOCATION = secilen;
                    mStatus.setText("RAM " + secilen + " MB olarak ayarlandı.");
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    private void cikisYap() {
        if (getActivity() == null) return;
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle("Çıkış yap")
                .setMessage("Hesabından çıkmak istediğine emin misin?")
                .setPositiveButton("Çıkış yap", (dialog, which) -> {
                    // After logout the login activity is started and the host activity finished,
                    // so Back does not return to this menu.
                    MelreTro.logoutAndForget(getActivity().getApplicationContext());
                    Intent intent = new Intent(getActivity(), MelreTroLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().finish();
                })
                .setNegativeButton("Vazgeç", null)
                .show();
    }
}
