/*
 * Acts on block use and item use only for the main hand, only on the side where world.field_9236
 * holds, and only when the held stack is the expected item kind with an MMOITEMS_ITEM_ID in
 * BROADCAST_IDS. A sneaking player gets the editor screen, filled from the stack's custom data. A
 * non-sneaking block use instead sends the world name, block coordinates and a face number through
 * the shared packet manager. Both callbacks share readBroadcastId and openEditor, so the editor
 * opens the same way whether a block or air was targeted.
 */
package ignis.broadcast.handlers;

import ignis.broadcast.VotiveBroadcastClientMod;
import ignis.broadcast.gui.BroadcastEditorScreen;

import java.util.Set;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Handles two interaction modes:
 *
 * PLACE — right-click block while holding a broadcast item:
 *   sends the clicked block position and face to the server, which places the frame.
 *
 * EDIT — shift + right-click (block or air, while holding a broadcast item):
 *   opens the edit GUI — no placement side-effects.
 */
public final class BroadcastInteractHandler {

    /**
     * Item ids treated as broadcast items; any other id, or a missing one, makes both callbacks
     * ignore the click.
     */
    private static final Set<String> BROADCAST_IDS = Set.of(
            "BROADCAST_SHORT",
            "BROADCAST_RED",
            "BROADCAST_GREEN",
            "BROADCAST_WANTED",
            "BROADCAST_VIOLET"
    );

    private BroadcastInteractHandler() {}

    public static void register() {
        // Place or Edit depending on whether the player is sneaking
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Other hands and the other side return field_5811 before the held stack is even read.
            if (!world.field_9236 || hand != class_1268.field_5808) {
                return class_1269.field_5811;
            }

            class_1799 held = player.method_5998(hand);
            String mmoId = readBroadcastId(held);
            if (mmoId == null) return class_1269.field_5811;

            // Sneaking opens the editor and returns before any placement packet is built, so
            // editing never places a frame.
            if (player.method_5715()) {
                openEditor(held, mmoId);
                return class_1269.field_5812;
            }

            // Place — send raw coordinates + clicked-face ordinal to the server.
            class_2338 clicked = hit.method_17777();
            class_2350 face    = hit.method_17780();
            String  worldName = world.method_27983().method_29177().method_12832();

            // The face is converted to the server-side numbering rather than sent as the client
            // enum ordinal.
            VotiveBroadcastClientMod.getInstance().getPacketManager()
                    .sendPlaceFrame(
                            worldName,
                            clicked.method_10263(), clicked.method_10264(), clicked.method_10260(),
                            bukkitFaceOrdinal(face));

            return class_1269.field_5812;
        });

        // Edit — shift + right-click while holding the broadcast item (air / entity)
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 held = player.method_5998(hand);

            // The held stack is returned unchanged on every path that does nothing; only the
            // editor path returns a result built with the flag true.
            if (!world.field_9236 || hand != class_1268.field_5808) {
                return class_1271.method_22430(held);
            }

            String mmoId = readBroadcastId(held);
            if (mmoId == null)   return class_1271.method_22430(held);
            // Without sneaking nothing happens here, so a plain right-click in air places nothing.
            if (!player.method_5715()) return class_1271.method_22430(held);

            openEditor(held, mmoId);
            return class_1271.method_29237(held, true);
        });
    }

    private static void openEditor(class_1799 held, String mmoId) {
        class_9279 data = held.method_57824(class_9334.field_49628);
        // A stack without custom data is read as an empty compound, so the type falls back to the
        // item default and the text and image to empty strings.
        class_2487 nbt = data == null ? new class_2487() : data.method_57461();

        String type  = nbt.method_10545("broadcast_type")  ? nbt.method_10558("broadcast_type")  : defaultType(mmoId);
        String text  = nbt.method_10545("broadcast_text")  ? nbt.method_10558("broadcast_text")  : "";
        String image = nbt.method_10545("broadcast_image") ? nbt.method_10558("broadcast_image") : "";

        class_310.method_1551().method_1507(new BroadcastEditorScreen(type, text, image));
    }

    private static String readBroadcastId(class_1799 stack) {
        // Empty stacks and stacks of any other item kind are rejected before the custom data is
        // read.
        if (stack.method_7960() || !stack.method_31574(class_1802.field_8407)) return null;
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) return null;
        class_2487 nbt = data.method_57461();
        if (!nbt.method_10545("MMOITEMS_ITEM_ID"))  return null;
        String id = nbt.method_10558("MMOITEMS_ITEM_ID");
        return BROADCAST_IDS.contains(id) ? id : null;
    }

    private static String defaultType(String mmoId) {
        return switch (mmoId) {
            case "BROADCAST_SHORT"  -> "short";
            case "BROADCAST_GREEN"  -> "green";
            case "BROADCAST_WANTED" -> "wanted";
            case "BROADCAST_VIOLET" -> "violet";
            // BROADCAST_RED, the only listed id not matched above, lands here.
            default                 -> "red";
        };
    }

    /**
     * Maps MC Direction to the Bukkit BlockFace ordinal:
     * {NORTH=0, EAST=1, SOUTH=2, WEST=3, UP=4, DOWN=5}.
     */
    private static int bukkitFaceOrdinal(class_2350 dir) {
        // All six directions are covered, so no default branch is needed; e.g. a click on a
        // block's top face sends 4.
        return switch (dir) {
            case field_11043 -> 0;
            case field_11034 -> 1;
            case field_11035 -> 2;
            case field_11039 -> 3;
            case field_11036 -> 4;
            case field_11033 -> 5;
        };
    }
}
