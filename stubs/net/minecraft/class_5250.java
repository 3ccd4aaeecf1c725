// Stand-in for the game (Minecraft 1.21.1, intermediary names): MutableText.
package net.minecraft;

import java.util.function.UnaryOperator;

/**
 * Holds one string and a style, without the appended siblings that the game's MutableText also
 * keeps.
 */
public final class class_5250 implements class_2561 {
    private final String string;
    private class_2583 style;

    class_5250(String string, class_2583 style) {
        this.string = string;
        this.style = style;
    }

    public class_5250 method_10862(class_2583 newStyle) {
        this.style = newStyle;
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    @Override public String getString() { return string; }
}
