// Stand-in for the game (Minecraft 1.21.1, intermediary names): VertexConsumerProvider. Immediate
// has no GPU behind it: it keeps the texture of each layer asked for and counts the vertices sent.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    final class class_4598 implements class_4597, class_4588 {
        public final List<class_2960> textures = new ArrayList<>();
        public int vertices;

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            textures.add(layer.texture());
            return this;
        }

        @Override
        public class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override public class_4588 method_22915(float red, float green, float blue, float alpha) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22922(int overlay) { return this; }
        @Override public class_4588 method_60803(int light) { return this; }
        @Override public class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) { return this; }
    }
}
