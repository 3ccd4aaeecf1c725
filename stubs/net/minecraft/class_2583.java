// Stand-in for the game (Minecraft 1.21.1, intermediary names): Style, the colour and formatting of
// a text.
package net.minecraft;

public record class_2583(class_5251 color, boolean bold, boolean italic, boolean underlined,
                         boolean strikethrough, boolean obfuscated) {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false, false, false);

    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated); }
    /**
     * Here these setters throw on a null argument when it is unboxed; the game's Style keeps null
     * as an unset flag.
     */
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated); }
    public class_2583 method_10978(Boolean i) { return new class_2583(color, bold, i, underlined, strikethrough, obfuscated); }
    public class_2583 method_30938(Boolean u) { return new class_2583(color, bold, italic, u, strikethrough, obfuscated); }
    public class_2583 method_36140(Boolean s) { return new class_2583(color, bold, italic, underlined, s, obfuscated); }
    public class_2583 method_36141(Boolean o) { return new class_2583(color, bold, italic, underlined, strikethrough, o); }
}
