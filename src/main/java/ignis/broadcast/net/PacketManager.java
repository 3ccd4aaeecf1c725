/*
 * Client side of the broadcast protocol: it serializes outgoing requests with DataOutputStream
 * into raw-byte payloads and sends them through the current network handler, and it parses the
 * three server replies on the client thread. Image data arrives as chunks keyed by image id. A
 * per-id assembler kept in a concurrent map collects them, and once every index is present the
 * joined bytes go to the image-ready handler and the entry is removed. Callers attach handlers
 * through the setters, and a reply that arrives while its handler is null is parsed and then
 * dropped. Receivers are registered in the constructor.
 */
package ignis.broadcast.net;

import ignis.broadcast.VotiveBroadcastClientMod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2817;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

/**
 * C2S sender + S2C parser.
 *
 * Incoming image data arrives in chunks; each image id gets an assembler that
 * rebuilds the full byte[] once every chunk has been received.
 */
public final class PacketManager {
    /**
     * Public so code outside this class can size chunks; 24 × 1024 = 24,576 bytes.
     */
    public static final int CHUNK_SIZE = 24_576; // 24 KB

    /**
     * Holds one assembler per image id still being received; an entry leaves the map when its
     * image completes or the server reports it missing.
     */
    private final Map<String, ImageAssembler> assemblers = new ConcurrentHashMap<>();

    /**
     * The handler fields are volatile so a handler set on one thread is seen by the client-thread
     * callbacks; each callback copies the field into a local before its null check, so the handler
     * cannot change between the check and the call.
     */
    private volatile Consumer<UploadResult> uploadResultHandler;
    private volatile Consumer<AssembledImage> imageReadyHandler;
    private volatile Consumer<String> imageMissingHandler;

    public PacketManager() {
        registerReceivers();
    }

    private void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(BroadcastPayloads.UploadResultS2C.ID, (payload, ctx) -> {
            byte[] data = payload.data();
            // Parsing runs inside execute on the client thread. The read order must match the
            // server's writer: UTF session id, boolean ok, UTF image id, UTF message.
            ctx.client().execute(() -> {
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                    String sessionId = in.readUTF();
                    boolean ok = in.readBoolean();
                    String imageId = in.readUTF();
                    String msg = in.readUTF();
                    Consumer<UploadResult> h = uploadResultHandler;
                    if (h != null) h.accept(new UploadResult(sessionId, ok, imageId, msg));
                } catch (IOException e) {
                    // A truncated or malformed body ends up here; it is logged and the handler is
                    // not called.
                    VotiveBroadcastClientMod.LOGGER.error("UploadResult parse failed: {}", e.getMessage());
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(BroadcastPayloads.ImageDataS2C.ID, (payload, ctx) -> {
            byte[] data = payload.data();
            ctx.client().execute(() -> handleImageData(data));
        });

        ClientPlayNetworking.registerGlobalReceiver(BroadcastPayloads.ImageMissingS2C.ID, (payload, ctx) -> {
            byte[] data = payload.data();
            ctx.client().execute(() -> {
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                    String imageId = in.readUTF();
                    // Drops any partial chunks for this id, so a later request starts a fresh
                    // assembler with the new chunk count.
                    assemblers.remove(imageId);
                    Consumer<String> h = imageMissingHandler;
                    if (h != null) h.accept(imageId);
                } catch (IOException e) {
                    VotiveBroadcastClientMod.LOGGER.error("ImageMissing parse failed: {}", e.getMessage());
                }
            });
        });
    }

    /**
     * Body layout: UTF image id, int totalChunks, int chunkIndex, int len, then len bytes of chunk
     * data.
     */
    private void handleImageData(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            String imageId = in.readUTF();
            int totalChunks = in.readInt();
            int chunkIndex = in.readInt();
            int len = in.readInt();
            // A positive totalChunks lets the assembler finish, and the len check stops a bogus
            // length from allocating more than the body holds. chunkIndex is not checked here
            // because put ignores indexes outside the valid range.
            if (totalChunks <= 0 || len < 0 || len > in.available()) {
                throw new IOException("invalid chunk header: totalChunks=" + totalChunks + " len=" + len);
            }
            byte[] chunk = new byte[len];
            in.readFully(chunk);

            // The first chunk seen for an id fixes totalChunks; later chunks with a different
            // total are still stored against that first value.
            ImageAssembler asm = assemblers.computeIfAbsent(imageId, k -> new ImageAssembler(totalChunks));
            asm.put(chunkIndex, chunk);
            // Returns null until every index is present. With totalChunks 3 and chunks arriving as
            // 2, 0, 1, the first two calls yield null and the third yields the joined bytes.
            byte[] full = asm.tryComplete();
            if (full != null) {
                assemblers.remove(imageId);
                Consumer<AssembledImage> h = imageReadyHandler;
                if (h != null) h.accept(new AssembledImage(imageId, full));
            }
        } catch (IOException e) {
            VotiveBroadcastClientMod.LOGGER.error("ImageData parse failed: {}", e.getMessage());
        }
    }

    /**
     * Wrap the payload in a custom payload packet and send it through the
     * current network handler. Errors are logged so dropped packets are visible.
     */
    private void sendDirect(class_8710 payload, String label) {
        class_634 handler = class_310.method_1551().method_1562();
        // Without a handler the packet is dropped with a warning; nothing is queued for later.
        if (handler == null) {
            VotiveBroadcastClientMod.LOGGER.warn("[broadcast] cannot send {} — no network handler", label);
            return;
        }
        try {
            handler.method_52787(new class_2817(payload));
        } catch (Throwable t) {
            VotiveBroadcastClientMod.LOGGER.error("[broadcast] send {} failed: {}", label, t.getMessage());
        }
    }

    public void sendEditSave(String text, String type, String imageId) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A null type or image id is written as an empty string, so the receiver always reads
        // three strings. writeUTF rejects strings over 65,535 encoded bytes with an IOException,
        // which is logged and the save is not sent.
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(text);
            out.writeUTF(type == null ? "" : type);
            out.writeUTF(imageId == null ? "" : imageId);
        } catch (IOException e) {
            VotiveBroadcastClientMod.LOGGER.error("EditSave serialize failed: {}", e.getMessage());
            return;
        }
        sendDirect(new BroadcastPayloads.EditSaveC2S(baos.toByteArray()), "edit_save text.len=" + text.length());
    }

    public void sendUploadChunk(String sessionId, int totalBytes, int chunkIndex, int totalChunks, byte[] chunk) {
        // The extra 64 bytes leave room for the header: the encoded session id plus four ints (16
        // bytes).
        ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk.length + 64);
        try (DataOutputStream out = new DataOutputStream(baos)) {
            // The order is session id, totalBytes, chunkIndex, totalChunks, length, bytes. The
            // index comes before the total here, the reverse of the incoming image-data layout.
            out.writeUTF(sessionId);
            out.writeInt(totalBytes);
            out.writeInt(chunkIndex);
            out.writeInt(totalChunks);
            out.writeInt(chunk.length);
            out.write(chunk);
        } catch (IOException e) {
            VotiveBroadcastClientMod.LOGGER.error("UploadChunk serialize failed: {}", e.getMessage());
            return;
        }
        sendDirect(new BroadcastPayloads.UploadChunkC2S(baos.toByteArray()),
            "upload_chunk session=" + sessionId + " idx=" + chunkIndex + "/" + totalChunks);
    }

    public void sendPlaceFrame(String worldName, int x, int y, int z, int faceOrdinal) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            // Written as the world name, then x, y, z and the face ordinal, each as a 4-byte int.
            out.writeUTF(worldName);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeInt(faceOrdinal);
        } catch (IOException e) {
            VotiveBroadcastClientMod.LOGGER.error("PlaceFrame serialize failed: {}", e.getMessage());
            return;
        }
        sendDirect(new BroadcastPayloads.PlaceFrameC2S(baos.toByteArray()),
            "place_frame world=" + worldName + " (" + x + "," + y + "," + z + ") face=" + faceOrdinal);
    }

    public void sendRequestImage(String imageId) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeUTF(imageId);
        } catch (IOException e) {
            VotiveBroadcastClientMod.LOGGER.error("RequestImage serialize failed: {}", e.getMessage());
            return;
        }
        sendDirect(new BroadcastPayloads.RequestImageC2S(baos.toByteArray()), "request_image " + imageId);
    }

    /**
     * Each setter replaces any previous handler; passing null stops delivery of that message kind.
     */
    public void setUploadResultHandler(Consumer<UploadResult> h) { this.uploadResultHandler = h; }
    public void setImageReadyHandler(Consumer<AssembledImage> h) { this.imageReadyHandler = h; }
    public void setImageMissingHandler(Consumer<String> h) { this.imageMissingHandler = h; }

    public record UploadResult(String sessionId, boolean ok, String imageId, String message) {}
    public record AssembledImage(String imageId, byte[] bytes) {}

    private static final class ImageAssembler {
        private final int totalChunks;
        /**
         * Chunks are keyed by index, so arrival order does not matter; put and tryComplete are
         * synchronized around this map and the counter.
         */
        private final Map<Integer, byte[]> chunks = new HashMap<>();
        private int receivedCount;

        ImageAssembler(int totalChunks) {
            this.totalChunks = totalChunks;
        }

        synchronized void put(int idx, byte[] data) {
            // Out-of-range and duplicate indexes are ignored, so receivedCount counts distinct
            // valid indexes. Reaching totalChunks therefore means every index from 0 to
            // totalChunks − 1 is present, which the loops below depend on.
            if (idx < 0 || idx >= totalChunks || chunks.containsKey(idx)) return;
            chunks.put(idx, data);
            receivedCount++;
        }

        synchronized byte[] tryComplete() {
            if (receivedCount != totalChunks) return null;
            // The first pass sums the lengths and the second copies the chunks in index order. For
            // example, chunks of 24,576, 24,576 and 1,000 bytes give a 50,152-byte result with
            // offsets 0, 24,576 and 49,152.
            int total = 0;
            for (int i = 0; i < totalChunks; i++) total += chunks.get(i).length;
            byte[] out = new byte[total];
            int off = 0;
            for (int i = 0; i < totalChunks; i++) {
                byte[] c = chunks.get(i);
                System.arraycopy(c, 0, out, off, c.length);
                off += c.length;
            }
            return out;
        }
    }
}
