/*
 * Builds a modal dialog with two tabs: a store tab that searches mods through MelreTroMods on a
 * background thread and lists them with install buttons, and an installed tab that lists the
 * records MelreTroMods.kayitOku reads from the game directory, with remove buttons. goster must
 * run first, since it creates every view the other methods write to, then shows the dialog and
 * opens the store tab. Search, install and icon downloads run on plain threads, and each view
 * update is posted back through the main-thread handler, where the mode flag and a generation
 * counter drop stale results.
 */
package net.melretro;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kdt.pojavlaunch.Tools;

/** Minimal Modrinth-style mod discovery for MelreTro. */
public final class MelreTroModsDialog {
    /**
     * Fixed palette shared by every view built below; selected, installed and error states switch
     * between these constants.
     */
    private static final int BG = Color.parseColor("#0d1016");
    private static final int KART = Color.parseColor("#161b23");
    private static final int YAZI = Color.parseColor("#eef3f8");
    private static final int YAZI_2 = Color.parseColor("#8aa0b2");
    private static final int YAZI_3 = Color.parseColor("#5a6570");
    private static final int VURGU = Color.parseColor("#cbd6df");
    private static final int YESIL = Color.parseColor("#8fc9a0");
    private static final int KIRMIZI = Color.parseColor("#e08a8a");

    private final Context ctx;
    private final File gameDir;
    /**
     * Main-looper handler: background threads post all view changes here, and the search box's
     * debounce timer is scheduled on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Button sekmeMagaza, sekmeKurulu;
    private EditText ara;
    private LinearLayout liste;
    private TextView durum;
    /**
     * Read by the debounced search and by search callbacks, so work that finishes after the user
     * switches to the installed tab leaves the list alone.
     */
    private boolean magazaModu = true;
    /**
     * Generation counter for searches. Each magazaAra call increments it, and a result is shown
     * only if its captured value still matches, so an older, slower response cannot overwrite a
     * newer one.
     */
    private int nesil = 0;

    public MelreTroModsDialog(Context ctx) {
        this.ctx = ctx;
        // The game directory is fixed at construction and used for every install, removal and
        // installed-record read.
        this.gameDir = new File(Tools.DIR_GAME_NEW);
    }

    /**
     * Must be called on the main thread, because it creates views and the dialog directly;
     * afterwards the fields below are non-null for the other methods.
     */
    public void goster() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        root.setPadding(dp(16), dp(14), dp(16), dp(10));

        TextView baslik = new TextView(ctx);
        baslik.setText("Modlar");
        baslik.setTextColor(YAZI);
        baslik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        baslik.setTypeface(baslik.getTypeface(), Typeface.BOLD);
        root.addView(baslik);

        TextView aciklama = new TextView(ctx);
        aciklama.setText("Modrinth'in tamamında arama yapabilirsin. Sunucu kurallarına aykırı modlar (hile, x-ray, radar, freecam) listede çıkmaz.");
        aciklama.setTextColor(YAZI_3);
        aciklama.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        aciklama.setPadding(0, dp(4), 0, dp(10));
        root.addView(aciklama);

        LinearLayout sekmeler = new LinearLayout(ctx);
        sekmeler.setOrientation(LinearLayout.HORIZONTAL);
        sekmeMagaza = sekme("Mağaza", true);
        sekmeKurulu = sekme("Kurulu", false);
        sekmeMagaza.setOnClickListener(v -> sekmeSec(true));
        sekmeKurulu.setOnClickListener(v -> sekmeSec(false));
        sekmeler.addView(sekmeMagaza);
        sekmeler.addView(bosluk(dp(8)));
        sekmeler.addView(sekmeKurulu);
        root.addView(sekmeler);

        ara = new EditText(ctx);
        ara.setHint("Mod ara:  shader, harita, envanter, zoom…");
        ara.setHintTextColor(YAZI_3);
        ara.setTextColor(YAZI);
        ara.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        ara.setSingleLine(true);
        ara.setBackground(yuvarlak(Color.parseColor("#1b212b"), dp(10)));
        ara.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lpAra = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpAra.topMargin = dp(10);
        ara.setLayoutParams(lpAra);
        ara.addTextChangedListener(new TextWatcher() {
            private Runnable bekle;
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Debounces typing: each edit cancels the pending search and schedules a new one 400
            // ms later, so only a pause in typing reaches the network. It does not run once the
            // installed tab is shown; going back to the store searches the box's text.
            public void afterTextChanged(Editable s) {
                if (bekle != null) ui.removeCallbacks(bekle);
                final String metin = s.toString();
                bekle = () -> { if (magazaModu) magazaAra(metin); };
                ui.postDelayed(bekle, 400);
            }
        });
        root.addView(ara);

        durum = new TextView(ctx);
        durum.setTextColor(YAZI_2);
        durum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        durum.setPadding(0, dp(10), 0, dp(6));
        root.addView(durum);

        liste = new LinearLayout(ctx);
        liste.setOrientation(LinearLayout.VERTICAL);
        ScrollView sc = new ScrollView(ctx);
        sc.addView(liste);
        sc.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(360)));
        root.addView(sc);

        // No click listener is set, so the button only dismisses the dialog; background threads
        // that are still running are not stopped by closing it.
        new AlertDialog.Builder(ctx)
            .setView(root)
            .setPositiveButton("Kapat", null)
            .create()
            .show();

        // Called last because sekmeSec reads ara and magazaAra writes durum and liste, all of
        // which must already exist.
        sekmeSec(true);
    }

    /**
     * Switching tabs always reloads: the store tab searches again with whatever text is in the box
     * (an empty string when nothing is typed), and the installed tab rereads the records from
     * disk.
     */
    private void sekmeSec(boolean magaza) {
        magazaModu = magaza;
        sekmeStil(sekmeMagaza, magaza);
        sekmeStil(sekmeKurulu, !magaza);
        // The search box is hidden on the installed tab; its debounce still fires, but the
        // magazaModu check makes it do nothing there.
        ara.setVisibility(magaza ? View.VISIBLE : View.GONE);
        if (magaza) magazaAra(ara.getText().toString());
        else kuruluGoster();
    }

    private Button sekme(String metin, boolean secili) {
        Button b = new Button(ctx);
        b.setText(metin);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setPadding(dp(18), dp(6), dp(18), dp(6));
        // Both minimum widths are cleared so the tab button wraps its label instead of using the
        // platform's default button width.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        sekmeStil(b, secili);
        return b;
    }

    private void sekmeStil(Button b, boolean secili) {
        b.setBackground(yuvarlak(secili ? Color.parseColor("#2a323e") : Color.TRANSPARENT, dp(9)));
        b.setTextColor(secili ? YAZI : YAZI_2);
    }

    // ─── Mağaza ──
    private void magazaAra(String sorgu) {
        // Taking the new generation before the thread starts means any result still in flight from
        // an earlier call now fails the n != nesil check.
        final int n = ++nesil;
        durum.setText("Aranıyor…");
        durum.setTextColor(YAZI_2);
        liste.removeAllViews();
        new Thread(() -> {
            try {
                // Runs on the worker thread. Any exception, network or parse, lands in the catch
                // below and shows the connection message instead of a list.
                List<MelreTroMods.Hit> hits = MelreTroMods.ara(sorgu, 0, "", "relevance");
                ui.post(() -> {
                    // Drops this result if a newer search started or the installed tab is now
                    // showing.
                    if (n != nesil || !magazaModu) return;
                    liste.removeAllViews();
                    if (hits.isEmpty()) {
                        durum.setText(TextUtils.isEmpty(sorgu) ? "Sonuç yok." : "\"" + sorgu + "\" için sonuç bulunamadı.");
                        return;
                    }
                    durum.setText(hits.size() + " mod bulundu");
                    // Installed records are read once per result set, on the main thread, so each
                    // row can mark mods that are already installed.
                    List<MelreTroMods.Kurulu> kurulu = MelreTroMods.kayitOku(gameDir);
                    for (MelreTroMods.Hit h : hits) liste.addView(magazaSatiri(h, kurulu));
                });
            } catch (Throwable t) {
                ui.post(() -> {
                    if (n != nesil || !magazaModu) return;
                    durum.setText("Mağazaya ulaşılamadı. Bağlantını kontrol edip tekrar dene.");
                });
            }
        }, "nc-mod-ara").start();
    }

    /**
     * One store card: icon tile, title, two-line description, download count and an install button
     * whose starting state comes from the installed records.
     */
    private View magazaSatiri(MelreTroMods.Hit h, List<MelreTroMods.Kurulu> kurulu) {
        LinearLayout satir = kartSatiri();
        satir.addView(ikon(h.id, h.title, 40));

        LinearLayout yazilar = new LinearLayout(ctx);
        yazilar.setOrientation(LinearLayout.VERTICAL);
        yazilar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView baslik = new TextView(ctx);
        baslik.setText(h.title);
        baslik.setTextColor(YAZI);
        baslik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        baslik.setTypeface(baslik.getTypeface(), Typeface.BOLD);
        yazilar.addView(baslik);
        TextView alt = new TextView(ctx);
        alt.setText(h.description);
        alt.setTextColor(YAZI_2);
        alt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        alt.setMaxLines(2);
        alt.setEllipsize(TextUtils.TruncateAt.END);
        yazilar.addView(alt);
        TextView istatistik = new TextView(ctx);
        istatistik.setText(formatCount(h.downloads) + " indirme");
        istatistik.setTextColor(YAZI_3);
        istatistik.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        yazilar.addView(istatistik);
        satir.addView(yazilar);

        Button kur = new Button(ctx);
        boolean isKurulu = MelreTroMods.kuruluMu(kurulu, h.id);
        kur.setText(isKurulu ? "Kurulu" : "Kur");
        kur.setAllCaps(false);
        kur.setEnabled(!isKurulu);
        kur.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        kur.setMinWidth(dp(84));
        kur.setBackground(yuvarlak(isKurulu ? Color.parseColor("#243028") : VURGU, dp(9)));
        kur.setTextColor(isKurulu ? YESIL : Color.parseColor("#0c0f13"));
        kur.setOnClickListener(v -> {
            // Disabled at once so repeated taps cannot start a second install thread for the same
            // mod while the first one runs.
            kur.setEnabled(false);
            kur.setText("…");
            new Thread(() -> {
                // MelreTroMods.kur returns an empty string on success and an error message
                // otherwise; this branch assumes it never returns null.
                String hata = MelreTroMods.kur(gameDir, h.id);
                ui.post(() -> {
                    // On success the button stays disabled with the installed style; on failure it
                    // is re-enabled so the user can retry, and the message turns red.
                    if (hata.isEmpty()) {
                        kur.setText("Kurulu");
                        kur.setBackground(yuvarlak(Color.parseColor("#243028"), dp(9)));
                        kur.setTextColor(YESIL);
                        durum.setText(h.title + " kuruldu.");
                        durum.setTextColor(YAZI_2);
                    } else {
                        kur.setEnabled(true);
                        kur.setText("Kur");
                        durum.setText(h.title + ": " + hata);
                        durum.setTextColor(KIRMIZI);
                    }
                });
            }, "nc-mod-kur").start();
        });
        satir.addView(kur);
        return satir;
    }

    // ─── Kurulu ──
    private void kuruluGoster() {
        liste.removeAllViews();
        durum.setTextColor(YAZI_2);
        List<MelreTroMods.Kurulu> list = MelreTroMods.kayitOku(gameDir);
        if (list.isEmpty()) {
            durum.setText("Henüz mod kurmadın. Mağaza sekmesinden ekleyebilirsin.");
            return;
        }
        durum.setText(list.size() + " mod kurulu");
        for (MelreTroMods.Kurulu m : new ArrayList<>(list)) {
            LinearLayout satir = kartSatiri();
            satir.addView(ikon(m.projectId, m.title, 34));
            LinearLayout yazilar = new LinearLayout(ctx);
            yazilar.setOrientation(LinearLayout.VERTICAL);
            yazilar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView ad = new TextView(ctx);
            // Records flagged auto get an extra label after the title, so they stand apart from
            // mods the user picked.
            ad.setText(m.title + (m.auto ? "   (bağımlılık)" : ""));
            ad.setTextColor(YAZI);
            ad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ad.setTypeface(ad.getTypeface(), Typeface.BOLD);
            yazilar.addView(ad);
            TextView v = new TextView(ctx);
            // Size is shown only when positive, so records without a stored size show just the
            // version.
            v.setText("v" + m.versionNumber + (m.size > 0 ? "  ·  " + formatMegabytes(m.size) : ""));
            v.setTextColor(YAZI_3);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            yazilar.addView(v);
            satir.addView(yazilar);
            Button kaldir = new Button(ctx);
            kaldir.setText("Kaldır");
            kaldir.setAllCaps(false);
            kaldir.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            kaldir.setMinWidth(dp(84));
            kaldir.setBackground(yuvarlak(Color.parseColor("#232a34"), dp(9)));
            kaldir.setTextColor(YAZI_2);
            kaldir.setOnClickListener(v2 -> {
                // Removal runs synchronously on the main thread, then the tab is rebuilt so the
                // count and rows reflect the new record list.
                MelreTroMods.kaldir(gameDir, m.projectId);
                kuruluGoster();
            });
            satir.addView(kaldir);
            liste.addView(satir);
        }
    }

    // ─── Yardımcılar ──
    private View ikon(String key, String title, int boyutDp) {
        final int boyutPx = dp(boyutDp);
        FrameLayout fr = new FrameLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(boyutPx, boyutPx);
        lp.rightMargin = dp(10);
        fr.setLayoutParams(lp);
        // The tint comes from the key when present, otherwise from the title, so the same mod
        // always gets the same color.
        fr.setBackground(yuvarlak(tonRengi(key != null && !key.isEmpty() ? key : title), dp(10)));

        TextView yazi = new TextView(ctx);
        // Uses the upper-cased first character of the title, or "?" for a null or empty title.
        yazi.setText(title != null && !title.isEmpty() ? title.substring(0, 1).toUpperCase(java.util.Locale.ROOT) : "?");
        yazi.setTextColor(Color.argb(235, 255, 255, 255));
        yazi.setTextSize(TypedValue.COMPLEX_UNIT_SP, boyutDp / 2.2f);
        yazi.setGravity(android.view.Gravity.CENTER);
        yazi.setLayoutParams(new FrameLayout.LayoutParams(boyutPx, boyutPx));
        fr.addView(yazi);

        final ImageView img = new ImageView(ctx);
        img.setLayoutParams(new FrameLayout.LayoutParams(boyutPx, boyutPx));
        img.setVisibility(View.GONE);
        fr.addView(img);

        // Without a key no download is tried and the placeholder stays. The post does not check
        // nesil, so an icon can land on a row that has already been removed from the list.
        if (key != null && !key.isEmpty()) {
            new Thread(() -> {
                Bitmap b = ikonIndir(key, boyutPx);
                if (b == null) return;
                ui.post(() -> {
                    img.setImageBitmap(b);
                    img.setVisibility(View.VISIBLE);
                });
            }, "nc-mod-ikon").start();
        }
        return fr;
    }

    /**
     * Runs on a worker thread. It returns null on a non-200 status, an undecodable body or any
     * exception, otherwise a bitmap scaled to px by px with filtering; the connection is
     * disconnected in every case.
     */
    private Bitmap ikonIndir(String key, int px) {
        HttpURLConnection c = null;
        try {
            URL u = new URL("https://icons.example/api/mods/icon/" + key + ".png?v=2");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != 200) return null;
            Bitmap b = BitmapFactory.decodeStream(c.getInputStream());
            if (b == null) return null;
            return Bitmap.createScaledBitmap(b, px, px, true);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Hashes the string (seed 7, multiplier 31) into a hue between 0 and 359 at fixed saturation
     * and value. Example: "a" gives 7*31+97 = 314, so the hue is 314. A null or empty string keeps
     * h = 7, so the hue is 7.
     */
    private static int tonRengi(String s) {
        int h = 7;
        for (int i = 0; i < (s == null ? 0 : s.length()); i++) h = h * 31 + s.charAt(i);
        // h can overflow and go negative; the remainder then lies in -359..359, and abs brings it
        // back into 0..359.
        float[] hsv = { Math.abs(h % 360), 0.32f, 0.42f };
        return Color.HSVToColor(hsv);
    }

    /**
     * Shared card container for store and installed rows: a horizontal, vertically centered layout
     * with an 8dp gap below each card.
     */
    private LinearLayout kartSatiri() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(android.view.Gravity.CENTER_VERTICAL);
        l.setBackground(yuvarlak(KART, dp(12)));
        l.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        l.setLayoutParams(lp);
        return l;
    }

    /**
     * Filled rounded-rectangle background; r is in pixels, so callers pass dp() values.
     */
    private GradientDrawable yuvarlak(int renk, int r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(renk);
        g.setCornerRadius(r);
        return g;
    }

    private View bosluk(int genislik) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(genislik, 1));
        return v;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncating toward
     * zero.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Compact count with the Turkish locale, so the decimal separator is a comma: 1,500,000 gives
     * "1,5M", 2,500 gives "2,5B", and values under 1,000 print as is.
     */
    private static String formatCount(long n) {
        if (n >= 1_000_000) return String.format(java.util.Locale.forLanguageTag("tr"), "%.1fM", n / 1_000_000d);
        if (n >= 1_000) return String.format(java.util.Locale.forLanguageTag("tr"), "%.1fB", n / 1_000d);
        return String.valueOf(n);
    }

    /**
     * Bytes to mebibytes with one decimal and a comma separator: 1,572,864 bytes gives "1,5 MB".
     */
    private static String formatMegabytes(long b) {
        return String.format(java.util.Locale.forLanguageTag("tr"), "%.1f MB", b / (1024d * 1024d));
    }
}
