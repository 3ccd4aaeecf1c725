package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.broadcast.gui.BroadcastEditorScreen;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** One test a job, each through the mod as the game starts and drives it. */
class JobsTest extends ModTest {

    @Test
    void startRegistersPayloadsInTheirDirectionAndBothUseListeners() {
        for (String c2s : List.of("edit_save", "upload_chunk", "request_image", "place_frame")) {
            assertNotNull(PayloadTypeRegistry.playC2S().get(id(c2s)), c2s);
            assertNull(PayloadTypeRegistry.playS2C().get(id(c2s)), c2s);
        }
        for (String s2c : List.of("upload_result", "image_data", "image_missing")) {
            assertNotNull(PayloadTypeRegistry.playS2C().get(id(s2c)), s2c);
            assertNull(PayloadTypeRegistry.playC2S().get(id(s2c)), s2c);
        }
        class_1799 paper = sheet("MMOITEMS_ITEM_ID", "BROADCAST_RED");
        assertEquals(class_1269.field_5812, useBlock(paper, false, class_1268.field_5808, class_2350.field_11036));
        assertEquals(class_1269.field_5812, useItem(paper, true, class_1268.field_5808));
    }

    @Test
    void rightClickOnABlockSendsOnePlaceFrame() throws Exception {
        useBlock(sheet("MMOITEMS_ITEM_ID", "BROADCAST_GREEN"), false, class_1268.field_5808, class_2350.field_11035);

        assertEquals(1, sent.size());
        DataInputStream in = sent("place_frame").get(0).in();
        assertEquals("overworld", in.readUTF());
        assertArrayEquals(new int[]{3, 70, -8, 2}, new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()});
        assertEquals(0, in.available());
    }

    @Test
    void sneakingUseOpensTheEditorWithTheItemsTypeTextAndImage() throws Exception {
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED", "broadcast_type", "violet",
                "broadcast_text", "§cСбор^у моста", "broadcast_image", "img-7");

        assertInstanceOf(BroadcastEditorScreen.class, CLIENT.field_1755);
        click("Сохранить");

        DataInputStream in = sent("edit_save").get(0).in();
        assertEquals("§cСбор^у моста", in.readUTF());
        assertEquals("violet", in.readUTF());
        assertEquals("img-7", in.readUTF());
        assertNull(CLIENT.field_1755);
    }

    @Test
    void keysAndTypedCharactersEditTheText() throws Exception {
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED", "broadcast_text", "abc");
        key(GLFW.GLFW_KEY_HOME, 0);
        key(GLFW.GLFW_KEY_DELETE, 0);          // bc
        key(GLFW.GLFW_KEY_RIGHT, 0);
        type("X");                             // bXc
        key(GLFW.GLFW_KEY_ENTER, 0);           // bX^c
        key(GLFW.GLFW_KEY_END, 0);
        key(GLFW.GLFW_KEY_TAB, 0);             // bX^c/
        key(GLFW.GLFW_KEY_SPACE, 0);
        type(" de");
        key(GLFW.GLFW_KEY_LEFT, 0);
        key(GLFW.GLFW_KEY_BACKSPACE, 0);       // bX^c/ e
        assertFalse(CLIENT.field_1755.method_25400('\u0007', 0));

        assertEquals("bX^c/ e", save()[0]);
    }

    @Test
    void ctrlSSavesWithSectionSignsAndCancelSendsNothing() throws Exception {
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_SHORT", "broadcast_text", "§cАлый", "broadcast_image", "p1");
        type(" &lжирный");
        assertArrayEquals(new String[]{"§cАлый §lжирный", "short", "p1"}, save());
        assertNull(CLIENT.field_1755);

        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_SHORT", "broadcast_text", "x");
        type("y");
        click("Отмена");
        assertNull(CLIENT.field_1755);
        assertEquals(1, sent("edit_save").size());
    }

    @Test
    void droppedPictureIsUploadedInChunksAndItsIdIsSaved() throws Exception {
        BufferedImage noise = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(7);
        for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++) noise.setRGB(x, y, random.nextInt());
        byte[] bytes = png(noise);
        assertTrue(bytes.length > 2 * 24 * 1024, "the picture needs three chunks");
        List<Integer> gameDrops = new ArrayList<>();
        GLFW.glfwSetDropCallback(CLIENT.method_22683().method_4490(), (window, count, names) -> gameDrops.add(count));
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_WANTED", "broadcast_text", "Розыск/Вор");

        drop(file(".png", bytes));

        List<Sent> chunks = sent("upload_chunk");
        assertEquals(3, chunks.size());
        byte[] joined = new byte[bytes.length];
        for (int i = 0; i < chunks.size(); i++) {
            DataInputStream in = chunks.get(i).in();
            in.readUTF();
            assertArrayEquals(new int[]{bytes.length, i, 3}, new int[]{in.readInt(), in.readInt(), in.readInt()});
            int length = in.readInt();
            assertEquals(i < 2 ? 24 * 1024 : bytes.length - 2 * 24 * 1024, length);
            in.readFully(joined, i * 24 * 1024, length);
        }
        assertArrayEquals(bytes, joined);
        assertEquals("img1", save()[2]);

        drop(file(".png", bytes));
        assertEquals(List.of(1), gameDrops);
        assertEquals(3, sent("upload_chunk").size());
    }

    @Test
    void imageChunksOutOfOrderRegisterOneTextureAndMissingImagesAreNotAskedAgain() throws Exception {
        serverAnswers = false;
        var cache = cache();
        byte[] picture = png(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB));
        assertNull(cache.get("job7"));
        int half = picture.length / 2;
        imageData("job7", 2, 1, picture, half, picture.length - half);
        imageData("job7", 2, 0, picture, 0, half);
        class_2960 texture = cache.get("job7");
        assertNotNull(texture);
        assertEquals(300, CLIENT.method_1531().method_4619(texture).method_4525().method_4307());
        assertEquals(1, sent("request_image").size());

        cache.get("gone7");
        receive("image_missing", out -> out.writeUTF("gone7"));
        assertNull(cache.get("gone7"));
        assertNull(cache.get("gone7"));
        assertEquals(2, sent("request_image").size());
    }

    @Test
    void theHandlerDrawsBroadcastSheetsAndLeavesOtherPaperToTheGame() throws Exception {
        var buffers = new class_4597.class_4598();
        CLIENT.field_1772.drawn.clear();
        class_1799 broadcast = sheet("broadcast_type", "green", "broadcast_text", "Сбор у колодца");

        assertTrue(draw(broadcast, class_811.field_4317, new class_4587(), buffers));
        assertEquals(List.of(class_2960.method_60655("minecraft", "textures/item/broadcast_green.png")),
                buffers.textures);
        assertEquals(8, buffers.vertices);
        assertTrue(CLIENT.field_1772.drawn.containsAll(List.of("С", "бор у колодца")));

        CLIENT.field_1772.drawn.clear();
        assertFalse(draw(sheet("MMOITEMS_ITEM_ID", "BROADCAST_RED"), class_811.field_4317, new class_4587(), buffers));
        assertFalse(draw(new class_1799(class_1802.field_8407), class_811.field_4317, new class_4587(), buffers));
        assertTrue(CLIENT.field_1772.drawn.isEmpty());
    }

    static class_2960 id(String path) { return class_2960.method_60655("vbroadcast", path); }
}
