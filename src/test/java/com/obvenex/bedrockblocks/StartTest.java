/*
 * Starts the game through Main.main with no config file and checks what the mod's entrypoint does:
 * the load line it prints, the allow, deny and border blocks and items it registers under the
 * bedrock namespace, the default config value it writes, and where its items go in the OPERATOR
 * creative tab. startGame swaps System.out for a buffer only around Main.main and restores it in a
 * finally block, so output holds just the start-up text.
 */
package com.obvenex.bedrockblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2544;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in game with no config file; the loader calls the mod's entrypoint. */
class StartTest {
    @TempDir
    static Path gameDir;

    private static String output;

    @BeforeAll
    static void startGame() {
        System.setProperty("fabric.gameDir", gameDir.toString());
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes every print reach the buffer before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        output = captured.toString();
    }

    @Test
    void gameStartRunsTheModEntrypoint() {
        assertTrue(output.startsWith("[Bedrock Blocks] 0.2.27 annotation-crashfix loaded"), output);
    }

    @Test
    void registersUnbreakableBlocksWithTheirItems() {
        // Each registered item must place the same block registered under that name; hardness -1
        // and no drops make all three unbreakable, and only border is a class_2544.
        for (String name : List.of("allow", "deny", "border")) {
            class_2960 id = class_2960.method_60655("bedrock", name);
            class_2248 block = class_7923.field_41175.get(id);
            assertSame(block, ((class_1747) class_7923.field_41178.get(id)).method_7711());
            assertEquals(name.equals("border"), block instanceof class_2544);
            assertEquals(-1.0F, block.settings.hardness);
            assertTrue(block.settings.dropsNothing);
        }
    }

    @Test
    void writesTheMissingConfigValue() throws Exception {
        String config = Files.readString(gameDir.resolve("config/bedrock-blocks.properties"));
        assertTrue(config.contains("allow_adventure_mode_use_allow_blocks=true"), config);
    }

    @Test
    void listsTheItemsRightAfterTheRepeatingCommandBlock() {
        List<class_1792> entries = class_7706.OPERATOR.buildEntries();
        // The next four entries after this anchor must be the three mod items and then the item
        // that came after it in vanilla order, the command block minecart.
        int anchor = entries.indexOf(class_1802.field_8468);
        assertEquals(
            List.of(BedrockJavaBlocks.ALLOW_ITEM, BedrockJavaBlocks.DENY_ITEM, BedrockJavaBlocks.BORDER_ITEM, class_1802.COMMAND_BLOCK_MINECART),
            entries.subList(anchor + 1, anchor + 5)
        );
    }
}
