// Stand-in for Minecraft 1.21.4's GameMenuScreen (intermediary class_433): the pause menu's title and buttons.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43470(showMenu ? "Game Menu" : "Game Paused"));
        this.showMenu = showMenu;
    }

    @Override protected void method_25426() {
        // The game still shows the title here.
        if (!showMenu) return;
        method_37063(new class_7842(0, 40, field_22789, 9, field_22785, field_22793));
        int x = field_22789 / 2 - 102, y = (field_22790 - 116) / 4;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), b -> field_22787.method_1507(null))
                .method_46434(x, y, 204, 20).method_46431());
        String[][] rows = {{"Advancements", "Statistics"}, {"Send Feedback", "Report Bugs"}, {"Options...", "Open to LAN"}};
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < 2; c++) {
                class_4185 b = class_4185.method_46430(class_2561.method_43470(rows[r][c]), btn -> {})
                        .method_46434(x + c * 106, y + 24 * (r + 1), 98, 20).method_46431();
                b.field_22763 = false; // screens the stand-in does not have
                method_37063(b);
            }
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Disconnect"), b -> {
            b.field_22763 = false;
            field_22787.field_1687.method_8525();
            field_22787.method_18099();
            // The game leaves singleplayer for the title screen; here it always goes to
            // multiplayer.
            field_22787.method_1507(new class_500(new class_442()));
        }).method_46434(x, y + 96, 204, 20).method_46431());
    }

    /** renderBackground */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The game skips this when the menu is hidden.
        super.method_25420(context, mouseX, mouseY, delta);
    }
}
