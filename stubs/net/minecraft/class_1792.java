// Stand-in for the game (Minecraft 1.21.1, intermediary names): Item.
package net.minecraft;

public class class_1792 {}
