/*
 * Edits the text of a broadcast in a buffer that uses '&' formatting codes, '/' between text
 * blocks and '^' as a paragraph break. Each frame, the buffer is drawn onto a scaled background
 * texture at positions from BroadcastLayout. While drawing, the screen records the screen
 * rectangle of every glyph, and the cursor renderer and the mouse hit test read those rectangles,
 * so both follow the most recent frame. Key and character input edit the buffer at cursorPos.
 * Saving turns the codes back into '§' and sends the text through PacketManager. For the wanted
 * type, a file dropped on the window is checked, split into chunks and uploaded, and the result
 * arrives through a handler that init installs and removal clears.
 */
package ignis.broadcast.gui;

import ignis.broadcast.VotiveBroadcastClientMod;
import ignis.broadcast.image.ImageCache;
import ignis.broadcast.net.PacketManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5251;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;

/**
 * Canvas-based WYSIWYG editor. The entire background PNG is rendered at full
 * canvas scale; per-character rendering uses the layout from BroadcastLayout
 * with custom Minecraft text renderer so cursor can be placed on any char.
 */
public final class BroadcastEditorScreen extends class_437 {

    /**
     * Upper bound on buffer length that insert enforces by cutting the inserted string short.
     */
    private static final int    MAX_TEXT_LENGTH     = 2048;
    /**
     * Wrap width in font units, compared against the renderer's width of code-stripped text; it
     * also sets the length of the truncation underline.
     */
    private static final int    MAX_WIDTH_PX        = 150;
    /**
     * Largest canvas side; recalcCanvas clamps the canvas between 360 and this value.
     */
    private static final int    CANVAS_TARGET       = 720;
    /**
     * Checked once per rendered frame rather than by a timer.
     */
    private static final long   UPLOAD_TIMEOUT_MS   = 15_000L;
    private static final int    BODY_TEXT_COLOR     = 0xFF000000;
    private static final int    BODY_SHADOW_COLOR   = 0xFFB9B19E;

    /**
     * ARGB colours for the enlarged first glyph, chosen by type in the constructor; any unknown
     * type gets the red one.
     */
    private static final int DROP_CAP_RED    = 0xFF4B1911;
    private static final int DROP_CAP_GREEN  = 0xFF114B19;
    private static final int DROP_CAP_VIOLET = 0xFF4B114B;
    private static final int DROP_CAP_WANTED = 0xFF000000;
    private static final int DROP_CAP_SHORT  = 0xFF403E36;

    /**
     * partOffset is the index of the line's first character within its '/'-separated part, so
     * adding the part's buffer offset gives a buffer index.
     */
    private record WrappedLine(String text, int partOffset) {}
    /**
     * rawIdx is the buffer index of the glyph. Each rendered line also ends with a 1-wide span at
     * its end position, so the cursor can sit after the last character.
     */
    private record RenderedGlyphSpan(int rawIdx, int screenX, int screenY, float width, float height) {}

    private final String            type;
    /**
     * Replaced by a successful upload result; sent as-is on save.
     */
    private       String            imageId;
    /**
     * Holds the '&' form of the text; '§' is converted on construction and converted back in
     * commitAndClose.
     */
    private final StringBuilder     buffer;
    /**
     * Ranges from 0 to buffer.length() and marks the index before which inserts happen.
     */
    private       int               cursorPos;
    private final class_2960        bgTexture;

    private final BroadcastLayout layout;
    private final int             dropCapColor;

    /** Cached canvas geometry. Recomputed on init. */
    private int canvasSize, canvasX, canvasY, centerX, centerY;
    /** Scale from PNG texture px to screen px. */
    private float texPxToScreen;

    /**
     * Cleared and refilled by renderCanvas each frame; renderCursor and hitTest read it.
     */
    private final List<RenderedGlyphSpan> spans = new ArrayList<>();
    /**
     * Both totals are written by renderText and read by renderHints later in the same frame.
     */
    private int totalWrappedLines;
    private int totalCapacityLines;

    private long    lastBlinkTickMs;
    private boolean cursorVisible = true;

    /**
     * Non-null while an upload awaits its result. The result handler ignores other session ids,
     * and either the matching result or the render-time timeout clears it.
     */
    private String pendingUploadSession;
    private long   pendingUploadStartedMs;

    private String statusMessage = "";
    private long   statusUntilMs;

    /**
     * Set once on close; it stops a second close, a second save, and any queued file drop.
     */
    private boolean closing;
    /** The window's drop callback from before the editor opened; closing sets it back. */
    private GLFWDropCallback previousDropCallback;

    /**
     * Null inputs are normalised: for example, a null type becomes "red", giving the texture path
     * textures/item/broadcast_red.png and the red drop cap.
     */
    public BroadcastEditorScreen(String type, String initialText, String imageId) {
        super(class_2561.method_43470("Объявление"));
        this.type    = (type == null || type.isEmpty()) ? "red" : type;
        this.imageId = (imageId == null) ? "" : imageId;
        this.buffer  = new StringBuilder(initialText == null ? "" : initialText);
        // The editor works only with '&' codes. Because commitAndClose turns every '&' into '§',
        // an '&' typed as plain text is also sent as '§'.
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '§') buffer.setCharAt(i, '&');
        }
        // The cursor starts after the last character.
        this.cursorPos = buffer.length();
        this.bgTexture = class_2960.method_60655("minecraft",
                "textures/item/broadcast_" + this.type + ".png");
        this.layout       = BroadcastLayout.forType(this.type);
        this.dropCapColor = switch (this.type) {
            case "green"  -> DROP_CAP_GREEN;
            case "violet" -> DROP_CAP_VIOLET;
            case "wanted" -> DROP_CAP_WANTED;
            case "short"  -> DROP_CAP_SHORT;
            default       -> DROP_CAP_RED;
        };
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        recalcCanvas();
        // The buttons sit 8 px under the canvas, on either side of the centre. For example, with a
        // width of 400, Save spans x 90 to 190 and Cancel spans x 210 to 310.
        int by = canvasY + canvasSize + 8;
        class_4185 save = class_4185.method_46430(class_2561.method_43470("Сохранить"), b -> commitAndClose())
                .method_46434(this.field_22789 / 2 - 110, by, 100, 20).method_46431();
        class_4185 cancel = class_4185.method_46430(class_2561.method_43470("Отмена"), b -> method_25419())
                .method_46434(this.field_22789 / 2 + 10, by, 100, 20).method_46431();
        this.method_37063(save);
        this.method_37063(cancel);
        // init runs again on resize; installing the handler again only replaces it with an
        // equivalent one.
        installPacketHandlers();
        installDropCallback();
        method_25395(null);
    }

    private void recalcCanvas() {
        // For example, a height of 600 gives 510. A height of 1000 is capped to 720. A height of
        // 300 gives 210, which is raised to 360 even though it then overruns the window.
        int maxByHeight = this.field_22790 - 90;
        canvasSize = Math.min(maxByHeight, CANVAS_TARGET);
        canvasSize = Math.max(canvasSize, 360);
        canvasX = (this.field_22789 - canvasSize) / 2;
        canvasY = 36;
        centerX = canvasX + canvasSize / 2;
        centerY = canvasY + canvasSize / 2;
        // Texture coordinates are measured from the canvas centre, and size × 0.002 × 250 equals
        // size / 2, so texture coordinates from -250 to 250 span the whole canvas. At a size of
        // 500 the scale is exactly 1.0.
        texPxToScreen = canvasSize * 0.002f;
    }

    private void installPacketHandlers() {
        PacketManager pm = VotiveBroadcastClientMod.getInstance().getPacketManager();
        pm.setUploadResultHandler(result -> {
            // Only the result for the session currently awaited is applied. Clearing the session
            // first means a duplicate result is ignored.
            if (pendingUploadSession == null || !pendingUploadSession.equals(result.sessionId())) return;
            pendingUploadSession = null;
            if (result.ok()) {
                this.imageId = result.imageId();
                showStatus("Картинка загружена");
            } else {
                showStatus("Ошибка загрузки: " + result.message());
            }
        });
    }

    private void installDropCallback() {
        long handle = class_310.method_1551().method_22683().method_4490();
        // Replaces the window's drop callback while the editor is open; method_25432 sets the
        // previous one back. Only the first of several dropped files is used.
        GLFWDropCallback previous = GLFW.glfwSetDropCallback(handle, (win, count, names) -> {
            class_310 mc = class_310.method_1551();
            // The work is handed to the client's executor, and closing is checked there, so a drop
            // that was queued before the editor closed does nothing.
            mc.execute(() -> {
                if (count <= 0 || closing) return;
                String path = GLFWDropCallback.getName(names, 0);
                handleDroppedFile(path);
            });
        });
        // init runs again when the window is resized, and the callback it replaces then is the
        // editor's own, so only the first one is kept.
        if (previousDropCallback == null) previousDropCallback = previous;
    }

    @Override
    public void method_25419() {
        // A second call, for example from Escape after Save, returns early.
        if (closing) return;
        closing = true;
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // The game calls this whenever the editor leaves the screen: on close, through
        // method_25419's super call, and when another screen replaces it.
        GLFW.glfwSetDropCallback(class_310.method_1551().method_22683().method_4490(), previousDropCallback);
        // Clearing the handler means an upload result that arrives after the editor is gone is not
        // applied to it.
        VotiveBroadcastClientMod.getInstance().getPacketManager().setUploadResultHandler(null);
    }

    @Override
    protected void method_57734(float delta) {}

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drawing order matters. renderCanvas rebuilds the spans and totals that the cursor and
        // hints use, and the super call draws the buttons on top of everything else.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);

        ctx.method_27534(this.field_22793,
                class_2561.method_43470("Объявление (" + type + ")"),
                this.field_22789 / 2, 12, 0xFFFFFF);

        renderCanvas(ctx);
        renderHints(ctx);
        renderStatus(ctx);

        super.method_25394(ctx, mouseX, mouseY, delta);

        // Because the timeout is checked only while the screen renders, a result that arrives
        // after 15 s fails the session match in the handler and is dropped.
        if (pendingUploadSession != null
                && System.currentTimeMillis() - pendingUploadStartedMs > UPLOAD_TIMEOUT_MS) {
            pendingUploadSession = null;
            showStatus("Сервер не ответил на загрузку");
        }
    }

    /** Renders the publication canvas — background texture + text. */
    private void renderCanvas(class_332 ctx) {
        // Clearing first means the cursor and hit test see only the glyphs from this frame.
        spans.clear();

        // Border around canvas
        int border = 0xFF555555;
        // Four 1-px rectangles drawn just outside the canvas edges.
        ctx.method_25294(canvasX - 1, canvasY - 1, canvasX + canvasSize + 1, canvasY, border);
        ctx.method_25294(canvasX - 1, canvasY + canvasSize, canvasX + canvasSize + 1, canvasY + canvasSize + 1, border);
        ctx.method_25294(canvasX - 1, canvasY, canvasX, canvasY + canvasSize, border);
        ctx.method_25294(canvasX + canvasSize, canvasY, canvasX + canvasSize + 1, canvasY + canvasSize, border);

        // PNG background at full canvas size
        ctx.method_25290(bgTexture,
                canvasX, canvasY, 0.0f, 0.0f, canvasSize, canvasSize, canvasSize, canvasSize);

        // Wanted image (if imageId is set and ImageCache has resolved it)
        if ("wanted".equals(type) && !imageId.isEmpty()) {
            ImageCache cache = VotiveBroadcastClientMod.getInstance().getImageCache();
            class_2960 img = cache.get(imageId);
            if (img != null) {
                // Layout image offsets are in texture px from the centre. For example, at a canvas
                // of 500 an imageX of -60 places the image 60 px left of centerX.
                int ix = centerX + Math.round(layout.imageX * texPxToScreen);
                int iy = centerY + Math.round(layout.imageY * texPxToScreen);
                int iw = Math.round(layout.imageW * texPxToScreen);
                int ih = Math.round(layout.imageH * texPxToScreen);
                ctx.method_25290(img, ix, iy, 0.0f, 0.0f, iw, ih, iw, ih);
            } else {
                // Empty drop target
                int ix = centerX + Math.round(layout.imageX * texPxToScreen);
                int iy = centerY + Math.round(layout.imageY * texPxToScreen);
                int iw = Math.round(layout.imageW * texPxToScreen);
                int ih = Math.round(layout.imageH * texPxToScreen);
                ctx.method_25294(ix, iy, ix + iw, iy + ih, 0x40000000);
                ctx.method_27534(this.field_22793,
                        class_2561.method_43470("перетащите PNG/JPG"),
                        ix + iw / 2, iy + ih / 2 - 4, 0xCCCCCC);
            }
        }

        // Clip and render text
        ctx.method_44379(canvasX, canvasY, canvasX + canvasSize, canvasY + canvasSize);
        renderText(ctx);
        ctx.method_44380();

        long now = System.currentTimeMillis();
        // The cursor visibility toggles roughly every 500 ms. resetBlink makes it visible again
        // and restarts the interval after each edit.
        if (now - lastBlinkTickMs > 500) {
            cursorVisible = !cursorVisible;
            lastBlinkTickMs = now;
        }

        // Cursor
        if (cursorVisible) renderCursor(ctx, cursorPos);
    }

    private void renderText(class_332 ctx) {
        class_327 tr = this.field_22793;
        String raw = buffer.toString();
        // The limit of -1 keeps empty trailing parts, so offsets stay aligned. For example, "ab/"
        // gives ["ab", ""] and "ab" gives a single part, which is continuous mode.
        String[] parts = raw.split("/", -1);
        boolean continuous = parts.length == 1;
        totalWrappedLines  = 0;
        totalCapacityLines = 0;
        // Capacity is summed over every maxLines entry, even in continuous mode.
        for (int v : layout.maxLines) totalCapacityLines += v;

        int rawOffset = 0;
        // Parts beyond the number of startYs entries are neither drawn nor counted.
        int blocksToRender = continuous ? 1 : Math.min(parts.length, layout.startYs.length);

        for (int b = 0; b < blocksToRender; b++) {
            String partRaw = parts[b];
            List<WrappedLine> wrapped = wrapLines(partRaw, MAX_WIDTH_PX, tr);
            int maxLines = continuous
                    ? layout.continuousMaxLines()
                    : layout.maxLines[Math.min(b, layout.maxLines.length - 1)];
            int lineHeight = layout.lineHeights[Math.min(b, layout.lineHeights.length - 1)];
            int startX     = layout.startXs [Math.min(b, layout.startXs .length - 1)];
            int startY     = layout.startYs [Math.min(b, layout.startYs .length - 1)];
            // Only the first line of the first block gets the enlarged drop cap.
            boolean useDropCap = continuous || b == 0;

            int linesToShow = Math.min(maxLines, wrapped.size());
            totalWrappedLines += wrapped.size();

            for (int i = 0; i < linesToShow; i++) {
                WrappedLine wl = wrapped.get(i);
                int lineY = startY + i * lineHeight;
                int rawLineStart = rawOffset + wl.partOffset;
                renderTextLine(ctx, tr, wl.text, rawLineStart, useDropCap && i == 0, startX, lineY);
            }

            // Red underline under last line if truncated
            if (linesToShow < wrapped.size()) {
                // This equals startY + linesToShow × lineHeight, just below the last shown line.
                // For example, a startY of -100, a lineHeight of 12 and 5 lines gives -40.
                int oy = startY + (linesToShow - 1) * lineHeight + lineHeight;
                int sx = canvasToScreenX(startX);
                int sy = canvasToScreenY(oy);
                int w  = Math.round(MAX_WIDTH_PX * texPxToScreen);
                ctx.method_25294(sx, sy, sx + w, sy + 2, 0xFFCC2222);
            }

            // Adding 1 is correct because split removes exactly one character per separator.
            rawOffset += partRaw.length() + 1; // +1 for '/'
        }
    }

    /**
     * Draws one line glyph by glyph so each glyph's screen rectangle can be recorded, while rawIdx
     * tracks the buffer index. A recognised code consumes two characters, advances rawIdx by 2 and
     * produces no span.
     */
    private void renderTextLine(class_332 ctx, class_327 tr, String visible,
                                int rawLineStart, boolean dropCap, int startXTex, int yTex) {
        int  activeColor = BODY_TEXT_COLOR;
        boolean bold = false, italic = false, underline = false, strike = false, obf = false;

        float xTex = startXTex;
        int   rawIdx = rawLineStart;
        boolean firstChar = dropCap;

        for (int i = 0; i < visible.length(); i++) {
            char c = visible.charAt(i);

            // An '&' at the end of the line, or one followed by an unrecognised character, is
            // drawn as a literal glyph.
            if (c == '&' && i + 1 < visible.length()) {
                char code = Character.toLowerCase(visible.charAt(i + 1));
                int rgb = colorCode(code);
                if (rgb >= 0) {
                    // A colour code also clears every style flag.
                    activeColor = 0xFF000000 | rgb;
                    obf = bold = italic = underline = strike = false;
                    i++; rawIdx += 2;
                    continue;
                }
                Boolean isStyle = styleCode(code);
                if (isStyle != null) {
                    switch (code) {
                        case 'k' -> obf = true;
                        case 'l' -> bold = true;
                        case 'm' -> strike = true;
                        case 'n' -> underline = true;
                        case 'o' -> italic = true;
                        // &r restores the body colour as well as clearing the style flags.
                        case 'r' -> { activeColor = BODY_TEXT_COLOR; obf = bold = italic = underline = strike = false; }
                    }
                    i++; rawIdx += 2;
                    continue;
                }
            }

            String glyph = String.valueOf(c);
            // The drop cap is drawn at 1.5× scale in dropCapColor and lifted 3 texture px.
            float scale = firstChar ? 1.5f : 1.0f;
            int   glyphColor = firstChar ? dropCapColor : activeColor;
            firstChar = false;

            class_2583 baseStyle = class_2583.field_24360.method_27703(class_5251.method_27717(glyphColor & 0xFFFFFF))
                    .method_10982(bold).method_10978(italic).method_30938(underline)
                    .method_36140(strike).method_36141(obf);
            // The shadow copy carries only bold and italic from the current styles.
            class_2583 shadowStyle = class_2583.field_24360.method_27703(class_5251.method_27717(BODY_SHADOW_COLOR & 0xFFFFFF))
                    .method_10982(bold).method_10978(italic);

            class_2561 textPiece   = class_2561.method_43470(glyph).method_10862(baseStyle);
            class_2561 shadowPiece = class_2561.method_43470(glyph).method_10862(shadowStyle);

            int sx = canvasToScreenX(xTex);
            // Subtracting 3 lifts the drop cap so its larger glyph sits on the line.
            int sy = canvasToScreenY(yTex - (scale > 1.0f ? 3 : 0));

            // renderScale converts font units to screen px. The shadow offset is at least 1 px,
            // even on small canvases.
            float renderScale = texPxToScreen * scale;
            float shadowOff = Math.max(1f, texPxToScreen);

            // Shadow pass
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(sx + shadowOff, sy + shadowOff, 0.0f);
            ctx.method_51448().method_22905(renderScale, renderScale, 1.0f);
            ctx.method_51439(tr, shadowPiece, 0, 0, BODY_SHADOW_COLOR, false);
            ctx.method_51448().method_22909();

            // Actual text pass
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(sx, sy, 0.0f);
            ctx.method_51448().method_22905(renderScale, renderScale, 1.0f);
            ctx.method_51439(tr, textPiece, 0, 0, glyphColor, false);
            ctx.method_51448().method_22909();

            // Font-unit width is treated as texture px. For example, a glyph 6 units wide advances
            // xTex by 6, or by 9 as a drop cap.
            float glyphW = tr.method_27525(textPiece) * scale;
            spans.add(new RenderedGlyphSpan(rawIdx, sx, sy, glyphW * texPxToScreen, tr.field_2000 * renderScale));

            xTex += glyphW;
            rawIdx++;
        }

        // A 1-wide span at the line end gives the cursor a target after the last glyph.
        spans.add(new RenderedGlyphSpan(rawIdx, canvasToScreenX(xTex), canvasToScreenY(yTex),
                1, tr.field_2000 * texPxToScreen));
    }

    /**
     * Looks for the span whose index equals the cursor. If none matches, the cursor goes after the
     * last span. If there are no spans at all, it goes to the start of the first block, at least 8
     * px tall.
     */
    private void renderCursor(class_332 ctx, int rawPos) {
        RenderedGlyphSpan target = null;
        for (RenderedGlyphSpan s : spans) if (s.rawIdx == rawPos) { target = s; break; }

        if (target == null && !spans.isEmpty()) {
            RenderedGlyphSpan last = spans.get(spans.size() - 1);
            int cx = (int)(last.screenX + last.width);
            int h  = (int) Math.max(8, last.height);
            ctx.method_25294(cx, last.screenY, cx + 1, last.screenY + h, 0xFFFFFFFF);
            return;
        }
        if (target == null) {
            int sx = canvasToScreenX(layout.startXs[0]);
            int sy = canvasToScreenY(layout.startYs[0]);
            int h  = (int)Math.max(8, this.field_22793.field_2000 * texPxToScreen);
            ctx.method_25294(sx, sy, sx + 1, sy + h, 0xFFFFFFFF);
            return;
        }
        int h = (int) Math.max(8, target.height);
        ctx.method_25294(target.screenX, target.screenY, target.screenX + 1, target.screenY + h, 0xFFFFFFFF);
    }

    /**
     * Returns the index of the span whose centre is nearest the click by straight-line distance,
     * so the cursor lands before that glyph. When two spans are equally near, the earlier one
     * wins. Clicks outside the canvas return null.
     */
    private Integer hitTest(int sx, int sy) {
        if (sx < canvasX || sx > canvasX + canvasSize) return null;
        if (sy < canvasY || sy > canvasY + canvasSize) return null;

        RenderedGlyphSpan best = null;
        double bestDist = Double.MAX_VALUE;
        for (RenderedGlyphSpan s : spans) {
            double cx = s.screenX + s.width / 2.0f;
            double cy = s.screenY + s.height / 2.0f;
            double d = Math.hypot(cx - sx, cy - sy);
            if (d < bestDist) { bestDist = d; best = s; }
        }
        return best == null ? null : best.rawIdx;
    }

    private void renderHints(class_332 ctx) {
        int hy = canvasY + canvasSize + 34;
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("Enter→^ · Tab→/ · &c — цвет · Drag PNG/JPG для WANTED · Ctrl+S — сохранить"),
                this.field_22789 / 2, hy, 0xAAAAAA);

        // The warning appears only when the layout has some capacity and the wrapped lines exceed
        // it.
        if (totalWrappedLines > totalCapacityLines && totalCapacityLines > 0) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("⚠ Текст обрезан: " + totalWrappedLines + " / "
                            + totalCapacityLines + " строк"),
                    this.field_22789 / 2, hy + 12, 0xFF6666);
        }
    }

    private void renderStatus(class_332 ctx) {
        if (statusMessage.isEmpty()) return;
        // An expired message is cleared here, during rendering.
        if (System.currentTimeMillis() > statusUntilMs) { statusMessage = ""; return; }
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(statusMessage),
                this.field_22789 / 2, this.field_22790 - 16, 0xFFCC55);
    }

    /**
     * Coordinates are relative to the canvas centre, matching the layout's centre-based texture
     * px.
     */
    private int canvasToScreenX(float xTex) { return centerX + Math.round(xTex * texPxToScreen); }
    private int canvasToScreenY(float yTex) { return centerY + Math.round(yTex * texPxToScreen); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The base screen gets the key first; if it consumes the key, the editor does nothing more
        // with it.
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        // Tab and the arrows also move the base screen's focus to a button, where Space or Enter
        // would press it; the editor keeps the focus off the buttons, as init does.
        method_25395(null);

        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> { method_25419(); return true; }
            // '^' is what wrapLines treats as a paragraph break, and '/' separates blocks in
            // renderText.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { insert("^"); return true; }
            case GLFW.GLFW_KEY_TAB -> { insert("/"); return true; }
            case GLFW.GLFW_KEY_BACKSPACE -> { backspace(); return true; }
            case GLFW.GLFW_KEY_DELETE -> { deleteForward(); return true; }
            case GLFW.GLFW_KEY_LEFT -> { cursorPos = Math.max(0, cursorPos - 1); resetBlink(); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { cursorPos = Math.min(buffer.length(), cursorPos + 1); resetBlink(); return true; }
            case GLFW.GLFW_KEY_HOME -> { cursorPos = 0; resetBlink(); return true; }
            case GLFW.GLFW_KEY_END -> { cursorPos = buffer.length(); resetBlink(); return true; }
            // Without Ctrl, S, C and V leave the switch and return false, so the character event
            // still inserts the letter.
            case GLFW.GLFW_KEY_S -> {
                if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) { commitAndClose(); return true; }
            }
            case GLFW.GLFW_KEY_C -> {
                if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
                    // Copies the whole buffer, in its '&' form, regardless of the cursor.
                    class_310.method_1551().field_1774.method_1455(buffer.toString());
                    return true;
                }
            }
            case GLFW.GLFW_KEY_V -> {
                if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
                    String clip = class_310.method_1551().field_1774.method_1460();
                    if (clip != null && !clip.isEmpty()) insert(clip);
                    return true;
                }
            }
            default -> { }
        }
        return false;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Control characters and DEL are ignored; Enter and Tab reach the buffer through the key
        // handler instead.
        if (chr < 32 || chr == 127) return false;
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Buttons get the click first. Only a left click on the canvas moves the cursor.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        Integer hit = hitTest((int) mouseX, (int) mouseY);
        if (hit != null) { cursorPos = hit; resetBlink(); return true; }
        return false;
    }

    private void insert(String s) {
        // For example, with 2040 characters, inserting 20 keeps only the first 8. At 2048 nothing
        // is inserted and a status message is shown.
        if (buffer.length() + s.length() > MAX_TEXT_LENGTH) {
            int allowed = MAX_TEXT_LENGTH - buffer.length();
            if (allowed <= 0) { showStatus("Лимит " + MAX_TEXT_LENGTH + " символов"); return; }
            s = s.substring(0, allowed);
        }
        buffer.insert(cursorPos, s);
        cursorPos += s.length();
        resetBlink();
    }

    private void backspace() {
        if (cursorPos == 0) return;
        // Removes the character before the cursor; Delete removes the one after it.
        buffer.deleteCharAt(cursorPos - 1);
        cursorPos--;
        resetBlink();
    }

    private void deleteForward() {
        if (cursorPos >= buffer.length()) return;
        buffer.deleteCharAt(cursorPos);
        resetBlink();
    }

    private void resetBlink() { cursorVisible = true; lastBlinkTickMs = System.currentTimeMillis(); }

    private void commitAndClose() {
        if (closing) return;
        // Every '&' is sent as '§'. The closing check prevents a double send when Ctrl+S and the
        // Save button both fire.
        String wireText = buffer.toString().replace('&', '§');
        VotiveBroadcastClientMod.LOGGER.info("[broadcast] edit_save type={} len={} imageId='{}'",
                type, wireText.length(), imageId);
        VotiveBroadcastClientMod.getInstance().getPacketManager().sendEditSave(wireText, type, imageId);
        method_25419();
    }

    private void handleDroppedFile(String filePath) {
        // Checks run in this order: type, extension, size of at most 2 MiB (2,097,152 bytes), then
        // a full decode to confirm the bytes are an image.
        if (!"wanted".equals(type)) { showStatus("Картинка только для WANTED"); return; }
        try {
            File file = new File(filePath);
            String name = file.getName().toLowerCase();
            if (!name.endsWith(".png") && !name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
                showStatus("Только PNG/JPG"); return;
            }
            if (file.length() > 2 * 1024 * 1024) { showStatus("Файл больше 2 МБ"); return; }
            byte[] bytes = Files.readAllBytes(file.toPath());
            BufferedImage probe = ImageIO.read(new ByteArrayInputStream(bytes));
            if (probe == null) { showStatus("Битая картинка"); return; }

            String sessionId = UUID.randomUUID().toString();
            // Ceiling division. For example, a 100,000-byte file with a chunk size of 30,000 gives
            // 4 chunks, the last one 10,000 bytes.
            int totalChunks = (bytes.length + PacketManager.CHUNK_SIZE - 1) / PacketManager.CHUNK_SIZE;
            // The session is recorded before any chunk is sent, so even a fast result matches it.
            pendingUploadSession   = sessionId;
            pendingUploadStartedMs = System.currentTimeMillis();
            for (int i = 0; i < totalChunks; i++) {
                int offset = i * PacketManager.CHUNK_SIZE;
                int len    = Math.min(PacketManager.CHUNK_SIZE, bytes.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(bytes, offset, chunk, 0, len);
                VotiveBroadcastClientMod.getInstance().getPacketManager().sendUploadChunk(
                        sessionId, bytes.length, i, totalChunks, chunk);
            }
            showStatus("Загружаю " + totalChunks + " чанк(ов)...");
        } catch (Exception e) {
            VotiveBroadcastClientMod.LOGGER.error("Drop error: {}", e.getMessage());
            showStatus("Ошибка чтения файла");
        }
    }

    private void showStatus(String msg) {
        statusMessage = msg;
        // Each message stays visible for 4 s and replaces any earlier one.
        statusUntilMs = System.currentTimeMillis() + 4000;
    }

    /**
     * Maps the lowercased characters '0'–'9' and 'a'–'f' to RGB values; any other character
     * returns -1, meaning it is not a colour code.
     */
    private static int colorCode(char code) {
        return switch (code) {
            case '0' -> 0x000000; case '1' -> 0x0000AA; case '2' -> 0x00AA00;
            case '3' -> 0x00AAAA; case '4' -> 0xAA0000; case '5' -> 0xAA00AA;
            case '6' -> 0xFFAA00; case '7' -> 0xAAAAAA; case '8' -> 0x555555;
            case '9' -> 0x5555FF; case 'a' -> 0x55FF55; case 'b' -> 0x55FFFF;
            case 'c' -> 0xFF5555; case 'd' -> 0xFF55FF; case 'e' -> 0xFFFF55;
            case 'f' -> 0xFFFFFF;
            default  -> -1;
        };
    }

    /**
     * Returns TRUE or null; callers only test for non-null.
     */
    private static Boolean styleCode(char code) {
        return switch (code) {
            case 'k', 'l', 'm', 'n', 'o', 'r' -> Boolean.TRUE;
            default -> null;
        };
    }

    /**
     * Splits the text on '^' and wraps each paragraph, keeping part offsets, since each '^' is
     * skipped by the +1. For example, "ab^^c" yields paragraphs "ab" at 0, "" at 3 and "c" at 4.
     * At least one line is always returned.
     */
    private static List<WrappedLine> wrapLines(String text, int maxWidthPx, class_327 tr) {
        List<WrappedLine> out = new ArrayList<>();
        int paraStart = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '^') {
                String para = text.substring(paraStart, i);
                wrapParagraph(para, paraStart, maxWidthPx, tr, out);
                paraStart = i + 1;
            }
        }
        if (out.isEmpty()) out.add(new WrappedLine("", 0));
        return out;
    }

    /**
     * Greedy wrapping: the candidate line is extended to the end of the next word and measured
     * without its codes; while it fits, the loop continues with the same lineStart. Spaces at the
     * very end of the paragraph stay in the last line.
     */
    private static void wrapParagraph(String para, int paraStart, int maxWidthPx,
                                      class_327 tr, List<WrappedLine> out) {
        if (para.isEmpty()) { out.add(new WrappedLine("", paraStart)); return; }
        int n = para.length();
        int i = 0, lineStart = 0;
        while (i < n) {
            while (i < n && para.charAt(i) == ' ') i++;
            int wordStart = i;
            while (i < n && para.charAt(i) != ' ') i++;
            int wordEnd = i;
            String candidate = para.substring(lineStart, wordEnd);
            String probe = stripStyleCodes(candidate);
            if (tr.method_1727(probe) <= maxWidthPx) continue;

            // Break before the overflowing word and drop the spaces in between; the next line
            // starts at the word itself, which is measured again there and cut if it is too wide.
            if (wordStart > lineStart) {
                int breakAt = lastNonSpace(para, lineStart, wordStart);
                out.add(new WrappedLine(para.substring(lineStart, breakAt), paraStart + lineStart));
                lineStart = wordStart;
                i = wordStart;
                continue;
            }
            // A single word wider than the line is cut character by character. Forcing at least
            // one character onto the line guarantees the loop makes progress.
            int cut = charLevelCut(para, lineStart, wordEnd, maxWidthPx, tr);
            if (cut <= lineStart) cut = lineStart + 1;
            out.add(new WrappedLine(para.substring(lineStart, cut), paraStart + lineStart));
            lineStart = cut;
            i = cut;
        }
        if (lineStart < n)
            out.add(new WrappedLine(para.substring(lineStart), paraStart + lineStart));
    }

    /**
     * Returns the index just past the last non-space character in [from, to), or from if the range
     * is all spaces.
     */
    private static int lastNonSpace(String s, int from, int to) {
        int j = to;
        while (j > from && s.charAt(j - 1) == ' ') j--;
        return j;
    }

    /**
     * Returns the largest j at which s[start, j) still fits, and never less than start + 1. For
     * example, if 3 characters fit and 4 do not, it returns start + 3.
     */
    private static int charLevelCut(String s, int start, int end, int maxWidthPx, class_327 tr) {
        int last = start + 1;
        for (int j = start + 1; j <= end; j++) {
            String slice = stripStyleCodes(s.substring(start, j));
            if (tr.method_1727(slice) > maxWidthPx) return last;
            last = j;
        }
        return last;
    }

    /**
     * Removes '&' together with any colour or style code character, the same set renderTextLine
     * consumes, so measured widths match the drawn glyphs. A lone trailing '&' is kept.
     */
    private static String stripStyleCodes(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(i + 1));
                if (code >= '0' && code <= '9' || code >= 'a' && code <= 'f'
                        || code == 'k' || code == 'l' || code == 'm'
                        || code == 'n' || code == 'o' || code == 'r') { i += 2; continue; }
            }
            sb.append(c); i++;
        }
        return sb.toString();
    }
}
