/*
 * Builds the catalogue of mod entries behind the settings menu and keeps it in two static
 * collections. Each Entry bundles one feature (a HUD module, a visual effect, the server skill
 * column, the client keys, or an externally registered feature) with a list of Settings. Each
 * Setting reads and writes a live static field through getter and setter lambdas. The public
 * methods that touch ENTRIES or BY_ID call initialize first, so the built-in entries and their
 * reset actions exist before any lookup, persistence pass or registration. read, write and
 * resetAll walk every setting of every entry in registration order, and matches runs a case- and
 * accent-insensitive search over entry and setting text.
 */
package net.melretro.noiseproof.settings;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.melretro.noiseproof.hud.NoiseHud;
import net.melretro.noiseproof.hud.NoiseHud.Module;
import net.melretro.noiseproof.skill.SkillHud;

import org.lwjgl.glfw.GLFW;

/**
 * Static-only holder with a private constructor, so all state lives in the two collections and the
 * initialized flag.
 */
public final class ModRegistry {
   /**
    * Registration order is kept here, and it is the order that entries(), read, write and resetAll
    * walk.
    */
   private static final List<Entry> ENTRIES = new ArrayList<>();
   /**
    * Id lookup for byId and for the duplicate checks in the register methods; LinkedHashMap keeps
    * it in the same order as ENTRIES.
    */
   private static final Map<String, Entry> BY_ID = new LinkedHashMap<>();
   /**
    * Set before any entry is built, so a re-entrant call on the same thread returns at once
    * instead of registering everything twice, because Java monitors are reentrant.
    */
   private static boolean initialized;
   /**
    * Starts at the same value, right Shift, that the client.menuKey keybind uses as its default, so
    * the field and the setting agree before properties are read and after a reset.
    */
   public static int menuKey = GLFW.GLFW_KEY_RIGHT_SHIFT;

   private ModRegistry() {
   }

   /**
    * Only this method and the two register methods hold the class lock. entries, byId, read, write
    * and resetAll call this method but then read the collections outside the lock.
    */
   public static synchronized void initialize() {
      if (!initialized) {
         initialized = true;
         // The argument after the category becomes the first tag, and the rest follow it, so the
         // FPS entry is tagged "Performans", "fps", "frame rate".
         addHud(NoiseHud.FPS, "HUD", "Performans", "fps", "frame rate");
         addHud(NoiseHud.CPS, "HUD", "PvP", "clicks per second", "tıklama");
         addHud(NoiseHud.COORDS, "HUD", "Dünya", "xyz", "position");
         addHud(NoiseHud.KEYSTROKES, "HUD", "PvP", "wasd", "input");
         addHud(NoiseHud.ARMOR, "HUD", "PvP", "durability", "zırh");
         addHud(NoiseHud.COMBO, "HUD", "PvP", "reach", "erişim");
         // Visual effects get the enabled toggle plus only the extras addVisual picks for that
         // module, not the full HUD layout set.
         addVisual(NoiseHud.CROSSHAIR, "PvP", "Görsel", "reticle", "nişangah");
         addVisual(NoiseHud.FULLBRIGHT, "Görsel", "Erişilebilirlik", "brightness", "gamma");
         addVisual(NoiseHud.HIT_COLOR, "PvP", "Görsel", "hit", "damage");
         addVisual(NoiseHud.WEATHER_TIME, "Dünya", "Görsel", "weather", "time", "rain");
         addVisual(NoiseHud.MOTION_BLUR, "Görsel", "Performans", "blur", "motion");
         addVisual(NoiseHud.ITEM_PHYSICS, "Görsel", "Dünya", "item", "physics");
         addVisual(NoiseHud.OWN_NAME, "Görsel", "Erişilebilirlik", "name", "nametag");
         addVisual(NoiseHud.BLOCK_OUTLINE, "Görsel", "Dünya", "outline", "block");
         // The skill column has no Module, so hudModule is null and isHud() is false. "HUD" here
         // is only a search tag, with "Sunucu" as the category.
         Entry skills = add(
            new Entry("skills", "Beceri HUD", "Sunucudan gelen beceri ve bekleme süreleri", "Sunucu", null, "HUD", "sınıf", "cooldown")
         );
         // The id "enabled" is what enabledSetting looks for, so this setting drives hasToggle,
         // enabled() and toggle() for the skills entry, and the per-entry reset leaves it alone.
         skills.settings
            .add(
               Setting.bool(
                  "enabled",
                  "Etkin",
                  "Beceri sütununu gösterir.",
                  true,
                  "skills.on",
                  () -> SkillHud.enabled,
                  v -> SkillHud.enabled = v
               )
            );
         // The slider holds a double, but the field is an int, so the setter truncates: 12.7
         // becomes 12.
         skills.settings
            .add(
               Setting.number(
                     "margin",
                     "Sol Kenar",
                     "Sol kenardan uzaklık.",
                     8.0,
                     0.0,
                     200.0,
                     1.0,
                     "px",
                     "skills.margin",
                     () -> (double)SkillHud.marginX,
                     v -> SkillHud.marginX = v.intValue()
                  )
                  .group("Konum")
            );
         skills.settings
            .add(
               Setting.number(
                     "offset",
                     "Dikey Konum",
                     "Ekran merkezine göre dikey uzaklık.",
                     0.0,
                     -300.0,
                     300.0,
                     1.0,
                     "px",
                     "skills.offset",
                     () -> (double)SkillHud.offsetY,
                     v -> SkillHud.offsetY = v.intValue()
                  )
                  .group("Konum")
            );
         // Stored as a float. The slider runs from 0.5 to 3.0 in steps of 0.05, with a default of
         // 1.0.
         skills.settings
            .add(
               Setting.number(
                     "scale",
                     "Ölçek",
                     "Beceri ikonlarının ve aralıklarının ölçeği.",
                     1.0,
                     0.5,
                     3.0,
                     0.05,
                     "x",
                     "skills.scale",
                     () -> (double)SkillHud.scale,
                     v -> SkillHud.scale = v.floatValue()
                  )
                  .group("Görünüm")
            );
         skills.settings
            .add(
               Setting.bool(
                     "cooldown", "Bekleme Sayısı", "Kalan saniyeyi ikonun üzerinde gösterir.", true, "skills.cooldown", () -> SkillHud.showCooldown, v -> SkillHud.showCooldown = v
                  )
                  .group("Görünüm")
            );
         // The client entry has no "enabled" setting, so hasToggle() is false and enabled()
         // reports true for it.
         add(new Entry("client", "İstemci", "MelreTro arayüzü ve kısayolları", "Erişilebilirlik", null, "ayar", "settings", "keybind"))
            .settings
            .add(
               Setting.keybind(
                     "menuKey",
                     "Mod Menüsü Tuşu",
                     "Oyun içindeyken mod ayarlarını açar.",
                     GLFW.GLFW_KEY_RIGHT_SHIFT,
                     "client.menuKey",
                     () -> menuKey,
                     v -> menuKey = v
                  )
                  .group("Kısayollar")
            );

         // Reset actions are appended only after every built-in entry is complete, so each one
         // ends up as the last setting of its entry. Entries registered later get theirs from the
         // register methods.
         for(Entry entry : ENTRIES) {
            addResetAction(entry);
         }
      }
   }

   /**
    * The id check makes this idempotent. Calling it twice, or passing settings that already
    * include an action with id "reset", never adds a second one.
    */
   private static void addResetAction(Entry entry) {
      if (!entry.settings.stream().anyMatch(s -> s.id.equals("reset"))) {
         // The action walks entry.settings when it runs, not when it is built, so settings added
         // to the entry afterwards are reset too.
         entry.settings.add(Setting.action("reset", "Mod Ayarlarını Sıfırla", "Bu modun ayarlarını ilk değerlere döndürür.", () -> {
            for(Setting<?> setting : entry.settings) {
               // Skipping "enabled" means a reset restores the look and values without switching
               // the feature on or off. Skipping ACTION settings keeps the reset action from
               // calling itself.
               if (!setting.id.equals("enabled") && setting.kind != Setting.Kind.ACTION) {
                  setting.reset();
               }
            }

            // Saved once after the whole loop, so the restored defaults are persisted together.
            NoiseHud.save();
         }).group("Genel"));
      }
   }

   /**
    * No duplicate check happens here. If two entries share an id, both stay in ENTRIES while BY_ID
    * keeps only the later one, so the public register methods check before calling this.
    */
   private static Entry add(Entry entry) {
      ENTRIES.add(entry);
      BY_ID.put(entry.id, entry);
      return entry;
   }

   /**
    * Builds the persistence key as module id, a dot, then the suffix, so a module with id fps and
    * the suffix anchor gives "fps.anchor".
    */
   private static String key(Module module, String suffix) {
      return module.id + "." + suffix;
   }

   /**
    * The default is whatever module.enabled holds at registration time, so a reset of this setting
    * returns to that captured value.
    */
   private static void enabled(Entry entry, Module module) {
      entry.settings.add(Setting.bool("enabled", "Etkin", module.desc, module.enabled, null, () -> module.enabled, v -> module.enabled = v));
   }

   /**
    * Every HUD entry gets the same core sequence of settings in a fixed order: position, size,
    * text, background, border, shadow, colour effect and animation. FPS, CPS, COORDS and COMBO add
    * text-value extras, COMBO adds precision and ARMOR adds slot selection. This order is the
    * order used for display and persistence.
    */
   private static Entry addHud(Module module, String category, String tag, String... tags) {
      Entry entry = add(new Entry(module.id, module.name, module.desc, category, module, tags(tag, tags)));
      enabled(entry, module);
      // The default comes from module.x as it stands at registration. The value is clamped to a
      // range of ±4000 px, and the setter truncates to int.
      entry.settings
         .add(
            Setting.number(
                  "x", "X", "Seçili sabit noktaya göre yatay uzaklık.", module.x, -4000.0, 4000.0, 1.0, "px", null, () -> (double)module.x, v -> module.x = v.intValue()
               )
               .group("Konum")
         );
      entry.settings
         .add(
            Setting.number(
                  "y", "Y", "Seçili sabit noktaya göre dikey uzaklık.", module.y, -4000.0, 4000.0, 1.0, "px", null, () -> (double)module.y, v -> module.y = v.intValue()
               )
               .group("Konum")
         );
      entry.settings
         .add(
            Setting.choice(
                  "anchor",
                  "Sabit Nokta",
                  "Ekran boyutu değiştiğinde konumu korur.",
                  "TOP_LEFT",
                  List.of("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT", "CENTER_LEFT", "CENTER", "CENTER_RIGHT", "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT"),
                  key(module, "anchor"),
                  () -> module.anchor,
                  v -> module.anchor = v
               )
               .group("Konum")
         );
      entry.settings
         .add(
            Setting.number(
                  "scale",
                  "Ölçek",
                  "HUD elemanının görüntü boyutu.",
                  1.0,
                  0.5,
                  3.0,
                  0.05,
                  "x",
                  null,
                  () -> (double)module.scale,
                  v -> module.scale = v.floatValue()
               )
               .group("Konum")
         );
      // Kept in a local so the width, height and align settings can hide themselves while auto
      // sizing is on. Their visibility lambdas call get() each time, so they follow the live
      // value.
      Setting<Boolean> auto = Setting.bool(
         "autoSize", "Otomatik Boyut", "İçeriğe göre boyutlandırır.", true, key(module, "autoSize"), () -> module.autoSize, v -> module.autoSize = v
      );
      entry.settings.add(auto.group("Boyut"));
      // A fixed width is only used when autoSize is off. The default is 90 px, within a range of
      // 20 to 400.
      entry.settings
         .add(
            Setting.number(
                  "width",
                  "Genişlik",
                  "Sabit kutu genişliği.",
                  90.0,
                  20.0,
                  400.0,
                  1.0,
                  "px",
                  key(module, "width"),
                  () -> (double)module.fixedWidth,
                  v -> module.fixedWidth = v.intValue()
               )
               .group("Boyut")
               .visibleWhen(() -> !auto.get())
         );
      entry.settings
         .add(
            Setting.number(
                  "height",
                  "Yükseklik",
                  "Sabit kutu yüksekliği.",
                  24.0,
                  9.0,
                  200.0,
                  1.0,
                  "px",
                  key(module, "height"),
                  () -> (double)module.fixedHeight,
                  v -> module.fixedHeight = v.intValue()
               )
               .group("Boyut")
               .visibleWhen(() -> !auto.get())
         );
      entry.settings
         .add(
            Setting.number(
                  "paddingX", "Yatay İç Boşluk", "İçeriğin sol ve sağ payı.", 0.0, 0.0, 24.0, 1.0, "px", key(module, "paddingX"), () -> (double)module.paddingX, v -> module.paddingX = v.intValue()
               )
               .group("Boyut")
         );
      entry.settings
         .add(
            Setting.number(
                  "paddingY", "Dikey İç Boşluk", "İçeriğin üst ve alt payı.", 0.0, 0.0, 24.0, 1.0, "px", key(module, "paddingY"), () -> (double)module.paddingY, v -> module.paddingY = v.intValue()
               )
               .group("Boyut")
         );
      entry.settings
         .add(
            Setting.number(
                  "margin", "Ekran Kenar Payı", "Sabit noktadan içeri doğru ek uzaklık.", 0.0, 0.0, 64.0, 1.0, "px", key(module, "margin"), () -> (double)module.margin, v -> module.margin = v.intValue()
               )
               .group("Konum")
         );
      entry.settings
         .add(
            Setting.choice(
                  "align",
                  "Hizalama",
                  "Sabit genişlikte içeriğin hizası.",
                  "LEFT",
                  List.of("LEFT", "CENTER", "RIGHT"),
                  key(module, "align"),
                  () -> module.alignment,
                  v -> module.alignment = v
               )
               .group("Boyut")
               .visibleWhen(() -> !auto.get())
         );
      // KEYSTROKES and ARMOR default to opaque white, and every other HUD module defaults to the
      // same accent colour the other colour settings use.
      entry.settings
         .add(
            Setting.color(
                  "textColor",
                  "Metin Rengi",
                  "HUD metninin rengi.",
                  module == NoiseHud.KEYSTROKES || module == NoiseHud.ARMOR ? 0xFFFFFFFF : 0xFF4FC3F7,
                  null,
                  () -> module.color,
                  v -> module.color = v
               )
               .group("Metin")
         );
      entry.settings
         .add(
            Setting.number(
                  "textOpacity", "Metin Saydamlığı", "HUD metninin saydamlığı.", 1.0, 0.25, 1.0, 0.05, "", null, () -> (double)module.opacity, v -> module.opacity = v.floatValue()
               )
               .group("Metin")
         );
      // The same four-module test appears again for prefix and suffix and, inverted, for the
      // animation choices. A module added to one test but not the others would get an uneven set
      // of settings.
      if (module == NoiseHud.FPS || module == NoiseHud.CPS || module == NoiseHud.COORDS || module == NoiseHud.COMBO) {
         entry.settings
            .add(
               Setting.color(
                     "secondaryTextColor",
                     "İkinci Metin Rengi",
                     "Etiket ve değerin ikinci rengi.",
                     0xFF4FC3F7,
                     key(module, "secondaryTextColor"),
                     () -> module.secondaryTextColor,
                     v -> module.secondaryTextColor = v
                  )
                  .group("Metin")
            );
         // Scales only the text, separately from the box scale above. It runs from 0.5 to 2.0 and
         // is stored as a float.
         entry.settings
            .add(
               Setting.number(
                     "fontSize",
                     "Metin Boyutu",
                     "Yalnız metnin boyutu.",
                     1.0,
                     0.5,
                     2.0,
                     0.05,
                     "x",
                     key(module, "fontSize"),
                     () -> (double)module.fontScale,
                     v -> module.fontScale = v.floatValue()
                  )
                  .group("Metin")
            );
         entry.settings
            .add(
               Setting.bool("uppercase", "Büyük Harf", "Metni büyük harfe çevirir.", false, key(module, "uppercase"), () -> module.uppercase, v -> module.uppercase = v)
                  .group("Metin")
            );
      }

      entry.settings
         .add(
            Setting.bool(
                  "textShadow",
                  "Metin Gölgesi",
                  "Minecraft metin gölgesi.",
                  true,
                  key(module, "textShadow"),
                  () -> module.textShadow,
                  v -> module.textShadow = v
               )
               .group("Metin")
         );
      // Prefix and suffix default to empty text, so by default the value is shown bare.
      if (module == NoiseHud.FPS || module == NoiseHud.CPS || module == NoiseHud.COORDS || module == NoiseHud.COMBO) {
         entry.settings
            .add(
               Setting.text(
                     "prefix", "Önek", "Değerin önüne eklenen metin.", "", key(module, "prefix"), () -> module.prefix, v -> module.prefix = v
                  )
                  .group("Metin")
            );
         entry.settings
            .add(
               Setting.text("suffix", "Sonek", "Değerin sonuna eklenen metin.", "", key(module, "suffix"), () -> module.suffix, v -> module.suffix = v).group("Metin")
            );
      }

      // An integer count of decimal places from 0 to 3. With the default of 2, a reach of 3.14159
      // would read as 3.14, assuming the renderer uses decimalPrecision that way.
      if (module == NoiseHud.COMBO) {
         entry.settings
            .add(
               Setting.number(
                     "precision", "Ondalık Basamak", "Erişim mesafesinin hassasiyeti.", 2.0, 0.0, 3.0, 1.0, "", key(module, "precision"), () -> (double)module.decimalPrecision, v -> module.decimalPrecision = v.intValue()
                  )
                  .group("Metin")
            );
      }

      // All five slots are selected by default. The second list fixes which options are offered
      // and in what order.
      if (module == NoiseHud.ARMOR) {
         entry.settings
            .add(
               Setting.multi(
                     "slots",
                     "Gösterilen Eşyalar",
                     "Hangi zırh ve el yuvaları gösterilsin.",
                     Set.of("HEAD", "CHEST", "LEGS", "FEET", "HAND"),
                     List.of("HEAD", "CHEST", "LEGS", "FEET", "HAND"),
                     key(module, "slots"),
                     () -> module.armorSlots,
                     s -> module.armorSlots = s
                  )
                  .group("Görünüm")
            );
      }

      // Kept in a local because four later settings depend on it. The fill colour, opacity and
      // corner radius show for anything but NONE, while the second colour, direction and speed
      // show only for GRADIENT.
      Setting<String> background = Setting.choice(
            "background",
            "Arka Plan",
            "HUD kutusunun dolgu biçimi.",
            "NONE",
            List.of("NONE", "SOLID", "GRADIENT"),
            key(module, "background"),
            () -> module.background,
            v -> module.background = v
         )
         .group("Arka Plan");
      entry.settings.add(background);
      entry.settings
         .add(
            Setting.color(
                  "backgroundColor",
                  "Arka Plan Rengi",
                  "Birincil dolgu rengi.",
                  0xFF101820,
                  key(module, "backgroundColor"),
                  () -> module.backgroundColor,
                  v -> module.backgroundColor = v
               )
               .group("Arka Plan")
               .visibleWhen(() -> !background.get().equals("NONE"))
         );
      entry.settings
         .add(
            Setting.color(
                  "backgroundSecondary",
                  "İkinci Renk",
                  "Gradyanın ikinci rengi.",
                  0xFF285C70,
                  key(module, "backgroundSecondary"),
                  () -> module.backgroundSecondary,
                  v -> module.backgroundSecondary = v
               )
               .group("Arka Plan")
               .visibleWhen(() -> background.get().equals("GRADIENT"))
         );
      entry.settings
         .add(
            Setting.choice(
                  "gradientDirection",
                  "Gradyan Yönü",
                  "İki rengin geçiş yönü.",
                  "HORIZONTAL",
                  List.of("HORIZONTAL", "VERTICAL"),
                  key(module, "gradientDirection"),
                  () -> module.gradientDirection,
                  v -> module.gradientDirection = v
               )
               .group("Arka Plan")
               .visibleWhen(() -> background.get().equals("GRADIENT"))
         );
      // Zero is the default and means a still gradient, as the description states. Values up to 5
      // in steps of 0.1 make it move.
      entry.settings
         .add(
            Setting.number(
                  "gradientSpeed",
                  "Gradyan Hızı",
                  "Sıfırda sabit, üstünde hareketli.",
                  0.0,
                  0.0,
                  5.0,
                  0.1,
                  "x",
                  key(module, "gradientSpeed"),
                  () -> (double)module.gradientSpeed,
                  v -> module.gradientSpeed = v.floatValue()
               )
               .group("Arka Plan")
               .visibleWhen(() -> background.get().equals("GRADIENT"))
         );
      // The aliases are joined into the search text by matches, so typing "opacity" or "saydamlık"
      // finds this setting even though neither word is in its id or name.
      entry.settings
         .add(
            Setting.number(
                  "backgroundOpacity",
                  "Arka Plan Saydamlığı",
                  "Dolgunun saydamlığı.",
                  0.7,
                  0.0,
                  1.0,
                  0.05,
                  "",
                  key(module, "backgroundOpacity"),
                  () -> (double)module.backgroundOpacity,
                  v -> module.backgroundOpacity = v.floatValue()
               )
               .group("Arka Plan")
               .visibleWhen(() -> !background.get().equals("NONE"))
               .aliases("opacity", "saydamlık")
         );
      entry.settings
         .add(
            Setting.number(
                  "cornerRadius", "Köşe Yarıçapı", "Kutu köşelerinin yuvarlaklığı.", 4.0, 0.0, 12.0, 1.0, "px", key(module, "cornerRadius"), () -> (double)module.cornerRadius, v -> module.cornerRadius = v.intValue()
               )
               .group("Arka Plan")
               .visibleWhen(() -> !background.get().equals("NONE"))
         );
      // The border toggle defaults to off. Its width, colour and opacity stay hidden until it is
      // on, because each uses border::get as its visibility test.
      Setting<Boolean> border = Setting.bool("border", "Çerçeve", "HUD kutusunun kenar çizgisi.", false, key(module, "border"), () -> module.border, v -> module.border = v);
      entry.settings.add(border.group("Çerçeve"));
      entry.settings
         .add(
            Setting.number(
                  "borderWidth",
                  "Çerçeve Kalınlığı",
                  "Kenar çizgisi kalınlığı.",
                  1.0,
                  1.0,
                  4.0,
                  1.0,
                  "px",
                  key(module, "borderWidth"),
                  () -> (double)module.borderWidth,
                  v -> module.borderWidth = v.intValue()
               )
               .group("Çerçeve")
               .visibleWhen(border::get)
         );
      entry.settings
         .add(
            Setting.color("borderColor", "Çerçeve Rengi", "Kenar çizgisi rengi.", 0xFF4FC3F7, key(module, "borderColor"), () -> module.borderColor, v -> module.borderColor = v)
               .group("Çerçeve")
               .visibleWhen(border::get)
         );
      entry.settings
         .add(
            Setting.number(
                  "borderOpacity",
                  "Çerçeve Saydamlığı",
                  "Kenar çizgisi saydamlığı.",
                  1.0,
                  0.0,
                  1.0,
                  0.05,
                  "",
                  key(module, "borderOpacity"),
                  () -> (double)module.borderOpacity,
                  v -> module.borderOpacity = v.floatValue()
               )
               .group("Çerçeve")
               .visibleWhen(border::get)
         );
      // This is the box's outer shadow, separate from the textShadow setting above. Strength, blur
      // and offsets appear only while it is on.
      Setting<Boolean> shadow = Setting.bool("shadow", "Kutu Gölgesi", "HUD kutusuna dış gölge ekler.", false, key(module, "shadow"), () -> module.shadow, v -> module.shadow = v);
      entry.settings.add(shadow.group("Gölge"));
      entry.settings
         .add(
            Setting.number(
                  "shadowStrength",
                  "Gölge Gücü",
                  "Dış gölgenin koyuluğu.",
                  0.35,
                  0.05,
                  1.0,
                  0.05,
                  "",
                  key(module, "shadowStrength"),
                  () -> (double)module.shadowStrength,
                  v -> module.shadowStrength = v.floatValue()
               )
               .group("Gölge")
               .visibleWhen(shadow::get)
         );
      entry.settings
         .add(
            Setting.number(
                  "shadowBlur", "Gölge Yayılımı", "Gölge kenarının yayılımı.", 4.0, 1.0, 10.0, 1.0, "px", key(module, "shadowBlur"), () -> (double)module.shadowBlur, v -> module.shadowBlur = v.intValue()
               )
               .group("Gölge")
               .visibleWhen(shadow::get)
         );
      // The offsets may be negative, from -12 to 12 px. The defaults of 1 and 2 put the shadow
      // slightly right of and below the box.
      entry.settings
         .add(
            Setting.number(
                  "shadowOffsetX", "Gölge X", "Yatay gölge uzaklığı.", 1.0, -12.0, 12.0, 1.0, "px", key(module, "shadowOffsetX"), () -> (double)module.shadowOffsetX, v -> module.shadowOffsetX = v.intValue()
               )
               .group("Gölge")
               .visibleWhen(shadow::get)
         );
      entry.settings
         .add(
            Setting.number(
                  "shadowOffsetY", "Gölge Y", "Dikey gölge uzaklığı.", 2.0, -12.0, 12.0, 1.0, "px", key(module, "shadowOffsetY"), () -> (double)module.shadowOffsetY, v -> module.shadowOffsetY = v.intValue()
               )
               .group("Gölge")
               .visibleWhen(shadow::get)
         );
      // OFF hides all three rainbow sliders. STATIC shows saturation and brightness only, and
      // speed appears just for ANIMATED.
      Setting<String> rainbow = Setting.choice(
            "rainbow",
            "Gökkuşağı",
            "Metin rengini zamanla değiştirir.",
            "OFF",
            List.of("OFF", "STATIC", "ANIMATED"),
            key(module, "rainbow"),
            () -> module.rainbow,
            v -> module.rainbow = v
         )
         .group("Renk Efekti");
      entry.settings.add(rainbow);
      entry.settings
         .add(
            Setting.number(
                  "rainbowSpeed",
                  "Gökkuşağı Hızı",
                  "Renk döngüsünün hızı.",
                  1.0,
                  0.1,
                  5.0,
                  0.1,
                  "x",
                  key(module, "rainbowSpeed"),
                  () -> (double)module.rainbowSpeed,
                  v -> module.rainbowSpeed = v.floatValue()
               )
               .group("Renk Efekti")
               .visibleWhen(() -> rainbow.get().equals("ANIMATED"))
         );
      entry.settings
         .add(
            Setting.number(
                  "rainbowSaturation",
                  "Doygunluk",
                  "Gökkuşağı renginin doygunluğu.",
                  1.0,
                  0.0,
                  1.0,
                  0.05,
                  "",
                  key(module, "rainbowSaturation"),
                  () -> (double)module.rainbowSaturation,
                  v -> module.rainbowSaturation = v.floatValue()
               )
               .group("Renk Efekti")
               .visibleWhen(() -> !rainbow.get().equals("OFF"))
         );
      entry.settings
         .add(
            Setting.number(
                  "rainbowBrightness",
                  "Parlaklık",
                  "Gökkuşağı renginin parlaklığı.",
                  1.0,
                  0.1,
                  1.0,
                  0.05,
                  "",
                  key(module, "rainbowBrightness"),
                  () -> (double)module.rainbowBrightness,
                  v -> module.rainbowBrightness = v.floatValue()
               )
               .group("Renk Efekti")
               .visibleWhen(() -> !rainbow.get().equals("OFF"))
         );
      // FADE is offered only to FPS, CPS, COORDS and COMBO. Every other HUD module chooses from
      // NONE, SLIDE and SCALE.
      Setting<String> animation = Setting.choice(
            "animation",
            "Geçiş",
            "Açılıp kapanma animasyonu.",
            "NONE",
            module != NoiseHud.FPS && module != NoiseHud.CPS && module != NoiseHud.COORDS && module != NoiseHud.COMBO
               ? List.of("NONE", "SLIDE", "SCALE")
               : List.of("NONE", "FADE", "SLIDE", "SCALE"),
            key(module, "animation"),
            () -> module.animation,
            v -> module.animation = v
         )
         .group("Animasyon");
      entry.settings.add(animation);
      // Hidden while the animation is NONE. Ranges from 0.25 to 3 and is stored as a float.
      entry.settings
         .add(
            Setting.number(
                  "animationSpeed",
                  "Geçiş Hızı",
                  "Açılıp kapanma süresi.",
                  1.0,
                  0.25,
                  3.0,
                  0.05,
                  "x",
                  key(module, "animationSpeed"),
                  () -> (double)module.animationSpeed,
                  v -> module.animationSpeed = v.floatValue()
               )
               .group("Animasyon")
               .visibleWhen(() -> !animation.get().equals("NONE"))
         );
      return entry;
   }

   /**
    * Visual entries get the enabled toggle first. CROSSHAIR, HIT_COLOR and BLOCK_OUTLINE also get
    * colour and opacity, and then an else-if chain adds at most one module-specific block.
    * FULLBRIGHT and OWN_NAME end up with just the toggle plus the reset action added later.
    */
   private static Entry addVisual(Module module, String category, String tag, String... tags) {
      Entry entry = add(new Entry(module.id, module.name, module.desc, category, module, tags(tag, tags)));
      enabled(entry, module);
      if (module == NoiseHud.CROSSHAIR || module == NoiseHud.HIT_COLOR || module == NoiseHud.BLOCK_OUTLINE) {
         entry.settings
            .add(Setting.color("color", "Renk", "Efektin ana rengi.", 0xFF4FC3F7, null, () -> module.color, v -> module.color = v).group("Görünüm"));
         entry.settings
            .add(
               Setting.number("opacity", "Saydamlık", "Efektin saydamlığı.", 1.0, 0.25, 1.0, 0.05, "", null, () -> (double)module.opacity, v -> module.opacity = v.floatValue())
                  .group("Görünüm")
            );
      }

      // Crosshair arm length, centre gap and thickness are whole pixels, with each setter
      // truncating to int.
      if (module == NoiseHud.CROSSHAIR) {
         entry.settings
            .add(
               Setting.number(
                     "length", "Kol Uzunluğu", "Nişangâh kollarının uzunluğu.", 4.0, 1.0, 15.0, 1.0, "px", key(module, "length"), () -> (double)module.crosshairLength, v -> module.crosshairLength = v.intValue()
                  )
                  .group("Görünüm")
            );
         entry.settings
            .add(
               Setting.number("gap", "Merkez Boşluğu", "Nişangâhın orta boşluğu.", 1.0, 0.0, 10.0, 1.0, "px", key(module, "gap"), () -> (double)module.crosshairGap, v -> module.crosshairGap = v.intValue())
                  .group("Görünüm")
            );
         entry.settings
            .add(
               Setting.number(
                     "thickness", "Kalınlık", "Nişangâh kol kalınlığı.", 1.0, 1.0, 5.0, 1.0, "px", key(module, "thickness"), () -> (double)module.crosshairThickness, v -> module.crosshairThickness = v.intValue()
                  )
                  .group("Görünüm")
            );
      } else if (module == NoiseHud.BLOCK_OUTLINE) {
         // Shows the line thickness as twice module.scale. Setting 3.0 stores scale 1.5 and reads
         // back as 3.0, and the default of 2.0 matches a scale of 1.0.
         entry.settings
            .add(
               Setting.number(
                     "thickness", "Çizgi Kalınlığı", "Hedef blok kenarının kalınlığı.", 2.0, 1.0, 6.0, 0.25, "px", null, () -> (double)(module.scale * 2.0F), v -> module.scale = v.floatValue() / 2.0F
                  )
                  .group("Görünüm")
            );
      } else if (module == NoiseHud.WEATHER_TIME) {
         // Time is in ticks from 0 to 23999 in steps of 100. The default is 6000.
         entry.settings
            .add(
               Setting.number(
                     "time", "Yerel Saat", "Yalnızca sende görünen oyun saati.", 6000.0, 0.0, 23999.0, 100.0, "tik", key(module, "time"), () -> (double)module.localTime, v -> module.localTime = v.intValue()
                  )
                  .group("Dünya")
            );
         entry.settings
            .add(
               Setting.bool("clearWeather", "Yağışı Gizle", "Yağışı yalnızca kendi ekranında gizler.", true, key(module, "clearWeather"), () -> module.clearWeather, v -> module.clearWeather = v)
                  .group("Dünya")
            );
      } else if (module == NoiseHud.MOTION_BLUR) {
         // A single setting edits both bounds. The getter builds a fresh Range from the two fields
         // each time it is read, and the default spans 4 to 180 degrees.
         entry.settings
            .add(
               Setting.range(
                     "speedRange",
                     "Dönüş Hızı Aralığı",
                     "Bulanıklığın uygulandığı en düşük ve en yüksek dönüş hızı.",
                     new Setting.Range(4.0, 180.0),
                     0.0,
                     180.0,
                     0.5,
                     "°",
                     key(module, "speedRange"),
                     () -> new Setting.Range(module.blurThreshold, module.blurMaximum),
                     r -> {
                        // Both bounds narrow from double to float when stored.
                        module.blurThreshold = (float)r.low();
                        module.blurMaximum = (float)r.high();
                     }
                  )
                  .group("Görünüm")
            );
      } else if (module == NoiseHud.ITEM_PHYSICS) {
         entry.settings
            .add(
               Setting.number("tilt", "Eğim", "Yerdeki eşyanın yatma açısı.", 90.0, 0.0, 90.0, 5.0, "°", key(module, "tilt"), () -> (double)module.itemTilt, v -> module.itemTilt = v.floatValue())
                  .group("Görünüm")
            );
      }

      return entry;
   }

   /**
    * Returns an unmodifiable snapshot, so entries registered after this call do not appear in a
    * list already handed out.
    */
   public static List<Entry> entries() {
      initialize();
      return List.copyOf(ENTRIES);
   }

   /**
    * Throws IllegalArgumentException if the id is already used, built-in or registered. The new
    * entry has no Module, gets the given settings in their given order, and then gets a reset
    * action unless one with id "reset" is already among them.
    */
   public static synchronized Entry registerFeature(String id, String name, String description, String category, List<String> tags, List<Setting<?>> settings) {
      initialize();
      if (BY_ID.containsKey(id)) {
         throw new IllegalArgumentException("Tekrarlanan mod kimliği: " + id);
      } else {
         // The list becomes the varargs array for the constructor, where List.of makes it
         // immutable and rejects null tags.
         Entry entry = add(new Entry(id, name, description, category, null, tags.toArray(String[]::new)));
         entry.settings.addAll(settings);
         addResetAction(entry);
         return entry;
      }
   }

   /**
    * Checks the id before NoiseHud.addHudModule, so a duplicate is rejected without touching the
    * HUD module list.
    */
   public static synchronized Entry registerHud(Module module, String category, String tag, String... tags) {
      initialize();
      if (BY_ID.containsKey(module.id)) {
         throw new IllegalArgumentException("Tekrarlanan mod kimliği: " + module.id);
      } else {
         // The module is registered with NoiseHud before its entry is built, so isHud() on the new
         // entry finds it in HUD_MODULES.
         NoiseHud.addHudModule(module);
         Entry entry = addHud(module, category, tag, tags);
         // Needed here because the reset loop in initialize has already run by the time any
         // external HUD registers.
         addResetAction(entry);
         return entry;
      }
   }

   /**
    * Puts the single tag first and copies the rest after it: "PvP" with {"wasd", "input"} gives
    * ["PvP", "wasd", "input"]. With no extra tags, the result holds just the one tag.
    */
   private static String[] tags(String tag, String[] tags) {
      String[] all = new String[tags.length + 1];
      all[0] = tag;
      System.arraycopy(tags, 0, all, 1, tags.length);
      return all;
   }

   /**
    * Returns null for an unknown id, because it is a plain map lookup.
    */
   public static Entry byId(String id) {
      initialize();
      return BY_ID.get(id);
   }

   /**
    * Each setting reads its own value from the properties. Entries are read in registration order,
    * so the order in which settings apply their values is fixed.
    */
   public static void read(Properties properties) {
      initialize();

      for(Entry entry : ENTRIES) {
         for(Setting<?> setting : entry.settings) {
            setting.read(properties);
         }
      }
   }

   /**
    * Mirrors read: each setting writes its own value into the given Properties, and nothing is
    * saved to disk here.
    */
   public static void write(Properties properties) {
      initialize();

      for(Entry entry : ENTRIES) {
         for(Setting<?> setting : entry.settings) {
            setting.write(properties);
         }
      }
   }

   /**
    * Unlike the per-entry reset action, this also resets the "enabled" toggles. It does not call
    * NoiseHud.save, so the caller must persist the result if needed.
    */
   public static void resetAll() {
      initialize();

      for(Entry entry : ENTRIES) {
         for(Setting<?> setting : entry.settings) {
            if (setting.kind != Setting.Kind.ACTION) {
               setting.reset();
            }
         }
      }
   }

   /**
    * Lowercases with the root locale, splits accented letters into a base letter plus combining
    * marks, and strips the marks. It then maps the Turkish dotless ı to i, which has no
    * decomposition of its own. "Tıklama" and "Görsel" become "tiklama" and "gorsel".
    */
   public static String normalized(String text) {
      return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace('ı', 'i');
   }

   public static boolean matches(Entry entry, String query) {
      // A blank or all-space query matches every entry, so an empty search box lists everything.
      String normalizedQuery = normalized(query.trim());
      if (normalizedQuery.isEmpty()) {
         return true;
      } else {
         // Fields are joined with single spaces before the substring test, so a query can span two
         // adjacent fields: "fps frame" matches because the tag "fps" is directly followed by the
         // tag "frame rate".
         String values = entry.id + " " + entry.name + " " + entry.description + " " + entry.category + " " + String.join(" ", entry.tags);
         if (normalized(values).contains(normalizedQuery)) {
            return true;
         } else {
            // Entry text is checked first and the settings are scanned only if that misses. Any
            // one setting's id, display name, description, group or aliases is then enough for a
            // match.
            for(Setting<?> setting : entry.settings) {
               String settingValues = setting.id
                  + " "
                  + setting.displayName
                  + " "
                  + setting.description
                  + " "
                  + setting.group
                  + " "
                  + String.join(" ", setting.aliases);
               if (normalized(settingValues).contains(normalizedQuery)) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * One menu row. Its identity and tags are fixed at construction, while its settings list stays
    * mutable so the registry can append settings and the reset action.
    */
   public static final class Entry {
      public final String id;
      public final String name;
      public final String description;
      public final String category;
      public final List<String> tags;
      /**
       * Null for the skills entry, the client entry and features added through registerFeature.
       */
      public final Module hudModule;
      public final List<Setting<?>> settings = new ArrayList<>();

      private Entry(String id, String name, String description, String category, Module hudModule, String... tags) {
         this.id = id;
         this.name = name;
         this.description = description;
         this.category = category;
         this.hudModule = hudModule;
         // List.of copies the tags into an immutable list and throws NullPointerException if any
         // tag is null.
         this.tags = List.of(tags);
      }

      /**
       * Having a Module is not enough. The module must also be in NoiseHud.HUD_MODULES, so visual
       * entries count as HUD only if that list contains their module.
       */
      public boolean isHud() {
         return this.hudModule != null && NoiseHud.HUD_MODULES.contains(this.hudModule);
      }

      /**
       * Returns the first setting that has both the id "enabled" and the BOOLEAN kind. A setting
       * with that id of another kind is ignored.
       */
      private Setting<?> enabledSetting() {
         for(Setting<?> setting : this.settings) {
            if (setting.id.equals("enabled") && setting.kind == Setting.Kind.BOOLEAN) {
               return setting;
            }
         }

         return null;
      }

      public boolean hasToggle() {
         return this.enabledSetting() != null;
      }

      /**
       * Entries with no toggle report true, so they always count as active.
       */
      public boolean enabled() {
         Setting<?> setting = this.enabledSetting();
         return setting == null || Boolean.TRUE.equals(setting.get());
      }

      /**
       * Does nothing for entries without a toggle. Nothing is saved here.
       */
      public void toggle() {
         Setting<?> setting = this.enabledSetting();
         if (setting != null) {
            // Writes the negation of the current value through the setting, so the bound field
            // flips, for example module.enabled or SkillHud.enabled.
            setting.set(!this.enabled());
         }
      }
   }
}
