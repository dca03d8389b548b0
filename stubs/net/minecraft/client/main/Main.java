// Stand-in for Minecraft's client entry point. Starting the game has the loader run every mod's
// "main" entrypoint once; main then prints the bedrock:* registry entries and the Operator
// Utilities tab, and exits.
package net.minecraft.client.main;

import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class Main {
    private static boolean started;

    private Main() {
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
    }

    public static void main(String[] args) {
        start();
        print("block", class_7923.field_41175);
        print("item", class_7923.field_41178);
        System.out.println("Operator Utilities: " + class_7706.OPERATOR.buildEntries());
    }

    private static void print(String kind, class_2378<?> registry) {
        for (Map.Entry<class_2960, ?> entry : registry.entries().entrySet()) {
            if (entry.getKey().namespace().equals("bedrock")) {
                System.out.println(kind + " " + entry.getKey() + " -> " + entry.getValue().getClass().getSimpleName());
            }
        }
    }
}
