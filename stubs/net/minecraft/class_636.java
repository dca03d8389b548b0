// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636). Use and attack fire
// Fabric API's callbacks first; Adventure and Spectator can't use, attack or break blocks.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

/**
 * Answers client use and attack from the callbacks, else from the stored game mode.
 */
public class class_636 {
    private final class_310 field_3712;
    private class_1934 field_3719 = class_1934.SURVIVAL;

    public class_636(class_310 client) {
        field_3712 = client;
    }

    public class_1934 getGameMode() {
        return field_3719;
    }

    public void setGameMode(class_1934 gameMode) {
        field_3719 = gameMode;
    }

    public class_1269 interactBlock(class_1268 hand, class_3965 hitResult) {
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(field_3712.field_1724, field_3712.field_1687, hand, hitResult);
        if (result != class_1269.field_5811) {
            return result;
        }
        return field_3719.isBlockBreakingRestricted() ? class_1269.field_5811 : class_1269.field_5812;
    }

    public boolean method_2910(class_2338 pos, class_2350 direction) {
        class_1269 result = AttackBlockCallback.EVENT.invoker().interact(field_3712.field_1724, field_3712.field_1687, class_1268.MAIN_HAND, pos, direction);
        if (result != class_1269.field_5811) {
            return result == class_1269.field_5812;
        }
        return !field_3719.isBlockBreakingRestricted();
    }

    /**
     * Ignores pos and direction and tracks no mining progress, unlike Minecraft.
     */
    public boolean method_2902(class_2338 pos, class_2350 direction) {
        return !field_3719.isBlockBreakingRestricted();
    }
}
