// Stand-in for Minecraft 1.21.4's PlayerEntityRenderer (intermediary class_1007).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055, class_591> {
    /**
     * Adds none of the game's own feature renderers; only features that mods register are present.
     */
    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591(new class_630(0.0F, 0.0F, 0.0F), slim), 0.5F);
    }

    @Override public void method_62355(class_742 player, class_10055 state, float tickDelta) {
        method_62604(player, state, tickDelta);
    }

    /** updateRenderState(AbstractClientPlayerEntity, PlayerEntityRenderState, float) */
    public void method_62604(class_742 player, class_10055 state, float tickDelta) {
        super.method_62355(player, state, tickDelta);
        state.field_53520 = player.method_52814();
        state.field_53532 = state.field_53520.comp_1627() != null;
    }
}
