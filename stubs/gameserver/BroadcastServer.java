// Stand-in for the game's server side of the broadcast protocol (the real one is not rebuilt here).
// It decodes what the client sends in the field order PacketManager writes and answers in the order
// PacketManager reads. Images live in memory for as long as the stand-in does.
package gameserver;

import ignis.broadcast.net.PacketManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.minecraft.class_2960;

public final class BroadcastServer implements BiConsumer<class_2960, byte[]> {
    private static final String NS = "vbroadcast";

    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private BiConsumer<class_2960, byte[]> client;
    private int nextImage = 1;

    /** Where answers go: the client's inbound path. */
    public void connect(BiConsumer<class_2960, byte[]> client) { this.client = client; }

    @Override
    public void accept(class_2960 id, byte[] body) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
            switch (id.method_12832()) {
                case "upload_chunk" -> uploadChunk(in);
                case "request_image" -> requestImage(in.readUTF());
                case "place_frame" -> System.out.printf("[server] place_frame world=%s x=%d y=%d z=%d face=%d%n",
                        in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                case "edit_save" -> System.out.printf("[server] edit_save text=\"%s\" type=%s imageId=%s%n",
                        in.readUTF(), in.readUTF(), in.readUTF());
                default -> System.out.println("[server] unknown message " + id);
            }
        } catch (IOException e) {
            System.out.println("[server] cannot read " + id + ": " + e);
        }
    }

    private void uploadChunk(DataInputStream in) throws IOException {
        String sessionId = in.readUTF();
        int totalBytes = in.readInt();
        int chunkIndex = in.readInt();
        int totalChunks = in.readInt();
        byte[] chunk = new byte[in.readInt()];
        in.readFully(chunk);
        TreeMap<Integer, byte[]> chunks = uploads.computeIfAbsent(sessionId, k -> new TreeMap<>());
        chunks.put(chunkIndex, chunk);
        if (chunks.size() < totalChunks) return;

        uploads.remove(sessionId);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] c : chunks.values()) all.write(c);
        if (all.size() != totalBytes) {
            send("upload_result", out -> {
                out.writeUTF(sessionId);
                out.writeBoolean(false);
                out.writeUTF("");
                out.writeUTF("got " + all.size() + " of " + totalBytes + " bytes");
            });
            return;
        }
        String imageId = "img" + nextImage++;
        images.put(imageId, all.toByteArray());
        System.out.printf("[server] upload %s: %d bytes in %d chunks -> %s%n", sessionId, totalBytes, totalChunks, imageId);
        send("upload_result", out -> {
            out.writeUTF(sessionId);
            out.writeBoolean(true);
            out.writeUTF(imageId);
            out.writeUTF("");
        });
    }

    private void requestImage(String imageId) throws IOException {
        byte[] image = images.get(imageId);
        if (image == null) {
            System.out.println("[server] request_image " + imageId + " -> image_missing");
            send("image_missing", out -> out.writeUTF(imageId));
            return;
        }
        int totalChunks = (image.length + PacketManager.CHUNK_SIZE - 1) / PacketManager.CHUNK_SIZE;
        System.out.println("[server] request_image " + imageId + " -> " + totalChunks + " image_data chunk(s)");
        for (int i = 0; i < totalChunks; i++) {
            byte[] chunk = Arrays.copyOfRange(image, i * PacketManager.CHUNK_SIZE,
                    Math.min(image.length, (i + 1) * PacketManager.CHUNK_SIZE));
            int index = i;
            send("image_data", out -> {
                out.writeUTF(imageId);
                out.writeInt(totalChunks);
                out.writeInt(index);
                out.writeInt(chunk.length);
                out.write(chunk);
            });
        }
    }

    private interface Body { void write(DataOutputStream out) throws IOException; }

    private void send(String path, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        }
        client.accept(class_2960.method_60655(NS, path), bytes.toByteArray());
    }
}
