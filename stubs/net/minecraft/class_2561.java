// Stand-in for the game (Minecraft 1.21.1, intermediary names): Text, a string with a style.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String string) { return new class_5250(string, class_2583.field_24360); }

    String getString();
}
