// Stand-in for the game's renderer (Minecraft 1.21.1). There is no OpenGL here, so render state
// calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void depthMask(boolean mask) {}
}
