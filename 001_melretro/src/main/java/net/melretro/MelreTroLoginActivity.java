/*
 * Builds the login screen in code and jumps straight to LauncherActivity when MelreTro already
 * reports a login. The silent session resume and the button login both run MelreTro calls on a
 * plain background thread and come back with runOnUiThread. Each call returns null on success or
 * an error text to show. While a call runs, the login button is disabled; only the error path
 * re-enables it, because success finishes the activity. The bottom links open site pages in a
 * browser, except the update link, which starts an update check instead.
 */
package net.melretro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.kdt.pojavlaunch.R;

/**
 * Giris ekrani. Giris yapmamis kullaniciyi burada karsilar; giris basarili
 * olunca LauncherActivity'ye gecilir.
 *
 * Ekran dogrudan kod ile cizilir. Kayit ve sifre sifirlama icin sitedeki
 * sayfalar tarayicida acilir.
 *
 * Otomatik giris: kayitli oturum varsa (MelreTroSession) baslangicta
 * arka planda MelreTro.resume ile yenilenir; basariliysa kullanici
 * dogrudan launcher'a gecer, degilse hata mesaji ile form gosterilir.
 */
public class MelreTroLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Oturum zaten vardir → asla formu gosterme, dogrudan oyuna gec.
        if (MelreTro.isLoggedIn()) {
            // Returning before setContentView means no form is built or flashed when a session is
            // already active.
            goLauncher();
            return;
        }

        // dp converts density-independent units to pixels, so at density 2.0 this padding is 48
        // px.
        int pad = dp(24);

        // ── Duz ekran: ustte amblem, altta giris formu ──
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.parseColor("#0e0f13"));

        // Amblem üstte, drawable kaynagindan.
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.melretro_icon);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams logoLp =
                new LinearLayout.LayoutParams(dp(112), dp(112));
        logoLp.bottomMargin = dp(12);
        root.addView(logo, logoLp);

        // Buyuk yazi markasi.
        TextView brand = new TextView(this);
        brand.setText("MelreTro");
        brand.setTextSize(30);
        brand.setTextColor(Color.parseColor("#aab9c5"));
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(0, 0, 0, dp(6));

        TextView sub = new TextView(this);
        sub.setText("Hesabınla giriş yap");
        sub.setTextSize(14);
        sub.setTextColor(Color.parseColor("#9aa0aa"));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, dp(24));

        final EditText user = new EditText(this);
        user.setHint("Kullanıcı adı veya e-posta");
        user.setTextColor(Color.WHITE);
        user.setHintTextColor(Color.parseColor("#676d78"));
        user.setInputType(InputType.TYPE_CLASS_TEXT);
        // fieldLp below fixes the field width at 300 dp, so this 360 dp cap is not reached at that
        // width.
        user.setMaxWidth(dp(360));

        final EditText pass = new EditText(this);
        pass.setHint("Şifre");
        pass.setTextColor(Color.WHITE);
        pass.setHintTextColor(Color.parseColor("#676d78"));
        // Gizli şifre alanı.
        pass.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setMaxWidth(dp(360));

        final Button btn = new Button(this);
        btn.setText("Giriş Yap");
        btn.setTextColor(Color.parseColor("#0c0f13"));
        btn.setBackgroundColor(Color.parseColor("#aab9c5"));

        final TextView status = new TextView(this);
        status.setTextColor(Color.parseColor("#e08f8f"));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(14), 0, 0);

        // One LayoutParams object is shared by both fields, so changing it later would change the
        // user and password fields together.
        LinearLayout.LayoutParams fieldLp =
                new LinearLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldLp.topMargin = dp(10);

        root.addView(brand);
        root.addView(sub);
        root.addView(user, fieldLp);
        root.addView(pass, fieldLp);

        LinearLayout.LayoutParams btnLp =
                new LinearLayout.LayoutParams(dp(300), dp(48));
        btnLp.topMargin = dp(20);
        root.addView(btn, btnLp);
        root.addView(status);

        // ── Alt baglantilar: tek satirda üçlü menü ──
        // Kayıt / Şifremi unuttum / Güncellemeler ayni satirda nokta (·) ile ayrilir.
        LinearLayout links = new LinearLayout(this);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setGravity(Gravity.CENTER);

        links.addView(link("Kayıt ol", "https://portal.example/kayit"));
        TextView d1 = new TextView(this);
        d1.setText("  ·  ");
        d1.setTextColor(Color.parseColor("#5a6570"));
        links.addView(d1);
        links.addView(link("Şifremi unuttum", "https://portal.example/sifremi-unuttum"));
        TextView d2 = new TextView(this);
        d2.setText("  ·  ");
        d2.setTextColor(Color.parseColor("#5a6570"));
        links.addView(d2);
        // Güncellemeler: tiklaninca sayfa yerine guncelleme denetimi baslar.
        TextView linkUpd = link("Güncellemeler", "https://portal.example/indir");
        // This replaces the browser-opening listener that link() attached, so this label never
        // opens its URL. The true argument asks for a non-silent check, unlike the silent false
        // used in onResume.
        linkUpd.setOnClickListener(v -> MelreTroUpdate.check(this, true));
        links.addView(linkUpd);

        LinearLayout.LayoutParams linksLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linksLp.topMargin = dp(18);
        root.addView(links, linksLp);

        setContentView(root);

        // Kayitli oturum varsa sessizce yenile ve gir; UI once kurulur,
        // yenileme arka plan is parcaciginda yapilir. Hata olursa mesaj
        // gosterilir ve form kullanilabilir hale gelir.
        if (MelreTroSession.oku(getApplicationContext()) != null) {
            // The check above only looks for a stored session; MelreTro.resume on the worker
            // decides whether it still works. Disabling the button stops a manual login from
            // racing the resume, and the button stays off on success because goLauncher finishes
            // the activity.
            btn.setEnabled(false);
            status.setTextColor(Color.parseColor("#aab9c5"));
            status.setText("Oturum sürdürülüyor…");
            new Thread(() -> {
                final String hata = MelreTro.resume(getApplicationContext());
                // Views may only be touched on the main thread, so the result is handed back with
                // runOnUiThread before the status or the button changes.
                runOnUiThread(() -> {
                    if (hata == null) {
                        goLauncher();
                    } else {
                        // The colour is reset to error red because the resume message above
                        // switched it to the neutral tone.
                        status.setTextColor(Color.parseColor("#e08f8f"));
                        status.setText(hata);
                        btn.setEnabled(true);
                    }
                });
            }).start();
        }

        btn.setOnClickListener(v -> {
            // The username is trimmed but the password is not, so leading or trailing spaces stay
            // part of the password. A username of only spaces becomes empty and is rejected below.
            final String u = user.getText().toString().trim();
            final String pw = pass.getText().toString();
            if (u.isEmpty() || pw.isEmpty()) {
                status.setText("Kullanıcı adı ve şifreni gir.");
                return;
            }
            // The button stays disabled until the worker answers, which stops a second tap from
            // starting a parallel login.
            btn.setEnabled(false);
            btn.setText("Giriş yapılıyor…");
            status.setText("");
            new Thread(() -> {
                final String hata = MelreTro.login(getApplicationContext(), u, pw);
                runOnUiThread(() -> {
                    if (hata == null) {
                        goLauncher();
                    } else {
                        status.setText(hata);
                        btn.setEnabled(true);
                        btn.setText("Giriş Yap");
                    }
                });
            }).start();
        });
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, not only at creation, so coming back from an
        // installer or a browser triggers both update calls again.
        super.onResume();
        // Kurulum onayi bekleyen bir guncelleme varsa kurulum ekranini yeniden ac.
        MelreTroUpdate.resumeInstall(this);
        // Sessiz guncelleme denetimi.
        MelreTroUpdate.check(this, false);
    }

    /** Tiklaninca baglantiyi cihaz tarayicisinda acan etiket. */
    private TextView link(String label, String url) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(13);
        t.setTextColor(Color.parseColor("#aab9c5"));
        t.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Any Throwable is swallowed, so if no app can handle ACTION_VIEW for the URL, the tap
        // simply does nothing.
        t.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable ignored) {
            }
        });
        return t;
    }

    private void goLauncher() {
        // finish removes this screen from the back stack, so Back from the launcher does not land
        // on the login form.
        startActivity(new Intent(this, net.kdt.pojavlaunch.LauncherActivity.class));
        finish();
    }

    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        // The cast truncates: dp(4) at density 2.625 is 10.5, which becomes 10 px.
        return (int) (v * d);
    }
}
