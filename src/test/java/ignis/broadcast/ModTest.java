/*
 * Gives the client tests one shared game client. The static block runs the client initializer
 * once. connect then links the client and a new BroadcastServer through a class_634 whose outbound
 * callback records each message in sent. Helpers act as a player would, while receive and
 * imageData push server messages straight into the connection. key, type, frame, click and save
 * read CLIENT.field_1755 without a null check, so they need an open screen, usually from
 * openEditor.
 */
package ignis.broadcast;

import gameserver.BroadcastServer;
import ignis.broadcast.image.ImageCache;
import ignis.broadcast.mixin.ItemRendererMixin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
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
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_811;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starts the mod once per run as the loader does, connects the client to a fresh server stand-in
 * before each test and keeps every message the client sends.
 */
abstract class ModTest {
    /**
     * Every test in the run shares this client, so state left on it, such as an open screen,
     * carries into the next test unless closeScreen clears it.
     */
    static final class_310 CLIENT = class_310.method_1551();
    static final class_1937 WORLD = new class_1937(true, class_2960.method_60655("minecraft", "overworld"));

    /**
     * The path is only the path part of the message id. in() starts a fresh reader at byte 0 on
     * each call, so a body can be read more than once.
     */
    record Sent(String path, byte[] body) {
        DataInputStream in() { return new DataInputStream(new ByteArrayInputStream(body)); }
    }

    interface Body { void write(DataOutputStream out) throws IOException; }

    final List<Sent> sent = new ArrayList<>();
    /**
     * useBlock and useItem set only the given hand, so the other hand keeps whatever an earlier
     * call put there.
     */
    final class_1657 player = new class_1657();
    class_634 connection;
    /** When false, the server stand-in does not hear what the client sends. */
    boolean serverAnswers = true;

    static {
        // Runs once when the class is loaded, not once per test, so whatever the initializer
        // registers is registered a single time for the whole run.
        new VotiveBroadcastClientMod().onInitializeClient();
    }

    @BeforeEach
    void connect() {
        BroadcastServer server = new BroadcastServer();
        connection = new class_634((id, body) -> {
            // Recording comes before the serverAnswers check, so sent keeps messages the server
            // never hears. The flag is read per message, so a subclass @BeforeEach, which runs
            // after connect, can still turn answering off.
            sent.add(new Sent(id.method_12832(), body));
            if (serverAnswers) server.accept(id, body);
        });
        server.connect(connection::receive);
        CLIENT.connect(connection);
    }

    @AfterEach
    void closeScreen() {
        if (CLIENT.field_1755 != null) CLIENT.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
    }

    List<Sent> sent(String path) { return sent.stream().filter(s -> s.path.equals(path)).toList(); }

    /**
     * Delivers the body as vbroadcast:path straight to connection.receive, bypassing
     * BroadcastServer, so it works whether or not serverAnswers is set.
     */
    void receive(String path, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        }
        connection.receive(class_2960.method_60655("vbroadcast", path), bytes.toByteArray());
    }

    /** One image_data chunk: length bytes of bytes from the offset, or fewer where they run out. */
    void imageData(String imageId, int totalChunks, int index, byte[] bytes, int from, int length) throws IOException {
        receive("image_data", out -> {
            out.writeUTF(imageId);
            out.writeInt(totalChunks);
            out.writeInt(index);
            // The header length is written as given, but at most the remaining bytes follow. A
            // length past the end therefore gives a header that claims too much: 100 bytes from 0
            // with length 101 writes 101, then 100 bytes.
            out.writeInt(length);
            out.write(bytes, from, Math.min(length, bytes.length - from));
        });
    }

    static ImageCache cache() { return VotiveBroadcastClientMod.getInstance().getImageCache(); }

    /** Paper whose custom data holds the given keys and values (strings, or ints). */
    static class_1799 sheet(Object... keysAndValues) {
        class_2487 nbt = new class_2487();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            if (keysAndValues[i + 1] instanceof Integer n) nbt.method_10569(key, n);
            else nbt.method_10582(key, (String) keysAndValues[i + 1]);
        }
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return stack;
    }

    class_1269 useBlock(class_1799 held, boolean sneaking, class_1268 hand, class_2350 face) {
        player.method_6122(hand, held);
        player.method_5660(sneaking);
        // Hits the given face of the block at 3, 70, -8. The result is the first listener result
        // other than field_5811, or field_5811 if no listener acts.
        return UseBlockCallback.EVENT.invoker().interact(player, WORLD, hand, new class_3965(face, new class_2338(3, 70, -8)));
    }

    class_1269 useItem(class_1799 held, boolean sneaking, class_1268 hand) {
        player.method_6122(hand, held);
        player.method_5660(sneaking);
        return UseItemCallback.EVENT.invoker().interact(player, WORLD, hand).method_5467();
    }

    /** Opens the editor for the sheet as a player would, by sneaking and using it in the air. */
    void openEditor(Object... keysAndValues) {
        useItem(sheet(keysAndValues), true, class_1268.field_5808);
    }

    static void key(int key, int mods) { CLIENT.field_1755.method_25404(key, 0, mods); }

    static void type(String chars) {
        for (char c : chars.toCharArray()) CLIENT.field_1755.method_25400(c, 0);
    }

    static class_332 frame() {
        class_332 ctx = new class_332();
        CLIENT.field_1755.method_25394(ctx, 0, 0, 0f);
        return ctx;
    }

    /** Clicks the screen where the label was drawn, as a player would. */
    static void click(String label) {
        class_332.Drawn drawn = frame().texts.stream().filter(d -> d.text().equals(label)).findFirst().orElseThrow();
        CLIENT.field_1755.method_25402(drawn.x() + 2, drawn.y() + 2, 0);
    }

    static boolean drew(class_332 ctx, String prefix) {
        return ctx.texts.stream().anyMatch(d -> d.text().startsWith(prefix));
    }

    /** Saves with Ctrl+S and reads back the edit_save fields: text, type, image id. */
    String[] save() throws IOException {
        key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        // The last edit_save wins, so earlier saves in the same test are ignored. If no edit_save
        // was ever sent, get throws IndexOutOfBoundsException.
        List<Sent> saves = sent("edit_save");
        DataInputStream in = saves.get(saves.size() - 1).in();
        return new String[]{in.readUTF(), in.readUTF(), in.readUTF()};
    }

    /** Drops the file through the drop callback that the open editor installed on the window. */
    static void drop(File file) {
        long window = CLIENT.method_22683().method_4490();
        // Setting a GLFW callback returns the one it replaces, so setting null and restoring it at
        // once reads the installed callback without changing it. If none is installed, invoke
        // below throws NullPointerException.
        var callback = GLFW.glfwSetDropCallback(window, null);
        GLFW.glfwSetDropCallback(window, callback);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The path pointer array and the UTF-8 path both live on the stack frame that closes
            // after this call, so the callback has to copy the path during it.
            callback.invoke(window, 1, stack.mallocPointer(1).put(0, stack.UTF8(file.getPath())).address());
        }
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static File file(String suffix, byte[] content) throws IOException {
        File file = File.createTempFile("broadcast", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Calls ItemRendererMixin's handler as Mixin does at the head of class_918.method_23179; true if it cancelled. */
    static boolean draw(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 buffers) throws Exception {
        // Found by its exact parameter list, so any change to the handler's signature makes this
        // throw NoSuchMethodException.
        Method handler = ItemRendererMixin.class.getDeclaredMethod("renderBroadcastItem", class_1799.class,
                class_811.class, boolean.class, class_4587.class, class_4597.class, int.class, int.class,
                class_1087.class, CallbackInfo.class);
        handler.setAccessible(true);
        // Marked cancellable, so the handler may cancel it and isCancelled reports whether it did.
        CallbackInfo ci = new CallbackInfo("method_23179", true);
        handler.invoke(new ItemRendererMixin() {}, stack, mode, false, matrices, buffers, 0xF000F0, 0, null, ci);
        return ci.isCancelled();
    }
}
