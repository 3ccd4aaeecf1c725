// Stand-in for the game (Minecraft 1.21.1, intermediary names): TextureManager. Dynamic textures
// get a fresh id each, as in the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = dynamicIds.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_60655("minecraft", "dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    public class_1043 method_4619(class_2960 id) { return textures.get(id); }

    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
