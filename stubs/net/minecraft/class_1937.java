// Stand-in for Minecraft's World (class_1937): one block state per position, air elsewhere,
// from bottom -64 up to top 320.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores block states by position, air elsewhere, and ignores flags and height limits, unlike
 * Minecraft.
 */
public class class_1937 {
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final boolean client;

    protected class_1937(boolean client) {
        this.client = client;
    }

    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, class_2246.AIR.method_9564());
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (method_8320(pos) == state) {
            return false;
        }
        if (state.method_26215()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        return true;
    }

    public boolean method_8608() {
        return client;
    }

    public int method_31607() {
        return -64;
    }

    public int method_31600() {
        return 320;
    }
}
