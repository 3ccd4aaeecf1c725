// Stand-in for the game (Minecraft 1.21.1, intermediary names): NativeImage, here a plain pixel
// array (ABGR ints, as the game stores them).
package net.minecraft;

public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() { return width; }
    public int method_4323() { return height; }

    public void method_4305(int x, int y, int color) { pixels[y * width + x] = color; }

    public int method_4315(int x, int y) { return pixels[y * width + x]; }

    @Override
    public void close() { pixels = null; }

    public enum class_1012 { field_4997 }
}
