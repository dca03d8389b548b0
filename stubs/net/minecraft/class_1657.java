// Stand-in for Minecraft's PlayerEntity (class_1657). Its game-mode answers come from the game
// mode that its interaction manager holds.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1657 extends class_1297 {
    public int permissionLevel;

    private final Map<class_1268, class_1799> stacks = new EnumMap<>(class_1268.class);

    protected class_1657(class_1937 world) {
        super(world);
    }

    protected abstract class_1934 gameMode();

    @Override
    public boolean method_7325() {
        return gameMode() == class_1934.SPECTATOR;
    }

    public boolean method_68878() {
        return gameMode() == class_1934.CREATIVE;
    }

    public boolean method_7294() {
        return !gameMode().isBlockBreakingRestricted();
    }

    public boolean method_7338() {
        return method_68878() && permissionLevel >= 2;
    }

    /**
     * Returns null for a hand never set, where Minecraft gives an empty stack.
     */
    public class_1799 getStackInHand(class_1268 hand) {
        return stacks.get(hand);
    }

    public void setStackInHand(class_1268 hand, class_1799 stack) {
        stacks.put(hand, stack);
    }
}
