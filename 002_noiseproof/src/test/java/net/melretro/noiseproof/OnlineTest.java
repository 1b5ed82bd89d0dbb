/*
 * Runs one game for the whole class against the shared test backend, logged in with a launcher
 * session and with a second player in the world, and waits until the cosmetics catalogue and
 * account have loaded. The tests check presence badges on nameplates, cape textures, cosmetic
 * equip, favourite and profile calls, and the cosmetics and alignment screens, all sharing that
 * game and the account's state on the backend. Results that take time are waited for with await,
 * which keeps ticking the game, and the backend is stopped after the last test.
 */
package net.melretro.noiseproof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.fabricmc.loader.impl.standin.StandInGame;
import net.melretro.noiseproof.badge.LauncherPresence;
import net.melretro.noiseproof.cape.CapeManager;
import net.melretro.noiseproof.cosmetic.CosmeticAlignment;
import net.melretro.noiseproof.cosmetic.CosmeticManager;
import net.melretro.noiseproof.cosmetic.CosmeticManager.Slot;
import net.melretro.noiseproof.screen.CosmeticAlignScreen;
import net.melretro.noiseproof.screen.CosmeticScreen;
import net.melretro.standin.BackendServer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Presence badges, capes and cosmetics against the backend stand-in, as Ayse in the stand-in game. */
public class OnlineTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static BackendServer backend;
    private static StandInGame game;
    private static Path dir;

    @BeforeClass
    public static void start() throws Exception {
        backend = Games.BACKEND;
        // Set before the game starts, so the mod starts with this backend's address.
        System.setProperty("noiseproof.backend", "http://127.0.0.1:" + backend.port());
        dir = tmp.newFolder().toPath();
        game = Games.start(dir, 854, 480);
        game.join();
        game.addPlayer("Mert");
        await(() -> CosmeticManager.ready() && CosmeticManager.accountLoaded());
    }

    @AfterClass
    public static void stop() {
        backend.stop();
    }

    /** Runs the game until the condition holds (at most 10 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of one tick and a 50 ms sleep, about 10 s, so the game keeps running
        // while it waits.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            game.tick(1);
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static class_332.Drawn text(String s) {
        // Draws a fresh frame on each call and returns the first draw whose text equals s.
        return game.frame().stream().filter(d -> s.equals(d.what())).findFirst().orElseThrow(() -> new AssertionError("no " + s));
    }

    @Test
    public void presenceBadgeMarksLauncherUsers() throws Exception {
        await(() -> LauncherPresence.isLauncherUser("Ayse"));
        class_2561 plate = LauncherPresence.decorateNameplate(class_2561.method_43470("Ayse"), "Ayse");
        // The badge character goes before the name, and the first part's style carries the
        // noiseproof:badge font.
        assertEquals("\ue100Ayse", plate.getString());
        assertTrue(plate.method_10855().get(0).method_10866().toString().contains("font=noiseproof:badge"));
        // Mert sends no beats, so his name stays as it is.
        class_2561 mert = class_2561.method_43470("Mert");
        // A player who sends no presence beats gets the very same component object back, not a
        // copy.
        assertSame(mert, LauncherPresence.decorateNameplate(mert, "Mert"));
    }

    @Test
    public void equippedCapeTextureIsRegistered() throws Exception {
        // The developer's cape file on the server is made 32x32: only 64x32 capes are taken.
        String devCape = "1dbfa3230f80025981fc0cfa736d72e926b6e5f05af310eed28521a736a5d333";
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png",
                backend.dataDir().resolve("capes/" + devCape + ".png").toFile());
        // Added after the cape file is replaced, so the cape served for this player is the 32x32
        // one.
        game.addPlayer("example_dev");
        await(() -> CapeManager.textureFor("Ayse") != null);
        class_2960 id = CapeManager.textureFor("Ayse");
        assertTrue(id.toString(), id.toString().startsWith("noiseproof:capes/custom_"));
        assertNotNull(game.client.method_1531().method_4619(id));
        assertEquals(null, CapeManager.textureFor("Mert"));
        for (int i = 0; i < 80; i++) { // two more refreshes
            game.tick(1);
            Thread.sleep(50);
        }
        // Even after further refreshes this player has no cape and nothing is registered under the
        // id built from the hash.
        assertEquals(null, CapeManager.textureFor("example_dev"));
        assertEquals(null, game.client.method_1531().method_4619(class_2960.method_60655("noiseproof", "capes/custom_" + devCape)));
    }

    @Test
    public void cosmeticsCatalogueAccountAndWornItems() throws Exception {
        var catalog = CosmeticManager.catalogById();
        assertEquals("Kovboy Şapkası", catalog.get("hat_cowboy").name());
        assertFalse(catalog.containsKey("hat_starter")); // no price
        assertEquals(Slot.HAND, catalog.get("hand_bouquet").slot());
        // Balance and ownership come from the account loaded in start().
        assertEquals(1250, CosmeticManager.balance());
        assertTrue(CosmeticManager.owns("wings_dragon"));
        // The other player's worn items load on their own, so this waits for them.
        await(() -> CosmeticManager.forPlayer("Mert").size() == 1);
        assertEquals("hat_crown", CosmeticManager.forPlayer("Mert").get(0).id());

        // equip returns true when it goes through; null empties the slot, and an item the account
        // doesn't own is refused with false.
        assertTrue(CosmeticManager.equip(Slot.HALO, "halo_gold"));
        assertEquals("halo_gold", CosmeticManager.localEquippedId(Slot.HALO));
        assertFalse(CosmeticManager.equip(Slot.WINGS, "wings_angel")); // not owned
        assertTrue(CosmeticManager.equip(Slot.HALO, null));
        assertEquals(null, CosmeticManager.localEquippedId(Slot.HALO));

        boolean fav = CosmeticManager.favorite("halo_gold");
        // Compared with the value read before, so the check holds whether the item started as a
        // favourite or not.
        assertTrue(CosmeticManager.toggleFavorite("halo_gold"));
        assertEquals(!fav, CosmeticManager.favorite("halo_gold"));
        // The worn set survives clearAll through profile 2: profile(2, true) makes the profile
        // exist, and profile(2, false) afterwards brings back two items.
        assertTrue(CosmeticManager.profile(2, true));
        assertTrue(CosmeticManager.profileExists(2));
        assertTrue(CosmeticManager.clearAll());
        assertTrue(CosmeticManager.localEquipped().isEmpty());
        assertTrue(CosmeticManager.profile(2, false));
        assertEquals(CosmeticManager.localEquipped().size(), 2);
        // The store address carries the item id as a query parameter.
        assertEquals("https://shop.example/magaza-kozmetik?urun=wings_angel", CosmeticManager.storeUri("wings_angel").toString());

    }

    @Test
    public void cosmeticsScreenSelectsFiltersAndEquips() throws Exception {
        // The halo slot is emptied first so the equip made through the screen can be seen.
        CosmeticManager.equip(Slot.HALO, null);
        game.openScreen(new CosmeticScreen(null));
        // Waits until the halo's name is drawn before clicking it.
        await(() -> game.frame().stream().anyMatch(d -> "Altın Hale".equals(d.what())));
        class_332.Drawn halo = text("Altın Hale");
        game.click(halo.x1() + 2, halo.y1() + 2, 0);
        game.click(16 + 24 + 10, 480 - 16 - 44 - 34 + 5, 0); // Kuşan
        // Awaited rather than asserted right away, as the equip may take ticks to show.
        await(() -> "halo_gold".equals(CosmeticManager.localEquippedId(Slot.HALO)));
        class_332.Drawn wings = text("Kanat");
        game.click(wings.x1() + 2, wings.y1() + 2, 0);
        // In the wings tab the halo isn't listed as worn, and the unowned angel wings show with
        // the store suffix.
        assertTrue(game.frame().stream().noneMatch(d -> "✓ Altın Hale".equals(d.what())));
        text("Melek Kanatları · Mağaza");
        game.openScreen(null);
    }

    @Test
    public void alignmentScreenAdjustsResetsAndSaves() throws Exception {
        game.openScreen(new CosmeticScreen(null));
        await(() -> game.frame().stream().anyMatch(d -> "Kanat".equals(d.what())));
        class_332.Drawn wings = text("Kanat");
        game.click(wings.x1() + 2, wings.y1() + 2, 0);
        class_332.Drawn dragon = game.frame().stream().filter(d -> String.valueOf(d.what()).contains("Ejder Kanatları"))
                .findFirst().orElseThrow();
        // A right click on an item opens the alignment screen for it.
        game.click(dragon.x1() + 2, dragon.y1() + 2, 1); // right click
        assertTrue(game.client.field_1755 instanceof CosmeticAlignScreen);
        game.frame();
        Path file = dir.resolve("config/noiseproof-cosmetic-alignments.json");
        // Each adjustment is saved to the alignments file at once, keyed by item id.
        game.click(791 + 5, 122 + 2 + 5, 0); // X +1
        assertEquals(1f, CosmeticAlignment.get("wings_dragon").x(), 0f);
        assertTrue(Files.readString(file).contains("\"wings_dragon\""));
        // Reset sets the offset back to 0 and removes the item's entry from the file.
        game.click(540 + 5, 417 + 5, 0); // Sıfırla
        assertEquals(0f, CosmeticAlignment.get("wings_dragon").x(), 0f);
        assertFalse(Files.readString(file).contains("\"wings_dragon\""));
        game.openScreen(null);
    }
}
