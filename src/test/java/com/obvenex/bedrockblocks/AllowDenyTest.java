/*
 * Exercises the mod's Allow and Deny rules through the game's server and client interaction
 * managers. A rule block at y 60 sits below stone ground at y 64 in column x = 0, z = 0. Use aims
 * at the top face of GROUND, so a placed block lands at ABOVE (y 65). Each test gets a fresh
 * world, player and manager from instance fields, and placeGround puts the stone back first. put,
 * isAt and breakAt are shared with AdventureConfigTest and BorderTest.
 */
package com.obvenex.bedrockblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2846;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3965;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Placing and breaking through the stand-in interaction managers, with the mod's mixins applied. */
class AllowDenyTest {
    static final class_2338 GROUND = new class_2338(0, 64, 0);
    static final class_2338 ABOVE = new class_2338(0, 65, 0);
    static final class_2338 RULE_BLOCK = new class_2338(0, 60, 0);
    /**
     * A hit on the up face of GROUND; placing through it puts the block one higher, at ABOVE.
     */
    static final class_3965 ON_GROUND = new class_3965(GROUND, class_2350.UP);

    @TempDir
    static Path gameDir;

    private final class_3218 world = new class_3218();
    private final class_3222 player = new class_3222(world);
    /**
     * Belongs to player; setGameMode on it changes the mode that the player's checks see.
     */
    private final class_3225 manager = player.interactionManager;

    @BeforeAll
    static void startGame() {
        // Must be set before Main.start() so the loader resolves its game and config folders
        // inside the temporary directory.
        System.setProperty("fabric.gameDir", gameDir.toString());
        Main.start();
    }

    @BeforeEach
    void placeGround() {
        put(world, GROUND, class_2246.STONE);
    }

    /**
     * Takes Object and casts to class_2248, so a non-block argument fails with ClassCastException;
     * flag 3 is passed straight to method_8652.
     */
    static void put(class_1937 world, class_2338 pos, Object block) {
        world.method_8652(pos, ((class_2248) block).method_9564(), 3);
    }

    static boolean isAt(class_1937 world, class_2338 pos, Object block) {
        return world.method_8320(pos).method_27852((class_2248) block);
    }

    static void breakAt(class_3225 manager, class_2338 pos) {
        // Sends only a single START_DESTROY_BLOCK action from the up face, so each test sees what
        // that one call does.
        manager.method_14263(pos, class_2846.class_2847.START_DESTROY_BLOCK, class_2350.UP, 320, 0);
    }

    private class_1799 hold(Object item) {
        // A full 64, so the count checks can tell one item used (63) from none (64).
        class_1799 stack = new class_1799((class_1792) item, 64);
        player.setStackInHand(class_1268.MAIN_HAND, stack);
        return stack;
    }

    @Test
    void onlyCreativePlayersPlaceTheSpecialBlocks() {
        hold(BedrockJavaBlocks.ALLOW_ITEM);
        // A new manager's mode refuses the Allow item with FAIL, and ABOVE stays empty.
        assertEquals(class_1269.field_5814, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        assertTrue(world.method_8320(ABOVE).method_26215());

        manager.setGameMode(class_1934.CREATIVE);
        // The same use in Creative returns SUCCESS and places Allow at ABOVE.
        assertEquals(class_1269.field_5812, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        assertTrue(isAt(world, ABOVE, BedrockJavaBlocks.ALLOW_BLOCK));
    }

    @Test
    void denyBelowStopsSurvivalButNotCreative() {
        // Deny sits in the same column below GROUND.
        put(world, RULE_BLOCK, BedrockJavaBlocks.DENY_BLOCK);
        hold(class_1802.STONE);
        assertEquals(class_1269.field_5814, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        breakAt(manager, GROUND);
        assertFalse(manager.method_14266(GROUND));
        assertTrue(isAt(world, GROUND, class_2246.STONE));
        assertTrue(world.method_8320(ABOVE).method_26215());

        manager.setGameMode(class_1934.CREATIVE);
        // Creative ignores Deny: the same use succeeds and the same break clears GROUND.
        assertEquals(class_1269.field_5812, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        breakAt(manager, GROUND);
        assertTrue(world.method_8320(GROUND).method_26215());
    }

    @Test
    void adventurePlayersBuildAboveAllow() {
        put(world, RULE_BLOCK, BedrockJavaBlocks.ALLOW_BLOCK);
        manager.setGameMode(class_1934.ADVENTURE);
        class_1799 stack = hold(class_1802.STONE);
        // No config file is written here, so the option keeps its default (StartTest sees it
        // written as true) and Adventure may build above Allow.
        assertEquals(class_1269.field_5812, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        assertTrue(isAt(world, ABOVE, class_2246.STONE));
        // One stone is taken from the 64 held, leaving 63.
        assertEquals(63, stack.getCount());
        breakAt(manager, ABOVE);
        assertTrue(world.method_8320(ABOVE).method_26215());
        // After the place and break, the manager must still report Adventure.
        assertEquals(class_1934.ADVENTURE, manager.getGameMode());

        // The client has its own world (field_1687), player (field_1724) and manager, so the rule
        // block and ground are put there again.
        class_310 client = new class_310();
        put(client.field_1687, RULE_BLOCK, BedrockJavaBlocks.ALLOW_BLOCK);
        put(client.field_1687, GROUND, class_2246.STONE);
        client.interactionManager.setGameMode(class_1934.ADVENTURE);
        client.field_1724.setStackInHand(class_1268.MAIN_HAND, new class_1799(class_1802.STONE, 1));
        assertEquals(class_1269.field_5812, client.interactionManager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        // Both client break calls on GROUND from above must return true above Allow.
        assertTrue(client.interactionManager.method_2910(GROUND, class_2350.UP));
        assertTrue(client.interactionManager.method_2902(GROUND, class_2350.UP));
        assertEquals(class_1934.ADVENTURE, client.interactionManager.getGameMode());
    }

    @Test
    void adventurePlayersStayRefusedWithoutAllowBelow() {
        manager.setGameMode(class_1934.ADVENTURE);
        hold(class_1802.STONE);
        // Without Allow below, an Adventure use gives PASS and the later break leaves the stone.
        assertEquals(class_1269.field_5811, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        breakAt(manager, GROUND);
        assertTrue(isAt(world, GROUND, class_2246.STONE));
        assertTrue(world.method_8320(ABOVE).method_26215());
    }

    @Test
    void aStackWithoutABlockItemPassesToVanilla() {
        put(world, RULE_BLOCK, BedrockJavaBlocks.DENY_BLOCK);
        // DEBUG_STICK is not a block item, so even above Deny the use returns PASS and the stack
        // stays at 64.
        class_1799 stack = hold(class_1802.DEBUG_STICK);
        assertEquals(class_1269.field_5811, manager.interactBlock(class_1268.MAIN_HAND, ON_GROUND));
        assertEquals(64, stack.getCount());
    }
}
