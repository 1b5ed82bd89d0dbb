package net.melretro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.kdt.pojavlaunch.R;
import net.melretro.standin.BackendServer;
import net.melretro.standin.HttpsToBackend;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test yardımcıları: backend stand-in, ana döngüyü bekleme, görünüm ağacında arama ve döküm. */
final class Ekran {
    private Ekran() {}

    /** JVM başına bir backend stand-in; https adresleri ona gider. */
    static void backend() {
        if (System.getProperty("melretro.backend.port") == null) BackendServer.start(0);
        HttpsToBackend.install(Integer.getInteger("melretro.backend.port"));
    }

    /** Arka plan iş parçacıklarının ana döngüye gönderdiklerini koşul sağlanana dek işler. */
    static void bekle(BooleanSupplier kosul) {
        long son = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kosul.getAsBoolean()) return;
            if (System.currentTimeMillis() > son) fail("koşul 15 s içinde sağlanmadı");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Menüde "Oyna"ya basar; hazırlık ve başlatma bitene dek bekler, başlatmanın yazdıklarını da döner. */
    static String oyna(Activity menu) {
        PrintStream asil = System.out;
        ByteArrayOutputStream yazilan = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { asil.write(b); yazilan.write(b); }
        }, true));
        try {
            View dugme = menu.findViewById(R.id.nc_play);
            dugme.performClick();
            bekle(() -> dugme.isEnabled() && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("launch")));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(asil);
        }
        return yazilan.toString(StandardCharsets.UTF_8);
    }

    static List<View> hepsi(View v) {
        List<View> l = new ArrayList<>();
        l.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) l.addAll(hepsi(g.getChildAt(i)));
        return l;
    }

    /** Metni tam olarak bu olan görünür TextView (Button dahil), yoksa null. */
    static TextView yazi(View kok, String metin) {
        for (View v : hepsi(kok))
            if (v instanceof TextView t && v.isShown() && metin.contentEquals(t.getText())) return t;
        return null;
    }

    static EditText alan(View kok, String ipucu) {
        for (View v : hepsi(kok))
            if (v instanceof EditText e && e.getHint() != null && ipucu.contentEquals(e.getHint())) return e;
        throw new AssertionError("alan yok: " + ipucu);
    }

    /** Ekranda görüneni satır satır yazar: yazılar, alanlar (ipucuyla), düğmeler, resimler. */
    static String dok(View kok) {
        StringBuilder sb = new StringBuilder();
        for (View v : hepsi(kok)) {
            if (!v.isShown()) continue;
            if (v instanceof EditText e) sb.append("  [alan] ").append(e.getText().length() == 0 ? "(" + e.getHint() + ")"
                    : (e.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? "•".repeat(e.length()) : e.getText());
            else if (v instanceof android.widget.Button b) sb.append("  [düğme").append(b.isEnabled() ? "" : ", kapalı").append("] ").append(b.getText());
            else if (v instanceof TextView t && t.getText().length() > 0) sb.append("  ").append(t.getText().toString().trim());
            else if (v instanceof ImageView) sb.append("  [resim]");
            else continue;
            sb.append('\n');
        }
        return sb.toString();
    }
}
