/*
 * Tests the editor screen through the ModTest helpers. openEditor opens it from custom-data pairs,
 * key, type, click and drop act on it, frame() renders one frame that drew() searches, and save()
 * returns the saved text, type and image. The upload tests turn serverAnswers off and feed
 * upload_result by hand, so each pending upload can be answered in any order or not at all.
 */
package ignis.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BroadcastEditorScreenTest extends ModTest {

    @Test
    void copyGivesTheAmpersandFormAndPasteIsCutAtTheLengthLimit() throws Exception {
        // §c plus 2038 letters makes 2040 characters; the copied clipboard shows & in place of §.
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED", "broadcast_text", "§c" + "a".repeat(2038));
        key(GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL);
        assertEquals("&c" + "a".repeat(2038), CLIENT.field_1774.method_1460());

        // Only 8 of the 20 pasted characters fit, giving 2040 + 8 = 2048. The z typed after that
        // is refused and the limit notice is drawn.
        CLIENT.field_1774.method_1455("0123456789abcdefghij");
        key(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        type("z");
        assertTrue(drew(frame(), "Лимит 2048"));
        assertEquals("§c" + "a".repeat(2038) + "01234567", save()[0]);
    }

    @Test
    void aClickPutsTheCursorOnTheNearestGlyph() throws Exception {
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED", "broadcast_text", "abc def");
        // Picks the black "d" glyph and clicks inside it, so the cursor lands before d and X goes
        // in between.
        class_332.Drawn d = frame().texts.stream()
                .filter(g -> g.text().equals("d") && g.color() == 0xFF000000).findFirst().orElseThrow();
        assertTrue(CLIENT.field_1755.method_25402(d.x() + 2, d.y() + 4, 0));
        type("X");
        assertEquals("abc Xdef", save()[0]);
    }

    @Test
    void moreLinesThanTheSheetHoldsShowAWarning() {
        // Twenty-four "a^" plus a final "a" make exactly 25 lines, which still fit. Adding "^b"
        // gives 26, so the warning appears.
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED", "broadcast_text", "a^".repeat(24) + "a");
        assertFalse(drew(frame(), "⚠"));
        type("^b");
        assertTrue(drew(frame(), "⚠ Текст обрезан: 26 / 25 строк"));
    }

    @Test
    void dropsThatAreNotAWantedSheetsPictureAreRefused() throws Exception {
        byte[] picture = png(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_RED");
        drop(file(".png", picture));
        assertTrue(drew(frame(), "Картинка только для WANTED"));
        closeScreen();

        // Each file suffix and expected refusal pairs with the contents at the same index: PNG
        // bytes in a .gif file, one byte over 2 MB, and text that is not a picture.
        String[][] refusals = {{".gif", "Только PNG/JPG"}, {".png", "Файл больше 2 МБ"}, {".jpg", "Битая картинка"}};
        byte[][] contents = {picture, new byte[2 * 1024 * 1024 + 1], "not a picture".getBytes()};
        for (int i = 0; i < refusals.length; i++) {
            openEditor("MMOITEMS_ITEM_ID", "BROADCAST_WANTED");
            drop(file(refusals[i][0], contents[i]));
            assertTrue(drew(frame(), refusals[i][1]), refusals[i][1]);
            closeScreen();
        }
        assertTrue(sent("upload_chunk").isEmpty());
    }

    private String dropAndGetSession() throws Exception {
        // With answers off, the upload stays pending. The session id is the first UTF string of
        // the first chunk, and the upper-case .PNG suffix is still accepted.
        serverAnswers = false;
        sent.clear();
        openEditor("MMOITEMS_ITEM_ID", "BROADCAST_WANTED", "broadcast_image", "old");
        File picture = file(".PNG", png(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
        drop(picture);
        return sent("upload_chunk").get(0).in().readUTF();
    }

    private void result(String session, boolean ok, String imageId, String message) throws Exception {
        // Fields are written in the order the mod reads them: session, success flag, image id,
        // message.
        receive("upload_result", out -> {
            out.writeUTF(session);
            out.writeBoolean(ok);
            out.writeUTF(imageId);
            out.writeUTF(message);
        });
    }

    @Test
    void onlyTheResultOfThePendingUploadCounts() throws Exception {
        String session = dropAndGetSession();
        // A result for another session changes nothing. The failure for this session ends the
        // upload, so the late success is ignored and the image stays "old".
        result("another-session", true, "wrong", "");
        result(session, false, "", "диск полон");
        assertTrue(drew(frame(), "Ошибка загрузки: диск полон"));
        result(session, true, "late", "");
        assertEquals("old", save()[2]);

        session = dropAndGetSession();
        result("another-session", true, "wrong", "");
        result(session, true, "new", "");
        assertEquals("new", save()[2]);
    }

    @Test
    void anUploadUnansweredFor15SecondsIsGivenUp() throws Exception {
        String session = dropAndGetSession();
        // 15.1 s is just past the 15-second limit, after which the answer that arrives is ignored.
        Thread.sleep(15_100);
        frame();
        assertTrue(drew(frame(), "Сервер не ответил на загрузку"));
        result(session, true, "late", "");
        assertEquals("old", save()[2]);
    }
}
