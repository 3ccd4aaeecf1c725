// Stand-in for the game (Minecraft 1.21.1, intermediary names): CustomPayloadC2SPacket, the packet
// that carries a plug-in message to the server.
package net.minecraft;

public record class_2817(class_8710 comp_1647) {}
