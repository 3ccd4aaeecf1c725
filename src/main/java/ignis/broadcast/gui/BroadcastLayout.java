/*
 * Fixed text and image placement for each broadcast type: a layout holds index-aligned arrays with
 * one entry per text block, plus an image rectangle that is non-zero only for the "wanted" type.
 */
package ignis.broadcast.gui;

public final class BroadcastLayout {

    /**
     * Entry i of maxLines, lineHeights, startXs and startYs all describe text block i, so the four
     * arrays must keep the same length.
     */
    public final int[]   maxLines;
    public final int[]   lineHeights;
    public final int[]   startXs;
    public final int[]   startYs;
    public final float   imageX, imageY, imageW, imageH;

    private BroadcastLayout(int[] maxLines, int[] lineHeights, int[] startXs,
                             int[] startYs, float imageX, float imageY,
                             float imageW,  float imageH) {
        this.maxLines    = maxLines;
        this.lineHeights = lineHeights;
        this.startXs     = startXs;
        this.startYs     = startYs;
        this.imageX      = imageX;
        this.imageY      = imageY;
        this.imageW      = imageW;
        this.imageH      = imageH;
    }

    /**
     * Sums the per-block line limits, e.g. 17 + 4 + 4 = 25 for green, violet and the default, and
     * 2 + 2 = 4 for wanted.
     */
    public int continuousMaxLines() {
        int total = 0;
        for (int m : maxLines) total += m;
        return total;
    }

    /**
     * Any unrecognised type, including "red", falls through to the default layout; a null type
     * throws NullPointerException from the string switch.
     */
    public static BroadcastLayout forType(String type) {
        return switch (type) {

            case "wanted" -> new BroadcastLayout(
                new int[]{2, 2},
                new int[]{11, 11},
                new int[]{-75, -75},
                new int[]{-110, 70},
                -59f, -70f, 129f, 129f
            );

            case "short" -> new BroadcastLayout(
                new int[]{7},
                new int[]{11},
                new int[]{-65},
                new int[]{10},
                0, 0, 0, 0
            );

            case "green" -> new BroadcastLayout(
                new int[]{17, 4, 4},
                new int[]{11, 11, 11},
                new int[]{-65, -65, -65},
                new int[]{-81, -25, 27},
                0, 0, 0, 0
            );

            case "violet" -> new BroadcastLayout(
                new int[]{17, 4, 4},
                new int[]{11, 11, 11},
                new int[]{-65, -65, -65},
                new int[]{-98, -51, 8},
                0, 0, 0, 0
            );

            default -> new BroadcastLayout(
                new int[]{17, 4, 4},
                new int[]{11, 11, 11},
                new int[]{-75, -75, -75},
                new int[]{-98, -51, 8},
                0, 0, 0, 0
            );
        };
    }
}
