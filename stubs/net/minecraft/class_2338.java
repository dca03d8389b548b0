// Stand-in for Minecraft's BlockPos (class_2338).
package net.minecraft;

/**
 * An integer position that offsets to new positions.
 */
public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338 method_10093(class_2350 direction) {
        return new class_2338(method_10263() + direction.offsetX, method_10264() + direction.offsetY, method_10260() + direction.offsetZ);
    }

    public class_2338 method_10074() {
        return method_10093(class_2350.DOWN);
    }
}
