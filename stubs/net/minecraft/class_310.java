// Stand-in for the game (Minecraft 1.21.1, intermediary names): MinecraftClient. There is one
// client; tasks handed to execute run at once, on the caller's thread.
package net.minecraft;

public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();
    public class_437 field_1755;

    private final class_1041 window = new class_1041(960, 540);
    private final class_1060 textureManager = new class_1060();
    private class_634 networkHandler;

    private class_310() {}

    public static class_310 method_1551() { return INSTANCE; }

    public void execute(Runnable task) { task.run(); }

    public class_1041 method_22683() { return window; }

    public class_1060 method_1531() { return textureManager; }

    /** Null until the host connects the client to a server, as in the game. */
    public class_634 method_1562() { return networkHandler; }

    public void connect(class_634 handler) { this.networkHandler = handler; }

    public void method_1507(class_437 screen) {
        if (field_1755 != null && field_1755 != screen) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }
}
