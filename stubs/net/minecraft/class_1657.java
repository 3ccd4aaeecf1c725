// Stand-in for the game (Minecraft 1.21.1, intermediary names): PlayerEntity: what it holds in each
// hand and whether it sneaks.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_1657 {
    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);
    private boolean sneaking;

    public class_1799 method_5998(class_1268 hand) { return hands.getOrDefault(hand, class_1799.field_8037); }

    public void method_6122(class_1268 hand, class_1799 stack) { hands.put(hand, stack); }

    public boolean method_5715() { return sneaking; }

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
}
