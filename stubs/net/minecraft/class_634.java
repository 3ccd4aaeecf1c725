// Stand-in for the game (Minecraft 1.21.1, intermediary names): ClientPlayNetworkHandler, the
// client's end of a connection. What the client sends is encoded with the C2S codec and handed, as
// id and bytes, to whatever stands for the server; what the server sends comes in through receive.
package net.minecraft;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class class_634 {
    private final BiConsumer<class_2960, byte[]> server;

    public class_634(BiConsumer<class_2960, byte[]> server) {
        this.server = server;
    }

    @SuppressWarnings("unchecked")
    public void method_52787(class_2817 packet) {
        class_8710 payload = packet.comp_1647();
        class_2960 id = payload.method_56479().comp_2242();
        var codec = (class_9139<class_2540, class_8710>) PayloadTypeRegistry.playC2S().get(id);
        if (codec == null) throw new IllegalStateException("unregistered C2S payload " + id);
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        server.accept(id, buf.toByteArray());
    }

    /** An S2C message from the server: decoded with its registered codec and handed to its receiver. */
    public void receive(class_2960 id, byte[] bytes) {
        var codec = PayloadTypeRegistry.playS2C().get(id);
        if (codec == null) throw new IllegalStateException("unregistered S2C payload " + id);
        ClientPlayNetworking.receive(codec.decode(new class_2540(bytes)), class_310.method_1551());
    }
}
