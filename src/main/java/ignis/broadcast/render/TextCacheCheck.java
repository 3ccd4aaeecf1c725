/*
 * Checks that the per-line texts cached in a BroadcastTextLayout equal texts rebuilt from the
 * layout's current line strings. check walks each rendered block and rebuilds either a drop-cap
 * split (first character plus rest) or a whole-line pair of main and shadow texts. It compares
 * each against the cached LineTexts through same, which also compares the glyph sequence produced
 * by ordered. Results go into static counters shared by every call.
 */
package ignis.broadcast.render;

import ignis.broadcast.VotiveBroadcastClientMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5251;

/**
 * Rebuilds each rendered line's texts and compares them with the cached ones in the layout,
 * logging the running match/mismatch counts every 4096 checked lines.
 */
public final class TextCacheCheck {
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property is
     * set to "true", ignoring case.
     */
    public static final boolean ENABLED = Boolean.getBoolean("votivebroadcast.textCacheCheck");

    /**
     * Running totals kept for the life of the class; lastReport holds the total at the previous
     * log line.
     */
    private static long matched;
    private static long mismatched;
    private static long lastReport;

    private TextCacheCheck() {}

    public static void check(BroadcastTextLayout layout, class_327 textRenderer) {
        for (int b = 0; b < layout.blocksToRender; b++) {
            List<String> lines = layout.blockLines.get(b);
            BroadcastTextLayout.LineTexts[] cached = layout.lineTexts[b];
            boolean first = layout.wanted ? b == 0 : layout.partsLength > 1 || b == 0;
            // Only lines that fit are compared: maxLines 3 with 5 lines gives shown 3.
            int shown = Math.min(layout.maxLines[b], lines.size());

            // A length mismatch skips the per-line loop and is counted once below. Otherwise the
            // loop stops at the first failing line, which counts as the block's only mismatch, and
            // later lines go unchecked.
            boolean blockOk = cached.length == shown;
            for (int i = 0; blockOk && i < shown; i++) {
                String line = lines.get(i);
                BroadcastTextLayout.LineTexts cachedPart = cached[i];
                if (line.isEmpty()) {
                    blockOk = cachedPart == null;
                } else if (i == 0 && first) {
                    // The line is non-empty here, so substring(0, 1) cannot throw, though rest may
                    // be empty.
                    String firstChar = line.substring(0, 1);
                    class_2561 freshFirst = class_2561.method_43470(firstChar)
                        .method_27694(style -> style.method_27703(class_5251.method_27717(layout.capColor)));
                    class_2561 freshFirstShadow = class_2561.method_43470(BroadcastTextLayout.stripMCFormatting(firstChar))
                        .method_27694(style -> style.method_27703(class_5251.method_27717(12169630)));
                    String rest = line.substring(1);
                    blockOk = cachedPart != null
                        && cachedPart.dropCap
                        && same(freshFirst, cachedPart.firstText, textRenderer)
                        && same(freshFirstShadow, cachedPart.firstShadow, textRenderer)
                        && rest.equals(cachedPart.rest)
                        && textRenderer.method_1727(rest) == textRenderer.method_1727(cachedPart.rest);
                    // A one-character line leaves rest empty, and then the cached restText must be
                    // null.
                    if (blockOk && !rest.isEmpty()) {
                        class_2561 freshRest = class_2561.method_43470(rest)
                            .method_27694(style -> style.method_27703(class_5251.method_27717(0)));
                        class_2561 freshRestShadow = class_2561.method_43470(BroadcastTextLayout.stripMCFormatting(rest))
                            .method_27694(style -> style.method_27703(class_5251.method_27717(12169630)));
                        blockOk = same(freshRest, cachedPart.restText, textRenderer)
                            && same(freshRestShadow, cachedPart.restShadow, textRenderer);
                    } else if (blockOk) {
                        blockOk = cachedPart.restText == null;
                    }
                } else {
                    // Entries flagged dropCap fail in this branch even if their texts would match.
                    String shadowLine = BroadcastTextLayout.stripMCFormatting(line);
                    class_2561 freshShadow = class_2561.method_43470(shadowLine)
                        .method_27694(style -> style.method_27703(class_5251.method_27717(12169630)));
                    class_2561 freshText = class_2561.method_43470(line)
                        .method_27694(style -> style.method_27703(class_5251.method_27717(0)));
                    blockOk = cachedPart != null
                        && !cachedPart.dropCap
                        && shadowLine.equals(cachedPart.shadowLine)
                        && textRenderer.method_1727(shadowLine) == textRenderer.method_1727(cachedPart.shadowLine)
                        && same(freshShadow, cachedPart.lineShadow, textRenderer)
                        && same(freshText, cachedPart.lineText, textRenderer);
                }

                if (blockOk) {
                    matched++;
                } else {
                    mismatched++;
                }
            }

            // Counts the length-mismatch case, where the loop counted nothing.
            if (!blockOk && cached.length != shown) {
                mismatched++;
            }
        }

        long total = matched + mismatched;
        // One call can add many results, so a report fires once at least 4096 new results arrived
        // since the last, not exactly every 4096.
        if (total - lastReport >= 4096) {
            lastReport = total;
            VotiveBroadcastClientMod.LOGGER.info("[textCacheCheck] строк совпало {}, расхождений {}", matched, mismatched);
        }
    }

    /**
     * A null cached text always fails; otherwise equals, the glyph sequence and the method_27525
     * value must all agree.
     */
    private static boolean same(class_2561 fresh, class_2561 cached, class_327 textRenderer) {
        return cached != null
            && fresh.equals(cached)
            && ordered(fresh).equals(ordered(cached))
            && textRenderer.method_27525(fresh) == textRenderer.method_27525(cached);
    }

    /**
     * Record equality compares all three components, so Glyph lists compare element by element.
     */
    private record Glyph(int index, class_2583 style, int codePoint) {
    }

    private static List<Glyph> ordered(class_2561 text) {
        List<Glyph> out = new ArrayList<>();
        text.method_30937().accept((index, style, codePoint) -> {
            // Visited elements are collected in order; a null style throws here.
            out.add(new Glyph(index, Objects.requireNonNull(style), codePoint));
            return true;
        });
        return out;
    }
}
