// Stand-in for the game (Minecraft 1.21.1, intermediary names): BakedModel.
package net.minecraft;

public interface class_1087 {}
