/*
 * Client entry point that stores a single static instance, registers the broadcast payload types,
 * builds the packet manager and the image cache that listens on it, and then hooks the use events
 * that open the editor or send frame placements.
 */
package ignis.broadcast;

import ignis.broadcast.handlers.BroadcastInteractHandler;
import ignis.broadcast.image.ImageCache;
import ignis.broadcast.net.BroadcastPayloads;
import ignis.broadcast.net.PacketManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class VotiveBroadcastClientMod implements ClientModInitializer {

    public static final String MOD_ID = "votivebroadcast";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Null until onInitializeClient runs; the interact handler reaches the packet manager through
     * it.
     */
    private static VotiveBroadcastClientMod instance;

    private PacketManager packetManager;
    private ImageCache    imageCache;

    public static VotiveBroadcastClientMod getInstance() { return instance; }
    public PacketManager  getPacketManager()             { return packetManager; }
    public ImageCache     getImageCache()                { return imageCache; }

    @Override
    public void onInitializeClient() {
        instance = this;

        BroadcastPayloads.registerAll();

        packetManager = new PacketManager();
        // Must come after the packet manager is created, because the cache constructor installs
        // its image handlers on it.
        imageCache    = new ImageCache(packetManager);
        BroadcastInteractHandler.register();

        LOGGER.info("VotiveBroadcast client initialized");
    }
}
