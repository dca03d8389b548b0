// Stand-in for Minecraft's ServerPlayerEntity (class_3222).
package net.minecraft;

/**
 * Takes its game mode from its interaction manager.
 */
public class class_3222 extends class_1657 {
    public final class_3225 interactionManager;

    public class_3222(class_3218 world) {
        super(world);
        interactionManager = new class_3225(this, world);
    }

    @Override
    protected class_1934 gameMode() {
        return interactionManager.getGameMode();
    }
}
