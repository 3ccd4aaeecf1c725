// Stand-in for the game (Minecraft 1.21.1, intermediary names): ItemStack, an item with its
// components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162);

    private final class_1792 item;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) { this.item = item; }

    /**
     * Only the item decides emptiness here; the game also counts zero-count stacks empty.
     */
    public boolean method_7960() { return item == class_1802.field_8162; }

    public boolean method_31574(class_1792 other) { return item == other; }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    public <T> void method_57379(class_9331<? super T> type, T value) { components.put(type, value); }
}
