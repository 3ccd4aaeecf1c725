// Stand-in for the game (Minecraft 1.21.1, intermediary names): NbtComponent, an item's custom
// data. It keeps its own copy, so changing the compound afterwards does not change the item.
package net.minecraft;

public final class class_9279 {
    private final class_2487 nbt;

    private class_9279(class_2487 nbt) { this.nbt = nbt; }

    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt.method_10553()); }

    public boolean method_57450(String key) { return nbt.method_10545(key); }

    public class_2487 method_57461() { return nbt.method_10553(); }
}
