// Stand-in for Minecraft's GameMode (class_1934). Adventure and Spectator can't place or break blocks.
package net.minecraft;

public enum class_1934 {
    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int id;

    class_1934(int id) {
        this.id = id;
    }

    public int method_8379() {
        return id;
    }

    public boolean isBlockBreakingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }
}
