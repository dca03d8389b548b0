/*
 * Checks that a config file written before start-up is kept as written, and that with
 * allow_adventure_mode_use_allow_blocks=false an Adventure player gets no building rights from an
 * Allow block. startGame writes the file into a temporary game directory and sets fabric.gameDir
 * before Main.start(), because the loader builds the config folder from that property. The test
 * then sets up matching server and client worlds and checks use and breaking on both sides.
 */
package com.obvenex.bedrockblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game with Adventure use of Allow blocks turned off in the config. */
class AdventureConfigTest {
    /**
     * This is the whole file content, and keepsTheExistingConfigValue compares it exactly, so
     * start-up must not rewrite a file that already holds this key.
     */
    private static final String CONFIG = "allow_adventure_mode_use_allow_blocks=false\n";

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startGame() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bedrock-blocks.properties"), CONFIG);
        System.setProperty("fabric.gameDir", gameDir.toString());
        Main.start();
    }

    @Test
    void keepsTheExistingConfigValue() throws Exception {
        assertEquals(CONFIG, Files.readString(gameDir.resolve("config/bedrock-blocks.properties")));
    }

    @Test
    void adventurePlayersAreRefusedAboveAllow() {
        class_3222 player = new class_3222(new class_3218());
        class_310 client = new class_310();
        // Both the server world and the client world get Allow at y 60 and stone ground at y 64,
        // so server and client checks see the same column.
        for (var world : new net.minecraft.class_1937[]{player.method_73183(), client.field_1687}) {
            AllowDenyTest.put(world, AllowDenyTest.RULE_BLOCK, BedrockJavaBlocks.ALLOW_BLOCK);
            AllowDenyTest.put(world, AllowDenyTest.GROUND, class_2246.STONE);
        }
        player.interactionManager.setGameMode(class_1934.ADVENTURE);
        client.interactionManager.setGameMode(class_1934.ADVENTURE);
        player.setStackInHand(class_1268.MAIN_HAND, new class_1799(class_1802.STONE, 1));

        // PASS here, where AllowDenyTest gets SUCCESS with the option on, shows that Allow gave
        // the Adventure player no right to place.
        assertEquals(class_1269.field_5811, player.interactionManager.interactBlock(class_1268.MAIN_HAND, AllowDenyTest.ON_GROUND));
        AllowDenyTest.breakAt(player.interactionManager, AllowDenyTest.GROUND);
        assertTrue(AllowDenyTest.isAt(player.method_73183(), AllowDenyTest.GROUND, class_2246.STONE));
        // The client must refuse too: method_2910 on GROUND from above returns false here, but
        // AllowDenyTest expects true when the option is on.
        assertFalse(client.interactionManager.method_2910(AllowDenyTest.GROUND, class_2350.UP));
    }
}
