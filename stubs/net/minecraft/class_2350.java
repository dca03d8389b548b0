// Stand-in for Minecraft's Direction (class_2350).
package net.minecraft;

/**
 * The six directions with their unit offsets.
 */
public enum class_2350 {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    final int offsetX;
    final int offsetY;
    final int offsetZ;

    class_2350(int offsetX, int offsetY, int offsetZ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }
}
