/*
 * Turns image ids into registered texture identifiers, fetching unknown ones from the server
 * through the packet manager. Callers poll get: it returns null until a texture exists and sends
 * one request per id, and the packet manager later calls back with assembled bytes or a missing
 * notice. Ready images are decoded, capped in size, converted pixel by pixel and registered on the
 * client thread. They are then kept in an access-ordered map that releases the least recently used
 * texture beyond 64 entries.
 */
package ignis.broadcast.image;

import ignis.broadcast.VotiveBroadcastClientMod;
import ignis.broadcast.net.PacketManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ImageCache {

    private static final int MAX_CACHE = 64;
    private static final int MAX_DIM   = 512;

    private final PacketManager packetManager;

    /**
     * Access order (constructor flag true) moves each looked-up entry to the end, so the eldest
     * entry is the least recently used one.
     */
    private final Map<String, class_2960> cache = Collections.synchronizedMap(
        new LinkedHashMap<String, class_2960>(MAX_CACHE, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
                if (size() > MAX_CACHE) {
                    class_2960 id = eldest.getValue();
                    // Texture release is deferred to the client thread with execute, while the
                    // entry is dropped from the map right away.
                    class_310.method_1551().execute(() -> {
                        try {
                            var tm = class_310.method_1551().method_1531();
                            if (tm != null) tm.method_4615(id);
                        } catch (Exception ignored) {}
                    });
                    return true;
                }
                return false;
            }
        }
    );

    /**
     * pendingRequests blocks duplicate requests while a reply is outstanding; missingIds is only
     * ever added to, so an id reported missing keeps returning null.
     */
    private final Set<String> pendingRequests = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> missingIds      = Collections.synchronizedSet(new HashSet<>());

    public ImageCache(PacketManager packetManager) {
        this.packetManager = packetManager;
        packetManager.setImageReadyHandler(this::onImageReady);
        packetManager.setImageMissingHandler(missingId -> {
            pendingRequests.remove(missingId);
            missingIds.add(missingId);
        });
    }

    public class_2960 get(String imageId) {
        if (imageId == null || imageId.isEmpty()) return null;

        if (missingIds.contains(imageId)) return null;

        class_2960 cached = cache.get(imageId);
        if (cached != null) return cached;

        // add returns true only for the first caller, so repeated polling sends a single request
        // until a reply removes the id.
        if (pendingRequests.add(imageId)) {
            packetManager.sendRequestImage(imageId);
        }
        return null;
    }

    private void onImageReady(PacketManager.AssembledImage assembled) {
        String imageId  = assembled.imageId();
        byte[] bytes    = assembled.bytes();

        // Cleared before decoding, so an id whose bytes fail to decode is no longer pending, and a
        // later get requests it again.
        pendingRequests.remove(imageId);

        try {
            BufferedImage src =
                    ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) {
                VotiveBroadcastClientMod.LOGGER.warn("Cannot decode image {}", imageId);
                return;
            }

            // Each side is capped at 512 independently, e.g. 1024 by 300 becomes 512 by 300 and
            // 600 by 600 becomes 512 by 512.
            int w = Math.min(src.getWidth(),  MAX_DIM);
            int h = Math.min(src.getHeight(), MAX_DIM);
            if (w != src.getWidth() || h != src.getHeight()) {
                var scaledProto = src.getScaledInstance(w, h, Image.SCALE_SMOOTH);
                var scaled      = new BufferedImage(w, h,
                                      BufferedImage.TYPE_INT_ARGB);
                scaled.getGraphics().drawImage(scaledProto, 0, 0, null);
                src = scaled;
            }

            final class_1011 nativeImage = toNativeImage(src);
            if (nativeImage == null) return;

            var mc = class_310.method_1551();
            mc.execute(() -> {
                try {
                    class_1043 texture = new class_1043(nativeImage);
                    var tm = mc.method_1531();
                    // Dots become underscores, e.g. image id "a.png" gives key "broadcast_a_png".
                    String key = "broadcast_" + imageId.replace('.', '_');

                    class_2960 id = tm.method_4617(key, texture);
                    if (id == null) { texture.close(); return; }

                    // If another registration for the same id finished first, the earlier
                    // identifier is kept and the new texture is released.
                    class_2960 existing = cache.putIfAbsent(imageId, id);
                    if (existing != null) {
                        tm.method_4615(id);
                        texture.close();
                    }
                } catch (Exception e) {
                    VotiveBroadcastClientMod.LOGGER.error("texture register failed for {}: {}", imageId, e.getMessage());
                    try { nativeImage.close(); } catch (Exception ignored) {}
                }
            });

        } catch (Exception e) {
            VotiveBroadcastClientMod.LOGGER.error("image decode failed for {}: {}", imageId, e.getMessage());
        }
    }

    private static class_1011 toNativeImage(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        // Empty images yield null, and onImageReady then skips registration.
        if (w <= 0 || h <= 0) return null;

        class_1011 out = new class_1011(class_1011.class_1012.field_4997, w, h, false);
        boolean hasAlpha = src.getColorModel().hasAlpha();

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = src.getRGB(x, y);
                // Images without an alpha channel are made fully opaque; e.g. opaque red
                // 0xFFFF0000 is written out as 0xFF0000FF.
                int a = hasAlpha ? (argb >> 24) & 0xFF : 0xFF;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >>  8) & 0xFF;
                int b =  argb        & 0xFF;

                // Native image stores pixels as ABGR
                out.method_4305(x, y, (a << 24) | (b << 16) | (g << 8) | r);
            }
        }
        return out;
    }
}
