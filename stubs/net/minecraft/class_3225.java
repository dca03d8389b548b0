// Stand-in for Minecraft's ServerPlayerInteractionManager (class_3225). Use and attack fire
// Fabric API's callbacks first, then follow the vanilla rules: Adventure and Spectator can't
// place or break, Survival loses the placed item.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

/**
 * Handles server-side block use and breaking, gated by the stored game mode.
 */
public class class_3225 {
    private class_1934 field_14005 = class_1934.SURVIVAL;
    private final class_3222 field_14008;
    private final class_3218 field_14007;

    public class_3225(class_3222 player, class_3218 world) {
        field_14008 = player;
        field_14007 = world;
    }

    public class_1934 getGameMode() {
        return field_14005;
    }

    public void setGameMode(class_1934 gameMode) {
        field_14005 = gameMode;
    }

    public class_1269 interactBlock(class_1268 hand, class_3965 hitResult) {
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(field_14008, field_14007, hand, hitResult);
        if (result != class_1269.field_5811) {
            return result;
        }
        class_1799 stack = field_14008.getStackInHand(hand);
        if (field_14005.isBlockBreakingRestricted() || stack == null || !(stack.method_7909() instanceof class_1747 item)) {
            return class_1269.field_5811;
        }
        class_2338 pos = hitResult.method_17777().method_10093(hitResult.method_17780());
        // Placement only fills air with the default state, unlike Minecraft, which also replaces
        // replaceable blocks.
        if (!field_14007.method_8320(pos).method_26215() || !field_14007.method_8652(pos, item.method_7711().method_9564(), 3)) {
            return class_1269.field_5814;
        }
        if (field_14005 != class_1934.CREATIVE) {
            stack.method_7934(1);
        }
        return class_1269.field_5812;
    }

    /**
     * A start breaks the block at once, unlike Minecraft's timed Survival mining.
     */
    public void method_14263(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence) {
        if (action != class_2846.class_2847.START_DESTROY_BLOCK
            || AttackBlockCallback.EVENT.invoker().interact(field_14008, field_14007, class_1268.MAIN_HAND, pos, direction) != class_1269.field_5811) {
            return;
        }
        if (!field_14005.isBlockBreakingRestricted()) {
            method_14266(pos);
        }
    }

    public boolean method_14266(class_2338 pos) {
        if (field_14005.isBlockBreakingRestricted() || field_14007.method_8320(pos).method_26215()) {
            return false;
        }
        return field_14007.method_8652(pos, class_2246.AIR.method_9564(), 3);
    }
}
