/*
 * Tests ImageCache with server answers off, so images arrive only through imageData(id, chunk
 * count, chunk index, bytes, offset, length). The tests then read the registered texture back
 * through the id that get returns.
 */
package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ignis.broadcast.image.ImageCache;

import java.awt.image.BufferedImage;

import net.minecraft.class_1011;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImageCacheTest extends ModTest {
    private final ImageCache cache = cache();

    @BeforeEach
    void noAnswers() { serverAnswers = false; }

    private void deliver(String imageId, byte[] bytes) throws Exception {
        imageData(imageId, 1, 0, bytes, 0, bytes.length);
    }

    private class_1011 texture(String imageId) {
        // Works only after a successful decode, when get returns the registered id and not null.
        return CLIENT.method_1531().method_4619(cache.get(imageId)).method_4525();
    }

    @Test
    void onlyOneRequestWhilePendingAndAnotherAfterADecodeFailure() throws Exception {
        // A second get while the first request is pending sends nothing more.
        cache.get("ic1");
        cache.get("ic1");
        assertEquals(1, sent("request_image").size());

        // Three bytes do not decode, so get returns null and the next get asks the server again.
        deliver("ic1", new byte[]{1, 2, 3});
        assertNull(cache.get("ic1"));
        assertEquals(2, sent("request_image").size());
    }

    @Test
    void pixelsBecomeAbgrAndEachSideIsClampedTo512() throws Exception {
        BufferedImage small = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        // Red and blue trade places and alpha stays, so 0x80112233 becomes 0x80332211.
        small.setRGB(0, 0, 0x80112233);
        deliver("ic2", png(small));
        assertEquals(0x80332211, texture("ic2").method_4315(0, 0));

        BufferedImage wide = new BufferedImage(1024, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 1024; x++) for (int y = 0; y < 256; y++) wide.setRGB(x, y, 0x112233);
        // 1024 × 256 is clamped to 512 wide; height follows at 256, keeping the ratio.
        deliver("ic3", png(wide));
        class_1011 scaled = texture("ic3");
        assertArrayEquals(new int[]{512, 256}, new int[]{scaled.method_4307(), scaled.method_4323()});
        assertEquals(0xFF332211, scaled.method_4315(100, 100));
    }
}
