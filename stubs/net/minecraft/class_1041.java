// Stand-in for the game (Minecraft 1.21.1, intermediary names): Window. Its handle is a real GLFW
// window: a hidden one on GLFW's null platform, so window callbacks work without a display.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public final class class_1041 {
    private final int width;
    private final int height;
    private long handle;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_4486() { return width; }
    public int method_4502() { return height; }

    public long method_4490() {
        if (handle == 0) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0, 0);
        }
        return handle;
    }
}
