// Stand-in for Minecraft's MinecraftServer: a player manager and a tick, after which Fabric
// API's END_SERVER_TICK event runs.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();

    public class_3324 method_3760() {
        return playerManager;
    }

    public void tick() {
        // Fabric API also fires START_SERVER_TICK before a tick, which this does not.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
