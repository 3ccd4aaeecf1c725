// Stand-in for the game (Minecraft 1.21.1, intermediary names): World, a dimension on one side.
package net.minecraft;

public class class_1937 {
    public final boolean field_9236;
    private final class_5321<class_1937> registryKey;

    public class_1937(boolean isClient, class_2960 dimension) {
        this.field_9236 = isClient;
        this.registryKey = new class_5321<>(dimension);
    }

    public class_5321<class_1937> method_27983() { return registryKey; }
}
