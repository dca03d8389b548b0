// Stand-in for Minecraft's ClientPlayerEntity (class_746).
package net.minecraft;

/**
 * Game mode comes from the client's interaction manager.
 */
public class class_746 extends class_1657 {
    private final class_310 client;

    public class_746(class_310 client, class_638 world) {
        super(world);
        this.client = client;
    }

    @Override
    protected class_1934 gameMode() {
        return client.interactionManager.getGameMode();
    }
}
