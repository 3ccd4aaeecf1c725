// Stand-in for the game (Minecraft 1.21.1, intermediary names): TextRenderer, with a fixed glyph
// width. A § code and the character after it take no width. Text drawn into the world is kept in
// drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public final class class_327 {
    private static final int GLYPH_WIDTH = 6;

    public final int field_2000 = 9;
    public final List<String> drawn = new ArrayList<>();

    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) { i++; continue; }
            width += GLYPH_WIDTH;
        }
        return width;
    }

    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        drawn.add(text.getString());
        return (int) x + method_27525(text);
    }

    public enum class_6415 { field_33993 }
}
