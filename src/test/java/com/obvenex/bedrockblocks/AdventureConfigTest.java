package com.obvenex.bedrockblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game with Adventure use of Allow blocks turned off in the config. */
class AdventureConfigTest {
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
}
