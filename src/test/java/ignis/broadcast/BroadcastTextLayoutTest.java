/*
 * Tests BroadcastTextLayout.get, which splits text into parts at /, paragraphs at ^ and lines by
 * width, then spreads the parts over blocks with per-block line limits. It also checks the type's
 * layout values, and that an unknown type falls back to the red sheet's texture and positions.
 */
package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.broadcast.gui.BroadcastLayout;
import ignis.broadcast.render.BroadcastTextLayout;

import java.util.List;

import net.minecraft.class_327;

import org.junit.jupiter.api.Test;

/** Glyphs are 6 px wide here, so 25 fit in the 150 px line. */
class BroadcastTextLayoutTest {
    private static final class_327 FONT = new class_327();

    private static BroadcastTextLayout layout(String text, String type, int maxLines) {
        return BroadcastTextLayout.get(text, type, maxLines, FONT);
    }

    @Test
    void oneOrNoPartWrapsAsOneBlockAndSeveralPartsFillTheBlocks() {
        BroadcastTextLayout one = layout("Объявление", "green", -1);
        // A single part gets one block with all 25 lines.
        assertEquals(1, one.blocksToRender);
        assertArrayEquals(new int[]{25}, one.maxLines);
        assertArrayEquals(new float[]{-81}, one.startYs);

        // The empty part after a trailing slash is not counted.
        BroadcastTextLayout trailing = layout("Объявление/", "green", -1);
        assertEquals(1, trailing.partsLength);
        assertArrayEquals(new int[]{25}, trailing.maxLines);

        // Four parts fill only three blocks, whose limits 17, 4 and 4 add up to 25, so part "d" is
        // not laid out.
        BroadcastTextLayout several = layout("a/b/c/d", "green", -1);
        assertEquals(4, several.partsLength);
        assertEquals(3, several.blocksToRender);
        assertArrayEquals(new int[]{17, 4, 4}, several.maxLines);
        assertEquals(List.of(List.of("a"), List.of("b"), List.of("c")), several.blockLines);

        // Text that is only a separator yields no blocks.
        assertEquals(0, layout("/", "green", -1).blocksToRender);
    }

    @Test
    void caretsStartParagraphsAndEmptyOnesLeaveABlankLine() {
        // The double ^ leaves an empty line, the two spaces collapse to one, and the trailing ^
        // adds no line.
        assertEquals(List.of("a", "", "b c"), layout("a^^b  c^", "red", -1).blockLines.get(0));
    }

    @Test
    void wordsWrapAt150PixelsAndALongerWordKeepsItsOwnLine() {
        String word30 = "y".repeat(30);
        // The first line is 25 glyphs (four "abcd", "abcde" and four spaces), which is exactly 150
        // px. The 30-glyph word is 180 px and gets a line to itself.
        List<String> lines = layout("abcd abcd abcd abcd abcde f " + word30 + " z", "red", -1).blockLines.get(0);
        assertEquals(List.of("abcd abcd abcd abcd abcde", "f", word30, "z"), lines);
    }

    @Test
    void theMaxLinesOverrideCutsOnlySinglePartText() {
        // The override of 2 applies to one-part text only; with a second part, the first block
        // keeps all 4 lines.
        assertEquals(List.of("a", "b"), layout("a^b^c^d", "red", 2).blockLines.get(0));
        assertArrayEquals(new int[]{2}, layout("a^b^c^d", "red", 2).maxLines);
        assertEquals(4, layout("a^b^c^d/e", "red", 2).blockLines.get(0).size());
    }

    @Test
    void theTwoWantedHeadingsGetLargeCentredText() {
        // "Розыск" and "Пропавший" both centre the text and enlarge the first letter, but with
        // different restXOffset values (-9 and -4). Another heading such as "Найдено" gets
        // neither.
        BroadcastTextLayout wanted = layout("Розыск/Вор", "wanted", -1);
        assertTrue(wanted.wanted && wanted.centerText);
        assertEquals(4.5f, wanted.firstLetterScale);
        assertEquals(3f, wanted.restTextScale);
        assertEquals(-9f, wanted.restXOffset);
        assertEquals(0x2C1202, wanted.capColor);
        assertArrayEquals(new float[]{-70, -120}, new float[]{wanted.startXs[0], wanted.startYs[0]});

        assertEquals(-4f, layout("Пропавший/Кот", "wanted", -1).restXOffset);

        BroadcastTextLayout other = layout("Найдено/Кот", "wanted", -1);
        assertFalse(other.centerText);
        assertEquals(1.5f, other.firstLetterScale);
        assertEquals(0, other.capColor);
    }

    @Test
    void unknownTypesAreDrawnAsRed() {
        // "blue" is not a known type, so it uses the red texture and cap colour and is neither
        // wanted nor short.
        BroadcastTextLayout blue = layout("x", "blue", -1);
        assertEquals("textures/item/broadcast_red.png", blue.texture.method_12832());
        assertEquals(0x4B1911, blue.capColor);
        assertFalse(blue.wanted || blue.shortType);

        BroadcastLayout red = BroadcastLayout.forType("red"), unknown = BroadcastLayout.forType("blue");
        assertArrayEquals(red.startXs, unknown.startXs);
        assertArrayEquals(red.startYs, unknown.startYs);
        assertEquals(25, unknown.continuousMaxLines());
        // A wanted sheet allows 4 continuous lines, against 25 for the red layout.
        assertEquals(4, BroadcastLayout.forType("wanted").continuousMaxLines());
    }
}
