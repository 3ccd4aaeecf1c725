// Stand-in for the game (Minecraft 1.21.1, intermediary names): NativeImageBackedTexture, a texture
// made from pixels in memory.
package net.minecraft;

public final class class_1043 implements AutoCloseable {
    private class_1011 image;

    public class_1043(class_1011 image) { this.image = image; }

    public class_1011 method_4525() { return image; }

    @Override
    public void close() {
        if (image != null) image.close();
        image = null;
    }
}
