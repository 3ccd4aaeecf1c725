/*
 * Tests the mixin's draw handler through ModTest.draw, which returns whether the handler took the
 * draw over. Drawn lines are read from CLIENT.field_1772.drawn, and textures and vertices from the
 * buffers passed in.
 */
package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItemRendererMixinTest extends ModTest {
    /**
     * Shared by tests that check only drawn text; the picture test uses a fresh buffer to count
     * textures.
     */
    private final class_4597.class_4598 buffers = new class_4597.class_4598();

    @BeforeEach
    void clear() { CLIENT.field_1772.drawn.clear(); }

    @Test
    void everyViewIsTakenOverAndLeavesTheMatrixStackAsItWas() throws Exception {
        class_1799 sheet = sheet("broadcast_type", "short", "broadcast_text", "Короткое");
        // Every display mode must be taken over, and the stack depth must be back to 0 afterwards,
        // so each push has its pop.
        for (class_811 mode : class_811.values()) {
            class_4587 matrices = new class_4587();
            assertTrue(draw(sheet, mode, matrices, buffers), mode.name());
            assertEquals(0, matrices.depth(), mode.name());
        }
    }

    @Test
    void eachPartGetsADropCapButOnWantedSheetsOnlyTheFirst() throws Exception {
        // On a violet sheet, each part's first letter is drawn apart from the rest of the part.
        draw(sheet("broadcast_type", "violet", "broadcast_text", "Ab cd/Ef gh"), class_811.field_4317, new class_4587(), buffers);
        assertTrue(CLIENT.field_1772.drawn.containsAll(List.of("A", "b cd", "E", "f gh")));

        CLIENT.field_1772.drawn.clear();
        // On a wanted sheet, only the first part gets a separate first letter, so "Ef gh" is drawn
        // whole.
        draw(sheet("broadcast_type", "wanted", "broadcast_text", "Ab cd/Ef gh"), class_811.field_4317, new class_4587(), buffers);
        assertTrue(CLIENT.field_1772.drawn.containsAll(List.of("A", "b cd", "Ef gh")));
        assertFalse(CLIENT.field_1772.drawn.contains("E"));
    }

    @Test
    void maxLinesFromTheItemLimitsTheLinesDrawn() throws Exception {
        // max_lines 2 stops drawing after the second paragraph.
        draw(sheet("broadcast_text", "one^two^three", "max_lines", 2), class_811.field_4317, new class_4587(), buffers);
        assertTrue(CLIENT.field_1772.drawn.contains("two"));
        assertFalse(CLIENT.field_1772.drawn.contains("three"));
    }

    @Test
    void onlyWantedSheetsDrawTheirPictureOnceItHasArrived() throws Exception {
        serverAnswers = false;
        byte[] picture = png(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        // A red sheet ignores its image id, so nothing is requested.
        draw(sheet("broadcast_type", "red", "broadcast_text", "x", "broadcast_image", "ir1"),
                class_811.field_4317, new class_4587(), buffers);
        assertTrue(sent("request_image").isEmpty());

        class_1799 wanted = sheet("broadcast_type", "wanted", "broadcast_text", "x", "broadcast_image", "ir1");
        draw(wanted, class_811.field_4317, new class_4587(), buffers);
        assertEquals(1, sent("request_image").size());
        // Delivers the picture as one chunk. The next draw then records a second texture from the
        // dynamic broadcast_ir1 path and 12 vertices, four more than the 8 recorded for a green
        // sheet without a picture.
        imageData("ir1", 1, 0, picture, 0, picture.length);
        var afterArrival = new class_4597.class_4598();
        draw(wanted, class_811.field_4317, new class_4587(), afterArrival);
        assertEquals(2, afterArrival.textures.size());
        assertTrue(afterArrival.textures.get(1).method_12832().startsWith("dynamic/broadcast_ir1"));
        assertEquals(12, afterArrival.vertices);
    }
}
