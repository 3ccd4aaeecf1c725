// Stand-in for the game (Minecraft 1.21.1, intermediary names): Keyboard, which holds the
// clipboard.
package net.minecraft;

public final class class_309 {
    private String clipboard = "";

    public void method_1455(String text) { clipboard = text; }

    public String method_1460() { return clipboard; }
}
