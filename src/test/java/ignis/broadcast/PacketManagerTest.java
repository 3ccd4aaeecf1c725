/*
 * Checks two things. Malformed, repeated or out-of-range server messages must not change what the
 * client ends up with, and with no connection the client must send nothing. The @BeforeEach here
 * runs after ModTest.connect and stops forwarding to BroadcastServer, so every answer comes from
 * receive or imageData.
 */
package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.broadcast.image.ImageCache;

import java.awt.image.BufferedImage;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_2350;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PacketManagerTest extends ModTest {
    private final ImageCache cache = cache();

    @BeforeEach
    void noAnswers() { serverAnswers = false; }

    @Test
    void repeatedAndOutOfRangeChunksAreIgnored() throws Exception {
        byte[] picture = png(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB));
        byte[] garbage = new byte[picture.length];
        int half = picture.length / 2;
        cache.get("pm1");
        imageData("pm1", 2, 0, picture, 0, half);
        // Same index again, this time with zeroed bytes. If it replaced the first copy, the joined
        // bytes would start with zeros instead of a PNG header and the final check would fail.
        imageData("pm1", 2, 0, garbage, 0, half);
        // Index 2 equals totalChunks and -1 is below zero, so both fall outside 0 to 1.
        imageData("pm1", 2, 2, garbage, 0, 10);
        imageData("pm1", 2, -1, garbage, 0, 10);
        assertNull(cache.get("pm1"));

        imageData("pm1", 2, 1, picture, half, picture.length - half);
        assertNotNull(cache.get("pm1"));
    }

    @Test
    void aChunkWithABadHeaderIsDropped() throws Exception {
        byte[] picture = png(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
        // This lookup misses and sends request_image. The count is still 1 after the bad chunks,
        // so dropping them sends no new request.
        cache.get("pm2");
        imageData("pm2", 0, 0, picture, 0, picture.length);
        // Claims one byte more than follows, because imageData copies only the bytes that exist.
        imageData("pm2", 1, 0, picture, 0, picture.length + 1);
        assertNull(cache.get("pm2"));
        assertEquals(1, sent("request_image").size());

        imageData("pm2", 1, 0, picture, 0, picture.length);
        assertNotNull(cache.get("pm2"));
    }

    @Test
    void aTruncatedUploadResultIsNotHandedOn() throws Exception {
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_WANTED");
        drop(file(".png", png(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB))));
        String session = sent("upload_chunk").get(0).in().readUTF();

        // Ends after the success flag, without the two strings. The image id in the later save
        // shows that only the complete result was used.
        receive("upload_result", out -> {
            out.writeUTF(session);
            out.writeBoolean(true);
        });
        receive("upload_result", out -> {
            out.writeUTF(session);
            out.writeBoolean(true);
            out.writeUTF("complete");
            out.writeUTF("");
        });
        assertEquals("complete", save()[2]);
    }

    @Test
    void withoutAConnectionMessagesAreDroppedQuietly() throws Exception {
        CLIENT.connect(null);
        assertEquals(class_1269.field_5812,
                useBlock(sheet("MMOITEMS_ITEM_ID", "BROADCAST_RED"), false, class_1268.field_5808, class_2350.field_11036));
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED");
        key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        assertNull(CLIENT.field_1755);
        // Neither the use, the opened editor nor Ctrl+S put anything into sent.
        assertTrue(sent.isEmpty());
    }
}
