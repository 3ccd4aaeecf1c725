package ignis.broadcast.net;

import java.util.function.Function;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Fabric custom payload records for the broadcast widget protocol.
 *
 * Every message has its own id under the {@code vbroadcast} namespace and
 * carries its body as raw bytes. Direction is fixed at registration time:
 * payloads registered with {@code PayloadTypeRegistry.playC2S()} flow C2S,
 * payloads under {@code playS2C()} flow S2C.
 */
public final class BroadcastPayloads {
    private BroadcastPayloads() {}

    private static final String NS = "vbroadcast";

    /**
     * Builds the id NS:path. Every record below uses a distinct path.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655(NS, path));
    }

    /** Raw byte codec — writes the payload bytes as-is and reads back every remaining byte. */
    private static <T extends class_8710> class_9139<class_2540, T> rawCodec(
            Function<byte[], T> ctor) {
        // The encoder casts to RawHolder, so every record built through this codec must implement
        // it or encoding fails with ClassCastException. No length prefix is written, so any
        // framing has to live inside the data itself.
        return class_9139.method_56438(
            (payload, buf) -> {
                byte[] data = ((RawHolder) payload).data();
                buf.method_52983(data);
            },
            (buf) -> {
                // Takes every readable byte, so the body is the whole rest of the buffer. An empty
                // body decodes to a zero-length array, never null.
                byte[] b = new byte[buf.readableBytes()];
                buf.method_52979(b);
                return ctor.apply(b);
            }
        );
    }

    /**
     * Lets the one generic encoder reach the bytes of any record without knowing its concrete
     * type.
     */
    public interface RawHolder { byte[] data(); }

    // ─────────── C2S ───────────

    /** Save the widget content (text, type and optional image id). */
    public record EditSaveC2S(byte[] data) implements class_8710, RawHolder {
        /**
         * Record equality compares byte[] components by reference, so two payloads holding equal
         * bytes are not equal().
         */
        public static final class_8710.class_9154<EditSaveC2S> ID = id("edit_save");
        public static final class_9139<class_2540, EditSaveC2S> CODEC = rawCodec(EditSaveC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** One image upload chunk. */
    public record UploadChunkC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<UploadChunkC2S> ID = id("upload_chunk");
        public static final class_9139<class_2540, UploadChunkC2S> CODEC = rawCodec(UploadChunkC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Pull image bytes by id. */
    public record RequestImageC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<RequestImageC2S> ID = id("request_image");
        public static final class_9139<class_2540, RequestImageC2S> CODEC = rawCodec(RequestImageC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** C2S: request the server to place a frame at a given position and face. */
    public record PlaceFrameC2S(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<PlaceFrameC2S> ID = id("place_frame");
        public static final class_9139<class_2540, PlaceFrameC2S> CODEC = rawCodec(PlaceFrameC2S::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ─────────── S2C ───────────

    /** Server response to an upload — sessionId + ok + image id + message. */
    public record UploadResultS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<UploadResultS2C> ID = id("upload_result");
        public static final class_9139<class_2540, UploadResultS2C> CODEC = rawCodec(UploadResultS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Image chunk download. */
    public record ImageDataS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ImageDataS2C> ID = id("image_data");
        public static final class_9139<class_2540, ImageDataS2C> CODEC = rawCodec(ImageDataS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** "No such image" notice from the server. */
    public record ImageMissingS2C(byte[] data) implements class_8710, RawHolder {
        public static final class_8710.class_9154<ImageMissingS2C> ID = id("image_missing");
        public static final class_9139<class_2540, ImageMissingS2C> CODEC = rawCodec(ImageMissingS2C::new);
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** Register all payloads in the right direction. */
    public static void registerAll() {
        // PacketManager's constructor registers client receivers for the three S2C ids, so this
        // has to run before it is built.
        PayloadTypeRegistry.playC2S().register(EditSaveC2S.ID, EditSaveC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(UploadChunkC2S.ID, UploadChunkC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestImageC2S.ID, RequestImageC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(PlaceFrameC2S.ID, PlaceFrameC2S.CODEC);

        // These types only move raw bytes. Their field layouts are defined by the readers and
        // writers in PacketManager.
        PayloadTypeRegistry.playS2C().register(UploadResultS2C.ID, UploadResultS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ImageDataS2C.ID, ImageDataS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(ImageMissingS2C.ID, ImageMissingS2C.CODEC);
    }
}
