// Stand-in for the game (Minecraft 1.21.1, intermediary names): ComponentType, the key of one item
// component.
package net.minecraft;

public final class class_9331<T> {}
