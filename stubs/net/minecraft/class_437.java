// Stand-in for the game (Minecraft 1.21.1, intermediary names): Screen. init lays it out for a
// client and a window size; a click goes to the first widget under the mouse. A key goes to the
// focused widget first; Tab and the arrows move the focus on to the next widget.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    private final List<class_4185> children = new ArrayList<>();
    private class_4185 focused;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_4185> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25395(class_4185 focused) { this.focused = focused; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}

    protected void method_57734(float delta) {}

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { method_57734(delta); }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4185 child : children) child.method_25394(context, mouseX, mouseY, delta);
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keyCode == GLFW.GLFW_KEY_TAB || keyCode >= GLFW.GLFW_KEY_RIGHT && keyCode <= GLFW.GLFW_KEY_UP) {
            focused = children.isEmpty() ? null : children.get((children.indexOf(focused) + 1) % children.size());
        }
        return false;
    }

    public boolean method_25400(char chr, int modifiers) { return false; }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_4185 child : children) if (child.method_25402(mouseX, mouseY, button)) return true;
        return false;
    }
}
