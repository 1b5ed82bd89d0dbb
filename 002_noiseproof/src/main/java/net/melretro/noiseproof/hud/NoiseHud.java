/*
 * Draws a set of configurable HUD boxes (frame rate, click rate, coordinates, keystrokes, armour,
 * combo) and a custom crosshair, applies client-side visual tweaks every tick, and stores all
 * settings in one properties file holding three profiles. register loads the active profile and
 * then hooks three callbacks. The HUD render callback counts clicks and eases each module's shown
 * value, then draw lays out the box and its content. The client tick runs tickVisuals, and the
 * attack callback updates the combo counter and reach. All state is static and shared by these
 * callbacks; Module instances hold per-module settings that draw, save and applyProfile read and
 * write, and save merges the active profile into the file under a "pN." key prefix.
 */
package net.melretro.noiseproof.hud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.melretro.noiseproof.screen.Draw;
import net.melretro.noiseproof.screen.HudEditorScreen;
import net.melretro.noiseproof.settings.ModRegistry;

/**
 * MelreTro HUD modülleri ve görsel modüller: ayarları ModRegistry'de tanımlanır, burada
 * çizilir, uygulanır ve config klasörüne profil profil kaydedilir.
 */
public final class NoiseHud {
    /** Bir HUD ya da görsel modülün bütün ayar değerleri. */
    public static final class Module {
        /**
         * id prefixes every key this module writes to the file, for example "fps.enabled" or
         * "fps.x".
         */
        public final String id;
        public final String name;
        public final String desc;
        public boolean enabled;
        // Konum: sabit noktaya göre x/y (sağa ve aşağı artı), kenar payı içeri doğru.
        public String anchor = "TOP_LEFT";
        /**
         * x and y are offsets from the anchor point, not absolute screen coordinates; screenX and
         * screenY turn them into pixels using the current box size.
         */
        public int x;
        public int y;
        /**
         * margin pushes the box inward from whichever edge the anchor names; a centred axis
         * ignores it.
         */
        public int margin;
        /**
         * scale enlarges the whole box, padding included, around its top-left corner in draw;
         * width and height stay unscaled.
         */
        public float scale = 1.0f;
        /**
         * With autoSize off, fixedWidth and fixedHeight are used instead of the content size, and
         * draw aligns the content inside them.
         */
        public boolean autoSize = true;
        public int fixedWidth = 90;
        public int fixedHeight = 24;
        public int paddingX;
        public int paddingY;
        /**
         * Only "CENTER" and "RIGHT" are tested; any other value lays content out from the left,
         * and only for fixed-size boxes.
         */
        public String alignment = "LEFT";
        // Metin.
        public int color = 0xFF4FC3F7;
        public float opacity = 1.0f;
        /**
         * Used for parts marked secondary, such as the " FPS" label after the number.
         */
        public int secondaryTextColor = 0xFF4FC3F7;
        /**
         * fontScale scales only the text, on top of the box scale.
         */
        public float fontScale = 1.0f;
        public boolean uppercase;
        public boolean textShadow = true;
        public String prefix = "";
        public String suffix = "";
        /**
         * Digits after the decimal point in the combo module's reach value.
         */
        public int decimalPrecision = 2;
        /**
         * Names are matched against ARMOR_ORDER; Set.of gives an immutable set, so a change must
         * assign a new set.
         */
        public Set<String> armorSlots = Set.of("HEAD", "CHEST", "LEGS", "FEET", "HAND");
        // Kutu.
        public String background = "NONE";
        /**
         * background is compared with "SOLID" and "GRADIENT"; any other value, such as "NONE",
         * draws no fill.
         */
        public int backgroundColor = 0xFF101820;
        public int backgroundSecondary = 0xFF285C70;
        public String gradientDirection = "HORIZONTAL";
        /**
         * Zero or below keeps the gradient still; above zero makes it swing between the two
         * colours.
         */
        public float gradientSpeed;
        public float backgroundOpacity = 0.7f;
        /**
         * The gradient path caps the radius at half the box length in cornerInset.
         */
        public int cornerRadius = 4;
        public boolean border;
        public int borderWidth = 1;
        public int borderColor = 0xFF4FC3F7;
        public float borderOpacity = 1.0f;
        public boolean shadow;
        public float shadowStrength = 0.35f;
        /**
         * Number of shadow layers drawn around the box; values below one still give one layer.
         */
        public int shadowBlur = 4;
        public int shadowOffsetX = 1;
        public int shadowOffsetY = 2;
        /**
         * "OFF" keeps plain colours, "ANIMATED" adds a time-based hue shift; any other value only
         * shifts hue per letter.
         */
        public String rainbow = "OFF";
        public float rainbowSpeed = 1.0f;
        public float rainbowSaturation = 1.0f;
        public float rainbowBrightness = 1.0f;
        /**
         * "SLIDE", "SCALE" and "FADE" animate; "NONE" and any unknown value switch at once.
         */
        public String animation = "NONE";
        public float animationSpeed = 1.0f;
        // Görsel modüller.
        public int crosshairLength = 4;
        public int crosshairGap = 1;
        public int crosshairThickness = 1;
        public int localTime = 6000;
        public boolean clearWeather = true;
        public float blurThreshold = 4.0f;
        public float blurMaximum = 180.0f;
        public float itemTilt = 90.0f;

        /**
         * Constructor positions kept for resetLayout.
         */
        private final int defaultX;
        private final int defaultY;
        /** Açılma/kapanma animasyonunun ilerlemesi: 0 gizli, 1 tam görünür. */
        private float shown = -1;

        public Module(String id, String name, String desc, boolean enabled, int x, int y) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.enabled = enabled;
            this.x = this.defaultX = x;
            this.y = this.defaultY = y;
        }

        /** Ekran genişliği ve kutu genişliğine göre kutunun sol kenarı. */
        public int screenX(int screenWidth, int boxWidth) {
            // Example: anchor "TOP_RIGHT", screen width 320, box width 90, margin 4 gives anchorX
            // 226; with x = -10 the left edge is 216.
            return anchorX(screenWidth, boxWidth) + x;
        }

        /** Ekran yüksekliği ve kutu yüksekliğine göre kutunun üst kenarı. */
        public int screenY(int screenHeight, int boxHeight) {
            return anchorY(screenHeight, boxHeight) + y;
        }

        /** Kutuyu verilen ekran konumuna taşır; x/y seçili sabit noktaya göre saklanır. */
        public void setScreenPosition(int left, int top, int screenWidth, int screenHeight, int boxWidth, int boxHeight) {
            // Inverse of screenX and screenY, so calling screenX afterwards with the same sizes
            // returns left; callers must pass the scaled box size, as draw does.
            x = left - anchorX(screenWidth, boxWidth);
            y = top - anchorY(screenHeight, boxHeight);
        }

        private int anchorX(int screenWidth, int boxWidth) {
            // Only the suffix is checked, so "TOP_RIGHT" and "BOTTOM_RIGHT" both use the right
            // edge; a name ending in neither centres the box horizontally.
            if (anchor.endsWith("RIGHT")) return screenWidth - boxWidth - margin;
            if (anchor.endsWith("LEFT")) return margin;
            return (screenWidth - boxWidth) / 2;
        }

        private int anchorY(int screenHeight, int boxHeight) {
            // Only the prefix is checked; a name starting with neither "TOP" nor "BOTTOM" centres
            // vertically, with integer division rounding the centre down.
            if (anchor.startsWith("TOP")) return margin;
            if (anchor.startsWith("BOTTOM")) return screenHeight - boxHeight - margin;
            return (screenHeight - boxHeight) / 2;
        }
    }

    /**
     * Positions are offsets for the default TOP_LEFT anchor; the visual modules below have no box,
     * so their 0, 0 is never drawn.
     */
    public static final Module FPS = new Module("fps", "FPS", "Saniyedeki kare sayısını gösterir.", true, 4, 4);
    public static final Module CPS = new Module("cps", "CPS", "Son bir saniyedeki sol ve sağ tıklamaları gösterir.", true, 4, 18);
    public static final Module COORDS = new Module("coords", "Koordinatlar", "Bulunduğun X, Y, Z konumunu gösterir.", true, 4, 32);
    public static final Module KEYSTROKES = new Module("keystrokes", "Tuş Vuruşları", "Hareket ve tıklama tuşlarını basılıyken yakar.", true, 4, 60);
    public static final Module ARMOR = new Module("armor", "Zırh", "Zırhını ve elindeki eşyayı dayanıklılığıyla gösterir.", true, 4, 118);
    public static final Module COMBO = new Module("combo", "Kombo", "Vuruş kombonu ve son vuruşun erişimini gösterir.", false, 4, 46);
    public static final Module CROSSHAIR = new Module("crosshair", "Nişangâh", "Ekranın ortasına özel nişangâh çizer.", false, 0, 0);
    public static final Module FULLBRIGHT = new Module("fullbright", "Tam Parlaklık", "Parlaklığı açıkken en yükseğe çıkarır.", false, 0, 0);
    public static final Module HIT_COLOR = new Module("hitcolor", "Vuruş Rengi", "Hasar alan varlıkların rengini değiştirir.", false, 0, 0);
    public static final Module WEATHER_TIME = new Module("weather", "Hava ve Saat", "Yalnız sende görünen saat ve hava.", false, 0, 0);
    public static final Module MOTION_BLUR = new Module("motionblur", "Hareket Bulanıklığı", "Hızlı dönüşlerde ekranı bulanıklaştırır.", false, 0, 0);
    public static final Module ITEM_PHYSICS = new Module("itemphysics", "Eşya Fiziği", "Yerdeki eşyaları yere yatırır.", false, 0, 0);
    public static final Module OWN_NAME = new Module("ownname", "Kendi Adın", "Üçüncü şahıs görünümde kendi ad etiketini gösterir.", false, 0, 0);
    public static final Module BLOCK_OUTLINE = new Module("blockoutline", "Blok Çerçevesi", "Hedef bloğun kenarını kalınlaştırır ve renklendirir.", false, 0, 0);

    /** Ekranda kutu olarak çizilen modüller, çizim sırasıyla. */
    public static final List<Module> HUD_MODULES = new ArrayList<>(List.of(FPS, CPS, COORDS, KEYSTROKES, ARMOR, COMBO));

    /**
     * Resolved inside the loader's config directory by path().
     */
    private static final String FILE_NAME = "noiseproof.properties";
    /**
     * KEY is the side of one key square in pixels and GAP the space between keys; contentWidth,
     * contentHeight and drawKeys all derive their layout from these two.
     */
    private static final int KEY = 18;
    private static final int GAP = 2;
    /**
     * Same order as the slot array in armorStacks; index i pairs a name with its slot.
     */
    private static final String[] ARMOR_ORDER = {"HEAD", "CHEST", "LEGS", "FEET", "HAND"};

    /**
     * Kept within 1 to 3 by load and selectProfile.
     */
    private static int activeProfile = 1;
    /**
     * Zero means no frame has been drawn yet, so the first animation step is 0.
     */
    private static long lastFrame;
    /**
     * Press times in milliseconds, oldest first; recent drops entries a second old or more before
     * counting.
     */
    private static final Deque<Long> leftClicks = new ArrayDeque<>();
    private static final Deque<Long> rightClicks = new ArrayDeque<>();
    /**
     * Pressed state from the previous frame, used to catch only the moment a button goes down.
     */
    private static boolean leftDown;
    private static boolean rightDown;
    /**
     * The attack callback raises combo; tickVisuals also resets it.
     */
    private static int combo;
    private static double lastReach;
    private static long lastHit;
    /**
     * Non-null exactly while fullbright has overridden gamma; holds the value to restore.
     */
    private static Double savedGamma;
    /**
     * weatherHidden marks that tickVisuals has zeroed the weather; serverRain and serverThunder
     * hold the last non-zero levels to restore.
     */
    private static boolean weatherHidden;
    private static float serverRain;
    private static float serverThunder;

    private NoiseHud() {}

    /** Sonradan kaydedilen bir HUD modülünü listeye ekler. */
    public static void addHudModule(Module module) {
        // Module does not override equals, so contains checks identity; adding the same instance
        // twice is ignored, and list order is drawing order.
        if (!HUD_MODULES.contains(module)) HUD_MODULES.add(module);
    }

    public static int activeProfile() {
        return activeProfile;
    }

    /** Ayarları yükler, HUD çizimini, görsel modülleri ve kombo sayacını oyuna bağlar. */
    public static void register() {
        // Settings are loaded before the hooks so the first frame already uses the saved profile.
        load();
        HudRenderCallback.EVENT.register((graphics, tickCounter) -> {
            class_310 client = class_310.method_1551();
            // Nothing is drawn or counted without a client or player, or when that option flag is
            // set.
            if (client == null || client.field_1724 == null || client.field_1690.field_1842) return;
            // Clicks are counted before the editor check so CPS keeps tracking while the editor is
            // open.
            countClicks(client);
            // The editor draws the modules itself, at the positions being edited.
            if (client.field_1755 instanceof HudEditorScreen) return;
            long now = class_156.method_658();
            // Seconds since the last frame, capped at 0.25 so a long pause cannot jump an
            // animation; a 16 ms frame gives 0.016.
            float step = lastFrame == 0 ? 0f : Math.min(0.25f, (now - lastFrame) / 1000f);
            lastFrame = now;
            for (Module m : HUD_MODULES) {
                // A negative shown value means not yet started and snaps to the target. Otherwise
                // it moves 4 × speed per second: at speed 2 a fade from 1 to 0 takes 0.125 s.
                float target = m.enabled ? 1f : 0f;
                // NONE switches at once; the others take 0.25 s at speed 1.
                m.shown = m.shown < 0 || m.animation.equals("NONE") ? target
                        : target > m.shown ? Math.min(1f, m.shown + step * 4f * m.animationSpeed)
                        : Math.max(0f, m.shown - step * 4f * m.animationSpeed);
                // Disabled modules are still drawn until shown reaches 0, so the closing animation
                // plays.
                if (m.shown > 0f) draw(graphics, client, m, m.shown);
            }
            // Drawn after the boxes so it sits on top; the crosshair has no animation.
            if (CROSSHAIR.enabled) drawCrosshair(graphics);
        });
        ClientTickEvents.END_CLIENT_TICK.register(NoiseHud::tickVisuals);
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            class_310 client = class_310.method_1551();
            // Only attacks by the local player are counted.
            if (player == client.field_1724) {
                long now = class_156.method_658();
                // A combo ends when two seconds pass without a hit.
                if (now - lastHit > 2000L) combo = 0;
                // Example: hits at 0 s and 1.5 s give combo 1 then 2; a hit at 4 s is more than
                // 2000 ms later, so combo resets and becomes 1.
                combo++;
                lastHit = now;
                // Uses the distance to the hit point when a hit result is given, otherwise the
                // distance to the entity.
                lastReach = hit != null ? player.method_33571().method_1022(hit.method_17784())
                        : player.method_5739(entity);
            }
            return class_1269.field_5811;
        });
    }

    // ── Görsel modüller ───────────────────────────────────────────────
    private static void tickVisuals(class_310 client) {
        // Taking a hit ends the combo.
        if (client.field_1724 != null && client.field_1724.field_6235 > 0) combo = 0;
        var gamma = client.field_1690.method_42473();
        // Gamma is saved only once, on the first tick after enabling, so later ticks cannot
        // overwrite the original with 1.0.
        if (FULLBRIGHT.enabled && savedGamma == null) {
            savedGamma = gamma.method_41753();
            gamma.method_41748(1.0);
        } else if (!FULLBRIGHT.enabled && savedGamma != null) {
            // Restores and clears, so enabling again saves whatever gamma is current then.
            gamma.method_41748(savedGamma);
            savedGamma = null;
        }
        class_638 world = client.field_1687;
        // Gamma handling above runs even without a world; the weather part needs one.
        if (world == null) return;
        if (WEATHER_TIME.enabled && WEATHER_TIME.clearWeather) {
            // The server's latest weather is kept so it can come back when the module is off.
            float rain = world.method_8430(1f), thunder = world.method_8478(1f);
            // Only non-zero levels are recorded, because after the first hidden tick the world
            // reports the zero set below; a rain of 0.6 followed by 0 leaves serverRain at 0.6.
            if (rain > 0f) serverRain = rain;
            if (thunder > 0f) serverThunder = thunder;
            // Zeroed on every tick, not once, so weather the world sets again is hidden at once.
            world.method_8519(0f);
            world.method_8496(0f);
            weatherHidden = true;
        } else if (weatherHidden) {
            // The flag makes this restore run once, on the first tick after the module or its
            // clearWeather option turns off.
            world.method_8519(serverRain);
            world.method_8496(serverThunder);
            weatherHidden = false;
        }
    }

    private static void drawCrosshair(class_332 g) {
        // Integer division puts the centre on the left or upper pixel for even sizes.
        int cx = g.method_51421() / 2, cy = g.method_51443() / 2;
        int len = CROSSHAIR.crosshairLength, gap = CROSSHAIR.crosshairGap, t = CROSSHAIR.crosshairThickness;
        int color = moduleColor(CROSSHAIR);
        // Centres the line thickness on cy: t = 3 gives lo = -1, hi = 2 (three rows from cy - 1);
        // t = 2 gives lo = -1, hi = 1.
        int lo = -(t / 2), hi = lo + t;
        // The right and lower arms start at centre + gap + 1, so both sides keep a gap of the same
        // width measured from the centre pixel.
        g.method_25294(cx - gap - len, cy + lo, cx - gap, cy + hi, color);
        g.method_25294(cx + gap + 1, cy + lo, cx + gap + 1 + len, cy + hi, color);
        g.method_25294(cx + lo, cy - gap - len, cx + hi, cy - gap, color);
        g.method_25294(cx + lo, cy + gap + 1, cx + hi, cy + gap + 1 + len, color);
    }

    // ── Renk ─────────────────────────────────────────────────────────
    /** Modülün rengi: gökkuşağı ve saydamlık uygulanmış ARGB. */
    public static int moduleColor(Module m) {
        // Index 0 means a STATIC rainbow returns the base hue re-coloured with the rainbow
        // saturation and brightness.
        return withAlpha(rainbow(m, m.color, 0), m.opacity);
    }

    /** Gökkuşağında index, metnin kaçıncı harfi olduğudur; STATIC tonu yalnız ona göre kayar. */
    private static int rainbow(Module m, int color, int index) {
        // OFF returns the colour unchanged; every caller wraps the result in withAlpha.
        if (m.rainbow.equals("OFF")) return color;
        // Each letter adds 0.04 to the hue, so 25 letters make one full turn of the colour wheel.
        float hue = hue(color) + index * 0.04f;
        // ANIMATED goes round the colour wheel every 4 s at speed 1.
        if (m.rainbow.equals("ANIMATED")) hue += (class_156.method_658() % 400_000L) / 4000f * m.rainbowSpeed;
        // The hue can exceed 1, so only its fractional part is used before converting with
        // rainbowSaturation and rainbowBrightness.
        return class_3532.method_15369(hue - (float) Math.floor(hue), m.rainbowSaturation, m.rainbowBrightness);
    }

    private static float hue(int rgb) {
        // Alpha is ignored; channels are scaled to 0..1.
        float r = (rgb >> 16 & 255) / 255f, g = (rgb >> 8 & 255) / 255f, b = (rgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b));
        // Greys have no hue and return 0.
        if (d == 0f) return 0f;
        // Picks the sextant from the largest channel; pure blue 0x0000FF gives h = 4, so the
        // result is 4/6 ≈ 0.667.
        float h = max == r ? (g - b) / d : max == g ? 2f + (b - r) / d : 4f + (r - g) / d;
        return (h < 0 ? h + 6f : h) / 6f;
    }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped to 0..1 and replaces the top byte; 0.7 gives round(178.5) = 179, or
        // 0xB3.
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24 | (rgb & 0xFFFFFF);
    }

    // ── İçerik ───────────────────────────────────────────────────────
    /** Bir satır parçası: ikincil parçalar etiket rengindedir. */
    private record Part(String text, boolean secondary) {}

    /** Metin modüllerinin tek satırı; diğerlerinde boş. */
    private static List<Part> line(class_310 client, Module m) {
        // Parts are drawn left to right in list order.
        List<Part> line = new ArrayList<>();
        class_746 p = client.field_1724;
        if (m == FPS) {
            line.add(new Part(Integer.toString(client.method_47599()), false));
            line.add(new Part(" FPS", true));
        } else if (m == CPS) {
            long now = class_156.method_658();
            // Shows left and right presses from the last second, such as "7 | 2"; calling recent
            // also prunes the two deques.
            line.add(new Part(recent(leftClicks, now) + " | " + recent(rightClicks, now), false));
            line.add(new Part(" CPS", true));
        } else if (m == COORDS) {
            String[] axes = {"X ", "  Y ", "  Z "};
            // Without a player all three values are 0.
            double[] values = p == null ? new double[3] : new double[]{p.method_23317(), p.method_23318(), p.method_23321()};
            for (int i = 0; i < 3; i++) {
                line.add(new Part(axes[i], true));
                // floor is used so -0.5 shows as -1 rather than the 0 a plain cast gives.
                line.add(new Part(Integer.toString((int) Math.floor(values[i])), false));
            }
        } else if (m == COMBO) {
            line.add(new Part(Integer.toString(combo), false));
            line.add(new Part(" kombo  ", true));
            // The format is built from decimalPrecision: 2 gives "%.2f" and, say, "3.07";
            // Locale.ROOT keeps the dot separator.
            line.add(new Part(String.format(Locale.ROOT, "%." + m.decimalPrecision + "f", lastReach), false));
            line.add(new Part(" blok", true));
        } else {
            // Modules without a text line return an empty list and get no prefix or suffix.
            return line;
        }
        // Prefix and suffix are primary-coloured parts at the two ends of the line.
        if (!m.prefix.isEmpty()) line.add(0, new Part(m.prefix, false));
        if (!m.suffix.isEmpty()) line.add(new Part(m.suffix, false));
        return line;
    }

    private static String text(Module m, Part part) {
        // Measuring and drawing both go through this method, so uppercase text is measured as
        // drawn.
        return m.uppercase ? part.text().toUpperCase(Locale.ROOT) : part.text();
    }

    private static int lineWidth(class_327 font, Module m, List<Part> line) {
        int w = 0;
        // Width in unscaled font pixels; contentWidth applies fontScale.
        for (Part part : line) w += font.method_1727(text(m, part));
        return w;
    }

    private static List<class_1799> armorStacks(class_310 client, Module m) {
        List<class_1799> out = new ArrayList<>();
        if (client.field_1724 == null) return out;
        // Slots in the order of ARMOR_ORDER: head, chest, legs, feet, hand.
        class_1304[] slots = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
                class_1304.field_6166, class_1304.field_6173};
        for (int i = 0; i < slots.length; i++) {
            if (!m.armorSlots.contains(ARMOR_ORDER[i])) continue;
            class_1799 stack = client.field_1724.method_6118(slots[i]);
            // Empty slots are skipped, so the box shrinks to the items present.
            if (!stack.method_7960()) out.add(stack);
        }
        return out;
    }

    private static String durability(class_1799 stack) {
        // When the first check passes, the text is the first counter minus the second, e.g. 250
        // and 40 give "210"; otherwise the count shows only when above one.
        if (stack.method_7963()) return Integer.toString(stack.method_7936() - stack.method_7919());
        return stack.method_7947() > 1 ? Integer.toString(stack.method_7947()) : "";
    }

    private static int contentWidth(class_310 client, Module m) {
        class_327 font = client.field_1772;
        // 3 × 18 + 2 × 2 = 58 pixels.
        if (m == KEYSTROKES) return 3 * KEY + 2 * GAP;
        if (m == ARMOR) {
            int w = 0;
            // Each row is a 19-pixel icon column plus its text; the widest row sets the width, and
            // no items give 0.
            for (class_1799 stack : armorStacks(client, m)) w = Math.max(w, 19 + font.method_1727(durability(stack)));
            return w;
        }
        // The text width is scaled by fontScale and then rounded.
        return Math.round(lineWidth(font, m, line(client, m)) * m.fontScale);
    }

    private static int contentHeight(class_310 client, Module m) {
        // Two key rows, one 12-pixel mouse row and two gaps: 36 + 12 + 4 = 52 pixels.
        if (m == KEYSTROKES) return 2 * KEY + 12 + 2 * GAP;
        // Rows are 17 pixels apart and the last needs no gap below it, so n items give 17n - 1; no
        // items give 0.
        if (m == ARMOR) return Math.max(0, armorStacks(client, m).size() * 17 - 1);
        // Font height minus one, scaled; an empty line gives 0.
        return line(client, m).isEmpty() ? 0 : Math.round((client.field_1772.field_2000 - 1) * m.fontScale);
    }

    /** Ölçeksiz kutu genişliği. */
    public static int width(class_310 client, Module m) {
        // Padding is added on both sides; fixed sizes include padding already.
        return m.autoSize ? contentWidth(client, m) + 2 * m.paddingX : m.fixedWidth;
    }

    /** Ölçeksiz kutu yüksekliği. */
    public static int height(class_310 client, Module m) {
        return m.autoSize ? contentHeight(client, m) + 2 * m.paddingY : m.fixedHeight;
    }

    // ── Çizim ────────────────────────────────────────────────────────
    /** Modülü yerinde, tam görünür çizer (HUD düzenleyicisi için). */
    public static void drawAt(class_332 g, class_310 client, Module m) {
        // shown = 1 skips the animation and keeps full alpha.
        draw(g, client, m, 1f);
    }

    private static void draw(class_332 g, class_310 client, Module m, float shown) {
        // Sizes are unscaled; the position below uses the scaled size so anchors line up with what
        // is drawn.
        int w = width(client, m), h = height(client, m);
        int sw = g.method_51421(), sh = g.method_51443();
        // The scaled size is truncated to whole pixels before anchoring.
        int left = m.screenX(sw, (int) (w * m.scale)), top = m.screenY(sh, (int) (h * m.scale));
        float alpha = 1f;
        float scale = m.scale;
        var matrices = g.method_51448();
        // Pushed here and popped at the end, so every transform below affects only this module.
        matrices.method_22903();
        // Example for SLIDE: shown 0.5, left 4, scaled width 60, screen width 320. The box lies
        // left of the middle, so left moves by round(0.5 × -64) = -32.
        switch (m.animation) {
            // SLIDE comes in from the nearer side edge.
            case "SLIDE" -> left += Math.round((1f - shown) * (left + w * m.scale < sw / 2f ? -(left + w * m.scale) : sw - left));
            case "SCALE" -> {
                // Translate to the box centre, scale by shown, translate back: SCALE grows the box
                // from its centre.
                matrices.method_46416(left + w * m.scale / 2f, top + h * m.scale / 2f, 0f);
                matrices.method_22905(shown, shown, 1f);
                matrices.method_46416(-(left + w * m.scale / 2f), -(top + h * m.scale / 2f), 0f);
            }
            // FADE passes shown as alpha to the box and content.
            case "FADE" -> alpha = shown;
            default -> { }
        }
        // After any animation offset, content is drawn in unscaled local coordinates from the
        // box's top-left.
        matrices.method_46416(left, top, 0f);
        matrices.method_22905(scale, scale, 1f);
        drawBox(g, m, w, h, alpha);
        int cw = contentWidth(client, m), ch = contentHeight(client, m);
        int cx = m.paddingX, cy = m.paddingY;
        if (!m.autoSize) {
            int room = w - 2 * m.paddingX;
            // Example: fixed width 90, paddingX 4, content 40, CENTER gives room 82 and cx = 4 +
            // 21 = 25. Content wider than room gives a negative shift.
            cx += m.alignment.equals("CENTER") ? (room - cw) / 2 : m.alignment.equals("RIGHT") ? room - cw : 0;
            // Fixed boxes centre content vertically over the whole height, ignoring paddingY.
            cy = (h - ch) / 2;
        }
        // Chosen by identity with the module constants; every other module draws its text line.
        if (m == KEYSTROKES) drawKeys(g, client, m, cx, cy, alpha);
        else if (m == ARMOR) drawArmor(g, client, m, cx, cy, alpha);
        else drawLines(g, client, m, cx, cy, alpha);
        matrices.method_22909();
    }

    private static void drawBox(class_332 g, Module m, int w, int h, float alpha) {
        // The shadow is drawn first so the background and border cover it.
        if (m.shadow) {
            // Blur layers grow outward and fade, adding up to the chosen strength under the box.
            int layers = Math.max(1, m.shadowBlur);
            // Outer layers first; each adds strength / layers of black alpha, e.g. 0.35 and 4 give
            // 22 per layer. Under the box all layers overlap, nearing the chosen strength.
            for (int i = layers; i >= 1; i--) {
                int a = Math.round(255f * m.shadowStrength * alpha / layers);
                Draw.roundedRect(g, m.shadowOffsetX - i, m.shadowOffsetY - i, w + 2 * i, h + 2 * i,
                        m.cornerRadius + i, a << 24);
            }
        }
        // Background alpha also follows the fade animation.
        float bgAlpha = m.backgroundOpacity * alpha;
        if (m.background.equals("SOLID")) {
            Draw.roundedRect(g, 0, 0, w, h, m.cornerRadius, withAlpha(m.backgroundColor, bgAlpha));
        } else if (m.background.equals("GRADIENT")) {
            int a = m.backgroundColor, b = m.backgroundSecondary;
            // A speed above zero swings the two colours back and forth.
            float shift = m.gradientSpeed <= 0f ? 0f
                    : (float) (0.5 - 0.5 * Math.cos(class_156.method_658() / 1000.0 * m.gradientSpeed));
            // shift runs 0 to 1 along a cosine; at 0.5 both ends reach the same mixed colour, and
            // at 1 they have swapped.
            int from = mix(a, b, shift), to = mix(b, a, shift);
            boolean vertical = m.gradientDirection.equals("VERTICAL");
            // One line a pixel thick per row (vertical) or per column (horizontal).
            int steps = vertical ? h : w;
            for (int i = 0; i < steps; i++) {
                // Lines near the ends are shortened by cornerInset to give rounded corners.
                int inset = cornerInset(m.cornerRadius, i, steps);
                // t = i / (steps - 1), so the first line is exactly from and the last exactly to;
                // a length of 1 uses 0 and avoids dividing by zero.
                int c = withAlpha(mix(from, to, steps <= 1 ? 0f : i / (float) (steps - 1)), bgAlpha);
                if (vertical) g.method_25294(inset, i, w - inset, i + 1, c);
                else g.method_25294(i, inset, i + 1, h - inset, c);
            }
        }
        if (m.border) {
            // Top and bottom strips span the full width; the sides fill only between them, so
            // corners are not painted twice.
            int c = withAlpha(m.borderColor, m.borderOpacity * alpha), t = m.borderWidth;
            g.method_25294(0, 0, w, t, c);
            g.method_25294(0, h - t, w, h, c);
            g.method_25294(0, t, t, h - t, c);
            g.method_25294(w - t, t, w, h - t, c);
        }
    }

    /** Yuvarlatılmış kutunun i. çizgisinin köşeden içeri kalan kısmı. */
    private static int cornerInset(int r, int i, int length) {
        // Distance of line i from the nearer end of the box.
        int edge = Math.min(i, length - 1 - i);
        // The radius is capped at half the length so the two corners cannot overlap.
        r = Math.min(r, length / 2);
        if (edge >= r) return 0;
        double d = r - edge - 0.5;
        // For r = 4: edge 0 gives d = 3.5 and 4 - √3.75 ≈ 2.06, inset 2; edge 1 gives ≈ 0.88,
        // inset 1; edges 2 and 3 give 0.
        return (int) Math.round(r - Math.sqrt(r * r - d * d));
    }

    private static int mix(int a, int b, float t) {
        // Linear mix per channel; alpha is dropped and the result is plain RGB, so callers add
        // alpha with withAlpha.
        int r = Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
        int g = Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return r << 16 | g << 8 | bl;
    }

    private static void drawLines(class_332 g, class_310 client, Module m, int x, int y, float alpha) {
        class_327 font = client.field_1772;
        var matrices = g.method_51448();
        // Nested inside the push in draw, so fontScale stacks on top of the box scale.
        matrices.method_22903();
        matrices.method_46416(x, y, 0f);
        matrices.method_22905(m.fontScale, m.fontScale, 1f);
        // index runs across every part, so the rainbow keeps stepping through the whole line
        // rather than restarting per part.
        int cx = 0, index = 0;
        for (Part part : line(client, m)) {
            String s = text(m, part);
            int base = part.secondary() ? m.secondaryTextColor : m.color;
            if (m.rainbow.equals("OFF")) {
                // Without rainbow, each part is one draw call in a single colour.
                g.method_51433(font, s, cx, 0, withAlpha(base, m.opacity * alpha), m.textShadow);
                cx += font.method_1727(s);
                index += s.length();
            } else {
                for (int i = 0; i < s.length(); i++, index++) {
                    // With rainbow, each character is drawn on its own so it can take its own hue.
                    String c = s.substring(i, i + 1);
                    g.method_51433(font, c, cx, 0, withAlpha(rainbow(m, base, index), m.opacity * alpha), m.textShadow);
                    cx += font.method_1727(c);
                }
            }
        }
        matrices.method_22909();
    }

    private static void drawKeys(class_332 g, class_310 client, Module m, int x, int y, float alpha) {
        var o = client.field_1690;
        // Top row holds the first binding in the middle column; the next three fill row two from
        // left to right.
        key(g, client, m, o.field_1894, null, x + KEY + GAP, y, KEY, KEY, alpha);
        key(g, client, m, o.field_1913, null, x, y + KEY + GAP, KEY, KEY, alpha);
        key(g, client, m, o.field_1881, null, x + KEY + GAP, y + KEY + GAP, KEY, KEY, alpha);
        key(g, client, m, o.field_1849, null, x + 2 * (KEY + GAP), y + KEY + GAP, KEY, KEY, alpha);
        // half = (54 + 2) / 2 = 28; the right bar is 58 - 28 - 2 = 28 wide, so both bars together
        // span the 58-pixel width.
        int half = (3 * KEY + GAP) / 2;
        key(g, client, m, o.field_1886, "LMB", x, y + 2 * (KEY + GAP), half, 12, alpha);
        key(g, client, m, o.field_1904, "RMB", x + half + GAP, y + 2 * (KEY + GAP), 3 * KEY + 2 * GAP - half - GAP, 12, alpha);
    }

    /** Basılıyken modül rengiyle dolu, değilken koyu kutu; etiket yoksa bağlı tuşun adı. */
    private static void key(class_332 g, class_310 client, Module m, class_304 binding, String label,
                            int x, int y, int w, int h, float alpha) {
        // The pressed state is read fresh each frame.
        boolean down = binding.method_1434();
        int color = moduleColor(m);
        // Pressed keys fill with the module colour at 0.85 alpha; released keys use black at 0.45.
        g.method_25294(x, y, x + w, y + h, down ? withAlpha(color, 0.85f * alpha) : withAlpha(0, 0.45f * alpha));
        // Without a fixed label, the key shows its binding's display name.
        if (label == null) label = binding.method_16007().getString();
        class_327 font = client.field_1772;
        // Text is centred assuming 8-pixel glyphs; pressed keys get dark text without shadow for
        // contrast on the fill.
        g.method_51433(font, label, x + (w - font.method_1727(label)) / 2, y + (h - 8) / 2,
                down ? withAlpha(0x101010, alpha) : withAlpha(color, m.opacity * alpha), m.textShadow && !down);
    }

    private static void drawArmor(class_332 g, class_310 client, Module m, int x, int y, float alpha) {
        class_327 font = client.field_1772;
        int row = y;
        for (class_1799 stack : armorStacks(client, m)) {
            // Icon, then its overlay, then text 19 pixels right and 4 down; rows step by 17 to
            // match contentHeight.
            g.method_51427(stack, x, row);
            g.method_51431(font, stack, x, row);
            // Item text uses the main colour only, with rainbow index 0.
            g.method_51433(font, durability(stack), x + 19, row + 4, withAlpha(rainbow(m, m.color, 0), m.opacity * alpha), m.textShadow);
            row += 17;
        }
    }

    /**
     * Runs once per HUD frame; a time is stored only when a button goes from up to down, so
     * holding it counts once.
     */
    private static void countClicks(class_310 client) {
        long now = class_156.method_658();
        boolean left = client.field_1690.field_1886.method_1434(), right = client.field_1690.field_1904.method_1434();
        if (left && !leftDown) leftClicks.addLast(now);
        if (right && !rightDown) rightClicks.addLast(now);
        leftDown = left;
        rightDown = right;
    }

    /**
     * Example: presses at 100, 700 and 1300 ms with now = 1500; the first is 1400 ms old and
     * removed, so 2 is returned.
     */
    private static int recent(Deque<Long> clicks, long now) {
        while (!clicks.isEmpty() && now - clicks.peekFirst() >= 1000L) clicks.removeFirst();
        return clicks.size();
    }

    // ── Düzen ve kayıt ───────────────────────────────────────────────
    /** HUD modüllerini ilk yerlerine ve boyutlarına döndürür. */
    public static void resetLayout() {
        // Only layout fields of HUD modules change; colours, boxes and visual modules keep their
        // values.
        for (Module m : HUD_MODULES) {
            m.anchor = "TOP_LEFT";
            m.x = m.defaultX;
            m.y = m.defaultY;
            m.margin = 0;
            m.scale = 1.0f;
            m.autoSize = true;
            m.fixedWidth = 90;
            m.fixedHeight = 24;
        }
    }

    /** Etkin profili kaydeder, seçilen profili yükler. */
    public static void selectProfile(int profile) {
        // Out-of-range numbers and the profile already active are ignored.
        if (profile < 1 || profile > 3 || profile == activeProfile) return;
        // Writes current settings under the old profile's prefix before switching.
        save();
        activeProfile = profile;
        // Re-read so the new profile comes from disk, including what was just saved.
        Properties all = readFile();
        applyProfile(all, profile);
        // Saves again so the file records the new active profile number.
        save();
    }

    private static List<Module> allModules() {
        // HUD modules first, then the visual modules not already in the list.
        List<Module> out = new ArrayList<>(HUD_MODULES);
        for (Module m : List.of(CROSSHAIR, FULLBRIGHT, HIT_COLOR, WEATHER_TIME, MOTION_BLUR, ITEM_PHYSICS, OWN_NAME, BLOCK_OUTLINE)) {
            if (!out.contains(m)) out.add(m);
        }
        return out;
    }

    /** Bütün ayarları etkin profile yazar. */
    public static synchronized void save() {
        // The existing file is read first so the other profiles' keys survive.
        Properties all = readFile();
        Properties current = new Properties();
        // ModRegistry writes its own keys, and the loop adds the fields stored per module.
        ModRegistry.write(current);
        // Settings without a storage key live in the module fields; they are written here.
        for (Module m : allModules()) {
            current.setProperty(m.id + ".enabled", Boolean.toString(m.enabled));
            current.setProperty(m.id + ".x", Integer.toString(m.x));
            current.setProperty(m.id + ".y", Integer.toString(m.y));
            current.setProperty(m.id + ".scale", Float.toString(m.scale));
            // Eight hex digits keep the alpha byte, e.g. "FF4FC3F7".
            current.setProperty(m.id + ".color", String.format(Locale.ROOT, "%08X", m.color));
            current.setProperty(m.id + ".opacity", Float.toString(m.opacity));
        }
        String prefix = "p" + activeProfile + ".";
        // Old keys of this profile are removed first, so a setting no longer written does not
        // linger; other prefixes are left alone.
        all.keySet().removeIf(k -> k.toString().startsWith(prefix));
        for (String key : current.stringPropertyNames()) all.setProperty(prefix + key, current.getProperty(key));
        // The top-level "profile" key lets load reopen the same profile.
        all.setProperty("profile", Integer.toString(activeProfile));
        try {
            // Creates the config directory if it does not exist yet.
            Files.createDirectories(path().getParent());
            try (OutputStream out = Files.newOutputStream(path())) {
                all.store(out, "NoiseProof ayarlari");
            }
        } catch (IOException e) {
            // A failed write is only logged; settings stay in memory.
            System.out.println("[NoiseProof] ayarlar kaydedilemedi: " + e.getMessage());
        }
    }

    private static void load() {
        Properties all = readFile();
        try {
            // Clamped to 1..3: "7" gives 3 and "0" gives 1; text that is not a number falls to 1
            // below.
            activeProfile = Math.max(1, Math.min(3, Integer.parseInt(all.getProperty("profile", "1"))));
        } catch (NumberFormatException e) {
            activeProfile = 1;
        }
        applyProfile(all, activeProfile);
    }

    /** Profili varsayılanların üzerine okur; hiç kaydedilmemiş profil varsayılanlarla başlar. */
    private static void applyProfile(Properties all, int profile) {
        String prefix = "p" + profile + ".";
        Properties current = new Properties();
        for (String key : all.stringPropertyNames()) {
            // Strips the prefix, so "p2.fps.x" becomes "fps.x".
            if (key.startsWith(prefix)) current.setProperty(key.substring(prefix.length()), all.getProperty(key));
        }
        // Registry settings are reset before reading, so keys absent from this profile return to
        // their defaults.
        ModRegistry.resetAll();
        ModRegistry.read(current);
        for (Module m : allModules()) {
            try {
                // A missing key keeps the field's current value.
                m.enabled = Boolean.parseBoolean(current.getProperty(m.id + ".enabled", Boolean.toString(m.enabled)));
                m.x = Integer.parseInt(current.getProperty(m.id + ".x", Integer.toString(m.x)));
                m.y = Integer.parseInt(current.getProperty(m.id + ".y", Integer.toString(m.y)));
                m.scale = Float.parseFloat(current.getProperty(m.id + ".scale", Float.toString(m.scale)));
                // Parsed as long because eight hex digits with a high alpha exceed int; the cast
                // keeps the low 32 bits.
                m.color = (int) Long.parseLong(current.getProperty(m.id + ".color", String.format(Locale.ROOT, "%08X", m.color)), 16);
                // A bad value skips the rest of that module's fields; fields already assigned keep
                // their new values.
                m.opacity = Float.parseFloat(current.getProperty(m.id + ".opacity", Float.toString(m.opacity)));
            } catch (RuntimeException ignored) {
                // Bozuk değerler yok sayılır.
            }
        }
    }

    private static Properties readFile() {
        Properties all = new Properties();
        // No file yields an empty set, so every setting keeps its default.
        if (Files.isRegularFile(path())) {
            try (InputStream in = Files.newInputStream(path())) {
                all.load(in);
            } catch (IOException e) {
                // A read error is only logged, and the set is returned as it stands.
                System.out.println("[NoiseProof] ayarlar okunamadi: " + e.getMessage());
            }
        }
        return all;
    }

    private static Path path() {
        // The loader's config directory for this game instance.
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
