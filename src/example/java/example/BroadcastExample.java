/*
 * Runs the mod outside the game and prints what it does at each stage. It reads the client
 * entrypoint from fabric.mod.json, starts it, and wires a BroadcastServer to a class_634
 * connection in both directions. It then goes through four staged scenarios: placing a sheet on a
 * block, editing a green sheet with keys and typed characters, dropping a generated PNG on a
 * wanted sheet, and drawing sheets through the mixin's handler. The stages share the static CLIENT
 * and WORLD and must run in this order, because the place and edit calls need the connection and
 * the mod's listeners in place, and each editor is read from CLIENT.field_1755 right after the use
 * that opens it.
 */
package example;

import gameserver.BroadcastServer;
import ignis.broadcast.mixin.ItemRendererMixin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_811;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Does the host's part, and no more: loads the mod as the loader would, connects it to the server
 * stand-in, and plays a player's clicks, keys and a file drop through the mod's own callbacks.
 */
public final class BroadcastExample {
    /**
     * Shared by every stage: the mod's listeners and screens act on this instance, so its
     * field_1755 and field_1772 are where the results are read back.
     */
    private static final class_310 CLIENT = class_310.method_1551();
    private static final class_1937 WORLD = new class_1937(true, class_2960.method_60655("minecraft", "overworld"));

    public static void main(String[] args) throws Exception {
        System.out.println("== 1. start");
        String entrypoint;
        // Takes the first string of the "client" array, so `"client": ["a.B", "c.D"]` yields a.B;
        // a file without that array stops the run at the next check.
        try (InputStream in = BroadcastExample.class.getResourceAsStream("/fabric.mod.json")) {
            Matcher m = Pattern.compile("\"client\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("no client entrypoint in fabric.mod.json");
            entrypoint = m.group(1);
        }
        System.out.println("client entrypoint: " + entrypoint);
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
        BroadcastServer server = new BroadcastServer();
        class_634 connection = new class_634(server);
        // The server pushes its answers into the connection and CLIENT sends the mod's payloads
        // out through it; both links are made before stage 2 because placing already sends
        // place_frame.
        server.connect(connection::receive);
        CLIENT.connect(connection);

        System.out.println("== 2. place");
        class_1657 player = new class_1657();
        // In the text, ^ starts a new paragraph and / starts a new part; the empty image and -1
        // leave out broadcast_image and max_lines.
        player.method_6122(class_1268.field_5808, sheet("BROADCAST_GREEN", "green",
                "&cВнимание! Сбор у ратуши^в полдень/Староста", "", -1));
        var hit = new class_3965(class_2350.field_11034, new class_2338(12, 64, -30));
        // Without sneaking, a use on a block sends place_frame; face field_11034 goes out as
        // ordinal 1 and the position as 12, 64, -30.
        System.out.println("use block: " + UseBlockCallback.EVENT.invoker().interact(player, WORLD, class_1268.field_5808, hit));

        System.out.println("== 3. edit");
        // Puts the player in the state in which a use opens the editor instead of placing, as in
        // the tests' sneaking cases.
        player.method_5660(true);
        System.out.println("use item: " + UseItemCallback.EVENT.invoker().interact(player, WORLD, class_1268.field_5808).method_5467());
        var editor = CLIENT.field_1755;
        System.out.println("screen: " + editor.getClass().getSimpleName());
        // End moves the cursor to the end, Enter inserts ^, and Tab inserts /. The following steps
        // therefore append " и ^&cпомощник/Пп." and Backspace then drops the final dot.
        editor.method_25404(GLFW.GLFW_KEY_END, 0, 0);
        type(editor, " и ");
        editor.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
        type(editor, "&cпомощник");
        editor.method_25404(GLFW.GLFW_KEY_TAB, 0, 0);
        type(editor, "Пп.");
        editor.method_25404(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        // Drawn before Ctrl+S because saving closes the screen.
        printFrame(editor);
        editor.method_25404(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        System.out.println("screen after save: " + CLIENT.field_1755);

        System.out.println("== 4. upload");
        // No type is given, so the editor derives "wanted" from the item id BROADCAST_WANTED.
        player.method_6122(class_1268.field_5808, sheet("BROADCAST_WANTED", null, "Розыск/Вор кур", "", -1));
        UseItemCallback.EVENT.invoker().interact(player, WORLD, class_1268.field_5808);
        var wanted = CLIENT.field_1755;
        File png = File.createTempFile("suspect", ".png");
        png.deleteOnExit();
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        // Red grows 6 per column and blue 8 per row, so the largest values, 39*6 = 234 and 29*8 =
        // 232, still fit in one byte each.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) picture.setRGB(x, y, 0xFF000000 | (x * 6 << 16) | (y * 8));
        ImageIO.write(picture, "png", png);
        long window = CLIENT.method_22683().method_4490();
        // glfwSetDropCallback returns the callback it replaces. Setting null and then putting that
        // callback straight back reads the mod's drop handler without removing it.
        GLFWDropCallback drop = GLFW.glfwSetDropCallback(window, null);
        GLFW.glfwSetDropCallback(window, drop);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Builds a one-entry native array pointing to the UTF-8 path. It is allocated on the
            // MemoryStack and freed when the try block ends, so the invoke has to stay inside the
            // block.
            PointerBuffer names = stack.mallocPointer(1).put(0, stack.UTF8(png.getPath()));
            System.out.println("drop " + png.getName() + " (" + png.length() + " bytes) on the window");
            drop.invoke(window, 1, names.address());
        }
        // Sent to the kept reference, which is the screen the wanted sheet opened before the drop.
        wanted.method_25404(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);

        System.out.println("== 5. fetch and draw");
        class_1799 poster = sheet("BROADCAST_WANTED", "wanted", "Розыск/Вор кур", "img1", -1);
        // Each sheet is drawn twice, so the printed lines and textures show what the image cache
        // changes between a first draw and a later one.
        draw(poster, "first draw");
        draw(poster, "second draw");
        class_1799 unknown = sheet("BROADCAST_WANTED", "wanted", "Пропавший/Кот", "img404", -1);
        draw(unknown, "unknown image, first draw");
        draw(unknown, "unknown image, second draw");
        // Plain paper carries no custom data, so the handler is expected to leave it to the game
        // and report cancelled=false.
        draw(new class_1799(class_1802.field_8407), "plain paper");
        GLFW.glfwTerminate();
    }

    /**
     * Builds a paper stack whose custom data holds the given keys. A null type, an empty image or
     * a negative maxLines leaves that key out, so sheet(id, null, text, "", -1) stores only the id
     * and the text.
     */
    private static class_1799 sheet(String mmoId, String type, String text, String image, int maxLines) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("MMOITEMS_ITEM_ID", mmoId);
        if (type != null) nbt.method_10582("broadcast_type", type);
        nbt.method_10582("broadcast_text", text);
        if (!image.isEmpty()) nbt.method_10582("broadcast_image", image);
        if (maxLines >= 0) nbt.method_10569("max_lines", maxLines);
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return stack;
    }

    private static void type(class_437 screen, String chars) {
        // Sends each character separately with no modifiers, the same way characters reach a
        // screen one at a time.
        for (char c : chars.toCharArray()) screen.method_25400(c, 0);
    }

    /** One frame; the text drawn, a line per row, glyph shadows left out. */
    private static void printFrame(class_437 screen) {
        class_332 ctx = new class_332();
        screen.method_25394(ctx, 0, 0, 0f);
        StringBuilder out = new StringBuilder();
        // These start values make the first glyph open a row, because any x is <=
        // Integer.MAX_VALUE.
        int lastX = Integer.MAX_VALUE, lastY = Integer.MIN_VALUE;
        for (class_332.Drawn d : ctx.texts) {
            if (d.color() == 0xFFB9B19E) continue;
            // A glyph opens a new row when x does not move right or y jumps by more than 6. For
            // example, glyphs at (10,20) and (16,20) join, while one at (10,30) starts a new row.
            if (d.x() <= lastX || Math.abs(d.y() - lastY) > 6) out.append("\n  | ");
            out.append(d.text());
            lastX = d.x();
            lastY = d.y();
        }
        System.out.println("frame:" + out + "\n  textures: " + ctx.textures);
    }

    /**
     * Calls the mixin's private handler directly. An empty anonymous subclass supplies the
     * instance, and a cancellable CallbackInfo shows through isCancelled whether the mod took the
     * draw over.
     */
    private static void draw(class_1799 stack, String label) throws Exception {
        Method handler = ItemRendererMixin.class.getDeclaredMethod("renderBroadcastItem", class_1799.class,
                class_811.class, boolean.class, class_4587.class, class_4597.class, int.class, int.class,
                class_1087.class, CallbackInfo.class);
        handler.setAccessible(true);
        // Cleared so the printed lines come from this draw only; the LinkedHashSet below removes
        // repeats while keeping first-drawn order.
        CLIENT.field_1772.drawn.clear();
        var buffers = new class_4597.class_4598();
        CallbackInfo ci = new CallbackInfo("method_23179", true);
        handler.invoke(new ItemRendererMixin() {}, stack, class_811.field_4319, false, new class_4587(), buffers,
                0xF000F0, 0, null, ci);
        System.out.println(label + ": cancelled=" + ci.isCancelled()
                + "\n  lines: " + new LinkedHashSet<>(CLIENT.field_1772.drawn)
                + "\n  textures: " + buffers.textures);
    }
}
