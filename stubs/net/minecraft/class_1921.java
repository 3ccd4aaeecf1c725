// Stand-in for the game (Minecraft 1.21.1, intermediary names): RenderLayer, here only the texture
// it draws with.
package net.minecraft;

public record class_1921(class_2960 texture) {
    public static class_1921 method_23689(class_2960 texture) { return new class_1921(texture); }
}
