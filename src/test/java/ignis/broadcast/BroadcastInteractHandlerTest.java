/*
 * Tests the mod's use-block and use-item listeners through ModTest's useBlock and useItem,
 * checking the result each returns, what it sends (the sent list) and which screen it opens
 * (CLIENT.field_1755).
 */
package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.broadcast.gui.BroadcastEditorScreen;

import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

class BroadcastInteractHandlerTest extends ModTest {

    @Test
    void otherHandsItemsAndIdsPassAndSendNothing() {
        // Gives a non-paper item the custom data of a valid sheet, so only the item kind differs
        // from a real sheet.
        class_1799 stick = new class_1799(new class_1792());
        stick.method_57379(class_9334.field_49628, sheet("MMOITEMS_ITEM_ID", "BROADCAST_RED").method_57824(class_9334.field_49628));
        Map<String, class_1799> cases = Map.of(
                "off hand", sheet("MMOITEMS_ITEM_ID", "BROADCAST_RED"),
                "not paper", stick,
                "unlisted id", sheet("MMOITEMS_ITEM_ID", "BROADCAST_BLUE"),
                "no custom data", new class_1799(class_1802.field_8407));
        // Each case is tried with and without sneaking, on a block and in the air. Only the "off
        // hand" case uses field_5810, and every call must return field_5811.
        cases.forEach((name, held) -> {
            class_1268 hand = name.equals("off hand") ? class_1268.field_5810 : class_1268.field_5808;
            for (boolean sneaking : new boolean[]{false, true}) {
                assertEquals(class_1269.field_5811, useBlock(held, sneaking, hand, class_2350.field_11036), name);
                assertEquals(class_1269.field_5811, useItem(held, sneaking, hand), name);
            }
        });
        assertTrue(sent.isEmpty());
        assertNull(CLIENT.field_1755);
    }

    @Test
    void sneakingOnABlockOpensTheEditorWithoutPlacing() {
        // A sneaking use on a block opens the editor and does not send place_frame.
        useBlock(sheet("MMOITEMS_ITEM_ID", "BROADCAST_GREEN"), true, class_1268.field_5808, class_2350.field_11036);

        assertInstanceOf(BroadcastEditorScreen.class, CLIENT.field_1755);
        assertTrue(sent.isEmpty());
    }

    @Test
    void withoutATypeTheEditorTakesOneFromTheItemId() throws Exception {
        Map<String, String> types = Map.of("BROADCAST_SHORT", "short", "BROADCAST_RED", "red",
                "BROADCAST_GREEN", "green", "BROADCAST_WANTED", "wanted", "BROADCAST_VIOLET", "violet");
        for (var entry : types.entrySet()) {
            openEditor("MMOITEMS_ITEM_ID", entry.getKey());
            // Index 1 of the saved fields is the type, here taken from the item id because no
            // broadcast_type is set.
            assertEquals(entry.getValue(), save()[1]);
        }
    }

    @Test
    void eachClickedFaceIsSentAsItsBlockFaceOrdinal() throws Exception {
        Map<class_2350, Integer> ordinals = Map.of(class_2350.field_11043, 0, class_2350.field_11034, 1,
                class_2350.field_11035, 2, class_2350.field_11039, 3, class_2350.field_11036, 4, class_2350.field_11033, 5);
        for (var entry : ordinals.entrySet()) {
            sent.clear();
            useBlock(sheet("MMOITEMS_ITEM_ID", "BROADCAST_SHORT"), false, class_1268.field_5808, entry.getKey());
            // Skips the world name and 12 bytes, which are the three position ints, to reach the
            // face ordinal.
            var in = sent("place_frame").get(0).in();
            in.readUTF();
            in.skipBytes(12);
            assertEquals(entry.getValue(), in.readInt(), entry.getKey().name());
        }
    }
}
