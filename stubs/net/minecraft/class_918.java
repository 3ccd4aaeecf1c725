// Stand-in for the game (Minecraft 1.21.1, intermediary names): ItemRenderer, the class
// ItemRendererMixin targets. There is no model drawing here; Mixin would put the mod's handler at
// the head of method_23179.
package net.minecraft;

public class class_918 {
    public void method_23179(class_1799 stack, class_811 renderMode, boolean leftHanded, class_4587 matrices,
                             class_4597 vertexConsumers, int light, int overlay, class_1087 model) {}
}
