// Stand-in for the game (Minecraft 1.21.1, intermediary names): Items.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792();
    public static final class_1792 field_8407 = new class_1792();

    private class_1802() {}
}
