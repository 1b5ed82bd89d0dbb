// Stand-in for Minecraft 1.21.4's TextWidget (intermediary class_7842): a line of text, centred in its box.
package net.minecraft;

public class class_7842 extends class_339 {
    private final class_327 textRenderer;

    public class_7842(class_2561 message, class_327 textRenderer) {
        this(0, 0, textRenderer.method_27525(message), textRenderer.field_2000, message, textRenderer);
    }

    public class_7842(int x, int y, int width, int height, class_2561 message, class_327 textRenderer) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.field_22763 = false;
    }

    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int w = textRenderer.method_27525(method_25369());
        context.method_27535(textRenderer, method_25369(), method_46426() + Math.round(0.5F * (field_22758 - w)),
                method_46427() + (field_22759 - textRenderer.field_2000) / 2, 0xFFFFFFFF);
    }
}
