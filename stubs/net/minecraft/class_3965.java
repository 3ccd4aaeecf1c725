// Stand-in for the game (Minecraft 1.21.1, intermediary names): BlockHitResult, the block and face
// a click hit.
package net.minecraft;

public record class_3965(class_2350 method_17780, class_2338 method_17777) {}
