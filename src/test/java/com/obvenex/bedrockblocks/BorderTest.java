/*
 * Tests the Border block: moves into a column holding one are clipped short of it, the end-of-tick
 * handler moves players out of such columns, and the mod's column cache follows block changes
 * without keeping worlds alive. Each test gets a fresh world and player; placeBorder puts one
 * Border block high in column x = 3, z = 0 and places the player at (0.5, 64, 0.5), three blocks
 * west of it. walkEast's five one-block steps would reach 5.5 with no border, so a result above 5
 * means the column was crossed.
 */
package com.obvenex.bedrockblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.nio.file.Path;

import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Border columns in the stand-in game: movement clipping, the end-of-tick push-back and the column cache. */
class BorderTest {
    // The only Border block of column x = 3, z = 0, far above the players.
    static final class_2338 BORDER = new class_2338(3, 300, 0);
    /**
     * The column's west face at x = 3, less 0.31 and a 0.02 margin: 3 - 0.33 = 2.67.
     */
    static final double STOP_X = 3 - 0.31 - 0.02;

    @TempDir
    static Path gameDir;

    private final class_3218 world = new class_3218();
    private final class_3222 player = new class_3222(world);

    @BeforeAll
    static void startGame() {
        System.setProperty("fabric.gameDir", gameDir.toString());
        Main.start();
    }

    @BeforeEach
    void placeBorder() {
        AllowDenyTest.put(world, BORDER, BedrockJavaBlocks.BORDER_BLOCK);
        player.method_5859(0.5, 64, 0.5);
    }

    private static double walkEast(class_1297 entity) {
        for (int step = 0; step < 5; step++) {
            entity.move(new class_243(1, 0, 0));
        }
        return entity.method_23317();
    }

    @Test
    void playersStopShortOfABorderColumn() {
        assertEquals(STOP_X, walkEast(player), 0.01);

        // After the stop, moves that stay out of the column keep their full length: z goes from
        // 0.5 to 1.5, y from 64 to 63, then x goes back by exactly 1.
        player.move(new class_243(0, -1, 1));
        assertEquals(1.5, player.method_23321(), 1.0E-9);
        assertEquals(63, player.method_23318(), 1.0E-9);
        player.move(new class_243(-1, 0, 0));
        assertEquals(STOP_X - 1, player.method_23317(), 0.01);
    }

    @Test
    void spectatorsCreativeClientsAndCreativeOperatorsPass() {
        player.interactionManager.setGameMode(class_1934.SPECTATOR);
        assertTrue(walkEast(player) > 5);

        // A Creative player without permission is still clipped; raising permissionLevel to 2 lets
        // the same player through.
        class_3222 creative = new class_3222(world);
        creative.interactionManager.setGameMode(class_1934.CREATIVE);
        assertEquals(STOP_X, walkEast(creative), 0.01);
        creative.permissionLevel = 2;
        assertTrue(walkEast(creative) > 5);

        // A Creative client player passes without any permission level set.
        class_310 client = new class_310();
        AllowDenyTest.put(client.field_1687, BORDER, BedrockJavaBlocks.BORDER_BLOCK);
        client.interactionManager.setGameMode(class_1934.CREATIVE);
        client.field_1724.method_5859(0.5, 64, 0.5);
        assertTrue(walkEast(client.field_1724) > 5);
    }

    @Test
    void theServerTickMovesPlayersOutOfBorderColumns() {
        MinecraftServer server = new MinecraftServer();
        // Players must be in the server's player list for the end-of-tick handler to see them.
        server.method_3760().method_14571().add(player);
        // This first tick sees the player outside the column; after it is moved inside, the next
        // tick returns it to (0.5, 64).
        server.tick();
        player.method_5859(3.5, 70, 0.5);
        // The push-back must also reset this fall distance of 5 to 0.
        player.field_6017 = 5;
        server.tick();
        assertEquals(0.5, player.method_23317());
        assertEquals(64, player.method_23318());
        assertEquals(0, player.field_6017);

        class_3222 newcomer = new class_3222(world);
        newcomer.method_5859(3.5, 64, 0.5);
        server.method_3760().method_14571().add(newcomer);
        server.tick();
        // A newcomer first seen inside the column has no earlier spot and ends one block east, at
        // x 4.5.
        assertEquals(4.5, newcomer.method_23317());

        class_3222 operator = new class_3222(world);
        operator.interactionManager.setGameMode(class_1934.CREATIVE);
        operator.permissionLevel = 2;
        operator.method_5859(3.5, 64, 0.5);
        server.method_3760().method_14571().add(operator);
        server.tick();
        // A Creative operator inside the column is left where it is.
        assertEquals(3.5, operator.method_23317());
    }

    @Test
    void removingTheBorderBlockOpensTheColumn() {
        assertEquals(STOP_X, walkEast(player), 0.01);
        // Setting air at BORDER must reopen the column at once, so cached column data cannot
        // outlive the block.
        world.method_8652(BORDER, class_2246.AIR.method_9564(), 3);
        assertTrue(walkEast(player) > 5);
    }

    @Test
    void theColumnCacheLetsGoOfWorldsNoLongerUsed() throws InterruptedException {
        class_3218 other = new class_3218();
        AllowDenyTest.put(other, BORDER, BedrockJavaBlocks.BORDER_BLOCK);
        // One walk in the other world makes the cache hold an entry for it; the weak reference
        // then shows the world can still be collected.
        assertEquals(STOP_X, walkEast(new class_3222(other)), 0.01);
        WeakReference<class_3218> released = new WeakReference<>(other);
        other = null;
        // Up to 50 rounds of GC with 10 ms pauses, stopping early once the world is gone.
        for (int attempt = 0; attempt < 50 && released.get() != null; attempt++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(released.get());
    }
}
