/*
 * Turns raw broadcast text and a type name into a precomputed layout: a texture, a cap color,
 * per-block line limits and positions, wrapped lines, and scaling and offset hints for the first
 * letter and the rest of the text. get looks the layout up in a shared access-ordered cache keyed
 * by type, line override and text, and calls compute only on a miss. compute picks per-type
 * defaults and splits the text on slashes into parts. It then wraps either the whole text into one
 * block or each part into its own block through wrapText, which breaks on carets and on measured
 * pixel width.
 */
package ignis.broadcast.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_327;

/**
 * Pre-processes and caches broadcast text layout data so that per-frame
 * rendering can avoid redundant string splitting & text-wrapping work.
 * Cache is thread-safe and capped to {@value #CACHE_CAP} entries.
 */
public final class BroadcastTextLayout {

    // ── Constants ─────────────────────────────────────────────────────────────
    private static final int MAX_WIDTH_PX = 150;
    /**
     * Upper bound on cached layouts; removeEldestEntry evicts once a put pushes the size to 257.
     */
    private static final int CACHE_CAP = 256;

    // ── Textures ──────────────────────────────────────────────────────────────
    private static final class_2960 TEX_RED = class_2960.method_60655("minecraft", "textures/item/broadcast_red.png");
    private static final class_2960 TEX_GREEN = class_2960.method_60655("minecraft", "textures/item/broadcast_green.png");
    private static final class_2960 TEX_VIOLET = class_2960.method_60655("minecraft", "textures/item/broadcast_violet.png");
    private static final class_2960 TEX_WANTED = class_2960.method_60655("minecraft", "textures/item/broadcast_wanted.png");
    private static final class_2960 TEX_SHORT = class_2960.method_60655("minecraft", "textures/item/broadcast_short.png");

    // ── Cache ────────────────────────────────────────────────────────────────
    private static final Map<String, BroadcastTextLayout> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, BroadcastTextLayout>(64, 0.75f, true) {
                // The third constructor argument true makes the map access-ordered, so each get
                // moves an entry to the young end and eviction drops the least recently used
                // layout rather than the oldest inserted.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BroadcastTextLayout> eldest) {
                    return size() > CACHE_CAP;
                }
            }
    );

    // ── Fields ───────────────────────────────────────────────────────────────
    public final class_2960 texture;
    /**
     * Color for the capital first letter; compute may replace the per-type value for the two
     * special wanted headings.
     */
    public final int capColor;

    /** Max lines per block (length == blocks count). */
    public final int[] maxLines;
    /** Line height (pixels) per block. */
    public final int[] lineHeights;
    /** X start position (local) per block. */
    public final float[] startXs;
    /** Y start position (local) per block. */
    public final float[] startYs;

    /**
     * Pre-wrapped lines: blockLines.get(blockIndex) = list of strings.
     * For single-part text the text is wrapped into one continuous block,
     * so entry [0] contains up to the summed (or overridden) max lines.
     */
    public final List<List<String>> blockLines;

    /** How many block entries actually have text to render. */
    public final int blocksToRender;

    /** Number of text parts. */
    public final int partsLength;

    /** Type-specific rendering hints */
    public final boolean wanted;
    public final boolean shortType;
    public final float firstLetterScale;
    public final float firstLetterXOffset;
    public final float firstLetterYOffset;
    public final float restTextScale;
    public final float restXOffset;
    public final float restYOffset;
    public final boolean centerText;
    /** Z-offsets for the bold and shadow text passes. */
    public final float boldZOffset;
    public final float shadowZOffset;

    /**
     * Stores every array and list reference as given, so the arrays built in compute become the
     * instance's own fields.
     */
    private BroadcastTextLayout(class_2960 texture, int capColor, int[] maxLines, int[] lineHeights,
                                float[] startXs, float[] startYs,
                                List<List<String>> blockLines, int blocksToRender, int partsLength,
                                boolean wanted, boolean shortType,
                                float firstLetterScale, float firstLetterXOffset, float firstLetterYOffset,
                                float restTextScale, float restXOffset, float restYOffset, boolean centerText,
                                float boldZOffset, float shadowZOffset) {
        this.texture = texture;
        this.capColor = capColor;
        this.maxLines = maxLines;
        this.lineHeights = lineHeights;
        this.startXs = startXs;
        this.startYs = startYs;
        this.blockLines = blockLines;
        this.blocksToRender = blocksToRender;
        this.partsLength = partsLength;
        this.wanted = wanted;
        this.shortType = shortType;
        this.firstLetterScale = firstLetterScale;
        this.firstLetterXOffset = firstLetterXOffset;
        this.firstLetterYOffset = firstLetterYOffset;
        this.restTextScale = restTextScale;
        this.restXOffset = restXOffset;
        this.restYOffset = restYOffset;
        this.centerText = centerText;
        this.boldZOffset = boldZOffset;
        this.shadowZOffset = shadowZOffset;
    }

    // ── Factory ──────────────────────────────────────────────────────────────

    /**
     * Returns a cached (or freshly computed) layout.
     * @param text            raw broadcast text
     * @param type            one of "green", "violet", "wanted", "short"; anything else is treated as red
     * @param maxLinesOverride line limit for single-part text (negative = use default)
     * @param tr              font renderer for text measurement
     */
    public static BroadcastTextLayout get(String text, String type, int maxLinesOverride, class_327 tr) {
        // NUL separators keep the parts apart so that different type/override/text combinations
        // cannot join into the same key. A null type yields the key text "null" here, but
        // compute's switch then throws NullPointerException on it.
        String key = type + "\0" + maxLinesOverride + "\0" + text;
        BroadcastTextLayout cached = CACHE.get(key);
        if (cached != null) return cached;
        BroadcastTextLayout computed = compute(text, type, maxLinesOverride, tr);
        // Two callers missing on the same key at once may each compute; the later put simply
        // replaces an equal layout.
        CACHE.put(key, computed);
        return computed;
    }

    /**
     * Each call allocates fresh per-type arrays inside the switch, so later edits such as
     * startXs[0] change only this layout.
     */
    private static BroadcastTextLayout compute(String text, String type, int maxLinesOverride, class_327 tr) {
        // String.split drops trailing empty strings, so "a/" gives one part and takes the
        // single-part path, while "/" gives zero parts and yields no blocks at all.
        String[] parts = text.split("/");

        // ── Default per-type configuration ───────────────────────────────────
        class_2960 texture;
        int capColor;
        int[] maxLines;
        int[] lineHeights;
        float[] startXs;
        float[] startYs;


        switch (type) {
            case "green" -> {
                texture = TEX_GREEN;  capColor = 0x114B19;
                maxLines    = new int[]{17,4,4}; lineHeights = new int[]{11,11,11};
                startXs     = new float[]{-65,-65,-65};    startYs = new float[]{-81,-25,27};
            }
            case "violet" -> {
                texture = TEX_VIOLET; capColor = 0x4B114B;
                maxLines    = new int[]{17,4,4};  lineHeights = new int[]{11,11,11};
                startXs     = new float[]{-65,-65,-65};    startYs = new float[]{-98,-51,8};
            }
            case "wanted" -> {
                texture = TEX_WANTED; capColor = 0;
                maxLines    = new int[]{2,2};   lineHeights = new int[]{11,11};
                startXs     = new float[]{-75,-75}; startYs = new float[]{-110,70};
            }
            case "short" -> {
                texture = TEX_SHORT; capColor = 0x403E36;
                maxLines    = new int[]{7};      lineHeights = new int[]{11};
                startXs     = new float[]{-65};   startYs    = new float[]{10};
            }
            // Any type not matched above, including an empty string, gets the red texture and its
            // three-block layout.
            default -> {
                texture = TEX_RED;   capColor = 0x4B1911;
                maxLines    = new int[]{17,4,4};  lineHeights = new int[]{11,11,11};
                startXs     = new float[]{-75,-75,-75};   startYs = new float[]{-98,-51,8};
            }
        }

        int numBlocks = maxLines.length;
        List<List<String>> blockLines = new ArrayList<>();

        // Sums the per-block limits to get the single-part line budget, for example 17 + 4 + 4 =
        // 25 for the three-block types.
        int continuousMaxLines = 0;
        for (int ml : maxLines) continuousMaxLines += ml;

        if (parts.length == 1) {
            // Single-part: wrap the full text into one continuous block
            if (maxLinesOverride >= 0) continuousMaxLines = maxLinesOverride;
            // The arrays shrink to one block that uses the first block's line height and start
            // position.
            maxLines = new int[]{continuousMaxLines};
            lineHeights = new int[]{lineHeights[0]};
            startXs = new float[]{startXs[0]};
            startYs = new float[]{startYs[0]};

            List<String> allLines = wrapText(parts[0].trim(), MAX_WIDTH_PX, tr);
            List<String> thisBlock = new ArrayList<>();
            for (int l = 0; l < continuousMaxLines && l < allLines.size(); l++) {
                thisBlock.add(allLines.get(l));
            }
            blockLines.add(thisBlock);

        } else {
            // Multi-part: each part maps to one block
            int maxParts = Math.min(parts.length, numBlocks);
            // Parts beyond the block count are ignored, so "a/b/c/d" with a three-block type
            // renders a, b and c. These blocks are not cut to maxLines here.
            for (int b = 0; b < maxParts; b++) {
                blockLines.add(wrapText(parts[b].trim(), MAX_WIDTH_PX, tr));
            }
        }

        // 1 for single-part text, otherwise at most the type's block count, and 0 when the text
        // split into no parts.
        int blocksToRender = blockLines.size();

        // ── Type-specific rendering hints ─────────────────────────────────
        float firstLetterScale = 1.5f;
        float firstLetterXOffset = 0f;
        float firstLetterYOffset = -3f;
        float restTextScale = 1f;
        float restXOffset = 0f;
        float restYOffset = 0f;
        float boldZOffset = 0.0001f;
        float shadowZOffset = -0.0005f;
        boolean centerText = false;

        boolean wanted = "wanted".equals(type);
        if (wanted) {
            // The guard covers the zero-part case, for example text "/", where parts[0] does not
            // exist.
            String firstPart = parts.length > 0 ? parts[0].trim() : "";
            // Matches the first part exactly after trimming; any other wanted heading keeps the
            // defaults.
            if (firstPart.equals("Розыск") || firstPart.equals("Пропавший")) {
                capColor = 0x2C1202;
                firstLetterScale = 4.5f;
                firstLetterXOffset = 0f;
                firstLetterYOffset = 0f;
                // Index 0 exists in both paths, because the single-part branch rebuilt the arrays
                // with one element.
                startXs[0] = -70f;
                startYs[0] = -120f;
                restTextScale = 3f;
                restXOffset = -4f;
                restYOffset = 10f;
                centerText = true;
                // For the first heading the rest offset ends at -4 - 5 = -9; for the second it
                // stays -4.
                if (firstPart.equals("Розыск")) restXOffset -= 5f;
                boldZOffset = 0.01f;
                shadowZOffset = -0.01f;
            }
        }

        // partsLength records the raw part count, which can exceed blocksToRender when extra parts
        // were dropped.
        return new BroadcastTextLayout(
                texture, capColor,
                maxLines, lineHeights,
                startXs, startYs,
                blockLines, blocksToRender, parts.length,
                wanted, "short".equals(type),
                firstLetterScale, firstLetterXOffset, firstLetterYOffset,
                restTextScale, restXOffset, restYOffset, centerText,
                boldZOffset, shadowZOffset
        );
    }

    // ── Text wrapping ("^" starts a new paragraph) ───────────────────────────

    private static List<String> wrapText(String text, int maxWidth, class_327 renderer) {
        List<String> lines = new ArrayList<>();
        // split drops trailing empties, so "a^" gives one paragraph, while "a^^b" gives "a", ""
        // and "b".
        String[] paragraphs = text.split("\\^");

        for (String para : paragraphs) {
            // An empty paragraph between two carets becomes a blank line that still uses up one
            // line of the block.
            if (para.isEmpty()) { lines.add(""); continue; }
            String[] words = para.split(" ");
            StringBuilder currentLine = new StringBuilder();
            for (String word : words) {
                // Runs of spaces produce empty words that are skipped. A paragraph of only spaces
                // therefore adds no line, unlike an empty one.
                if (word.isEmpty()) continue;
                String candidate = currentLine.length() > 0 ? currentLine + " " + word : word;
                // Accepts the candidate while its measured width stays within maxWidth, 150 px
                // from compute.
                if (renderer.method_1727(candidate) <= maxWidth) {
                    currentLine = new StringBuilder(candidate);
                } else {
                    // A word that alone exceeds the width is never split. It starts a new line and
                    // is flushed as its own overlong line when the next word arrives or the
                    // paragraph ends.
                    if (currentLine.length() > 0) lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                }
            }
            // Flushes the last partial line of the paragraph, which the loop only emits on
            // overflow.
            if (currentLine.length() > 0) lines.add(currentLine.toString());
        }
        return lines;
    }
}
