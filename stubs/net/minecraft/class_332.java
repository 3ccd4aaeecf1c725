// Stand-in for the game (Minecraft 1.21.1, intermediary names): DrawContext. Nothing reaches a
// screen: what is drawn is kept, text with its screen position and colour, textures by id.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class class_332 {
    public record Drawn(String text, int x, int y, int color) {}

    public final List<Drawn> texts = new ArrayList<>();
    public final List<class_2960> textures = new ArrayList<>();

    private final class_4587 matrices = new class_4587();

    public class_4587 method_51448() { return matrices; }

    /**
     * This draws nothing and keeps no record, unlike the game, which fills the rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    /**
     * This records no clip, so text outside the area still lands in texts; the game's scissor
     * hides it.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {}

    public void method_44380() {}

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        textures.add(texture);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        Vector3f at = matrices.method_23760().method_23761().transformPosition(new Vector3f(x, y, 0));
        texts.add(new Drawn(text.getString(), Math.round(at.x), Math.round(at.y), color));
        return x + textRenderer.method_27525(text);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }
}
