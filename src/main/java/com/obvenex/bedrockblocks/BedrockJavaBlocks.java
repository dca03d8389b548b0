/*
 * Registers three special blocks named allow, deny and border, each with a matching block item,
 * and enforces the rules tied to them. Looking down a block column for the nearest Allow or Deny
 * block decides whether a player may place or break there, and border columns act as solid walls
 * against player movement. Every game type is reached by reflection, with class, member and field
 * names translated through the Fabric MappingResolver that onInitialize stores first, so every
 * helper depends on initialization having run. Public entry points that nothing in this class
 * calls share a per-world border-column cache and a per-player last-safe-position map with the
 * server tick listener. Begin and end game-mode scope calls must pair up on one thread, because
 * the saved modes sit on a thread-local stack.
 */
package com.obvenex.bedrockblocks;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.WeakHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.MappingResolver;

/**
 * Fabric calls onInitialize on this initializer at startup. All other state lives in static
 * fields, so the public static hooks below see what that one call set up.
 */
public final class BedrockJavaBlocks implements ModInitializer {
    /**
     * Namespace for the identifiers of all three blocks and items, so the name "allow" becomes the
     * id bedrock:allow in both the block and the item registry.
     */
    public static final String MOD_ID = "bedrock";

    /**
     * Names in the Fabric "intermediary" namespace. They are passed to mappedClass as class names,
     * and to mappedMethod or mappedField as owner names, and are translated to runtime names
     * there. Nested classes use the $ separator.
     */
    private static final String REGISTRY = "net.minecraft.class_2378";
    private static final String REGISTRIES = "net.minecraft.class_7923";
    private static final String REGISTRY_KEYS = "net.minecraft.class_7924";
    private static final String REGISTRY_KEY = "net.minecraft.class_5321";
    private static final String IDENTIFIER = "net.minecraft.class_2960";
    private static final String BLOCK = "net.minecraft.class_2248";
    private static final String WALL_BLOCK = "net.minecraft.class_2544";
    private static final String BLOCK_ITEM = "net.minecraft.class_1747";
    private static final String ITEM = "net.minecraft.class_1792";
    private static final String ITEMS = "net.minecraft.class_1802";
    private static final String ITEM_STACK = "net.minecraft.class_1799";
    private static final String ITEM_GROUPS = "net.minecraft.class_7706";
    private static final String ITEM_GROUP_ENTRIES = "net.minecraft.class_1761$class_7704";
    private static final String ABSTRACT_BLOCK_SETTINGS = "net.minecraft.class_4970$class_2251";
    private static final String ABSTRACT_BLOCK_STATE = "net.minecraft.class_4970$class_4971";
    private static final String BLOCK_STATE = "net.minecraft.class_2680";
    private static final String ITEM_SETTINGS = "net.minecraft.class_1792$class_1793";
    private static final String WORLD = "net.minecraft.class_1937";
    private static final String MODIFIABLE_WORLD = "net.minecraft.class_1945";
    private static final String BLOCK_VIEW = "net.minecraft.class_1922";
    private static final String BLOCK_POS = "net.minecraft.class_2338";
    private static final String VEC3I = "net.minecraft.class_2382";
    private static final String VEC3D = "net.minecraft.class_243";
    private static final String BOX = "net.minecraft.class_238";
    private static final String VOXEL_SHAPES = "net.minecraft.class_259";
    private static final String HEIGHT_LIMIT_VIEW = "net.minecraft.class_5539";
    private static final String DIRECTION = "net.minecraft.class_2350";
    private static final String BLOCK_HIT_RESULT = "net.minecraft.class_3965";
    private static final String ACTION_RESULT = "net.minecraft.class_1269";
    private static final String ENTITY = "net.minecraft.class_1297";
    private static final String PLAYER_ENTITY = "net.minecraft.class_1657";
    private static final String PLAYER_MANAGER = "net.minecraft.class_3324";
    private static final String MINECRAFT_SERVER = "net.minecraft.server.MinecraftServer";
    private static final String HELD_ITEM_CONTEXT = "net.minecraft.class_11566";
    private static final String SERVER_PLAYER_INTERACTION_MANAGER = "net.minecraft.class_3225";
    private static final String SERVER_PLAYER_ENTITY = "net.minecraft.class_3222";
    private static final String SERVER_WORLD = "net.minecraft.class_3218";
    private static final String CLIENT_PLAYER_INTERACTION_MANAGER = "net.minecraft.class_636";
    private static final String MINECRAFT_CLIENT = "net.minecraft.class_310";
    private static final String GAME_MODE = "net.minecraft.class_1934";

    private static final String FABRIC_LOADER = "net.fabricmc.loader.api.FabricLoader";

    /**
     * Used only when the world's own height methods fail by reflection, giving a scan range from
     * -64 up to but not including 320.
     */
    private static final int FALLBACK_SCAN_MIN_Y = -64;
    private static final int FALLBACK_SCAN_MAX_Y_EXCLUSIVE = 320;
    /**
     * Half the footprint width used for border tests. A player at x = 10.5 covers 10.19 to 10.81,
     * only column 10; at x = 10.75 it covers 10.44 to 11.06, touching columns 10 and 11.
     */
    private static final double PLAYER_HALF_WIDTH = 0.31D;
    // Small distance kept between a player and a border face when clipping movement.
    private static final double BORDER_CLIP_EPSILON = 0.02D;
    /**
     * Per-world cap on cached column results; once a map holds more than this, the least recently
     * used entry is dropped.
     */
    private static final int MAX_BORDER_COLUMN_CACHE_ENTRIES_PER_WORLD = 16_384;

    /**
     * File name resolved inside the Fabric config directory, or inside a relative "config" folder
     * when that directory can't be found.
     */
    private static final String CONFIG_FILE_NAME = "bedrock-blocks.properties";
    private static final String CONFIG_ALLOW_ADVENTURE_ALLOW_BLOCKS =
        "allow_adventure_mode_use_allow_blocks";

    /**
     * Set once by onInitialize. mappedClass fails with a clear message while it is null, but
     * mappedMethod and mappedField would throw a NullPointerException, so public hooks test it
     * first.
     */
    private static MappingResolver mappings;
    /**
     * Volatile, so the value set by loadConfig during initialization is visible to the threads
     * that later run the event and mixin hooks.
     */
    private static volatile boolean allowAdventureModeUseAllowBlocks = true;

    /**
     * Stay null until onInitialize registers them. Hooks test BORDER_BLOCK for null to do nothing
     * before then, and isSpecialBlock compares these by identity.
     */
    public static Object ALLOW_BLOCK;
    public static Object DENY_BLOCK;
    public static Object BORDER_BLOCK;

    /**
     * Registered block items returned by the item registry; ALLOW_ITEM also serves
     * findEntriesArgument as a probe for a usable add method.
     */
    public static Object ALLOW_ITEM;
    public static Object DENY_ITEM;
    public static Object BORDER_ITEM;

    /**
     * Keyed by player object identity rather than equals. Each server tick records positions here
     * and then drops entries for players no longer in the server's player list.
     */
    private static final Map<Object, SafePosition> LAST_SAFE_POSITIONS =
        Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Keys are world objects held weakly, so a world's column cache can be reclaimed once nothing
     * else references the world. The outer map is synchronized, and borderColumnCache also locks
     * it so that lookup and creation happen as one step.
     */
    private static final Map<Object, Map<Long, Boolean>> BORDER_COLUMN_CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-thread stack of game-mode changes. A begin scope pushes an entry only when it really
     * changes a mode, and endAllowGameModeScope pops the newest one, so nested scopes unwind in
     * reverse order.
     */
    private static final ThreadLocal<Deque<TemporaryGameMode>> TEMPORARY_GAME_MODES =
        ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * The order matters: the resolver must exist before any mapped lookup, and the config must be
     * read before listeners consult its flag. Failures in the tab or event setup are printed and
     * ignored, so the blocks stay registered even if those parts fail.
     */
    @Override
    public void onInitialize() {
        try {
            mappings = getMappingResolver();
            loadConfig();

            System.out.println("[Bedrock Blocks] 0.2.27 annotation-crashfix loaded");

            // The border block is built with the wall-block class and the other two with the plain
            // block class. Each call registers a block and its item under the same identifier.
            RegisteredBlock allowRegistered = registerBlockWithItem("allow", false);
            RegisteredBlock denyRegistered = registerBlockWithItem("deny", false);
            RegisteredBlock borderRegistered = registerBlockWithItem("border", true);

            ALLOW_BLOCK = allowRegistered.block();
            DENY_BLOCK = denyRegistered.block();
            BORDER_BLOCK = borderRegistered.block();

            ALLOW_ITEM = allowRegistered.item();
            DENY_ITEM = denyRegistered.item();
            BORDER_ITEM = borderRegistered.item();

            // Kept in its own try so a creative-tab failure still lets the interaction and tick
            // listeners register.
            try {
                addItemsToOperatorUtilitiesTab(ALLOW_ITEM, DENY_ITEM, BORDER_ITEM);
            } catch (Throwable creativeTabError) {
                creativeTabError.printStackTrace();
            }

            // Both registrations share one try, so if the interaction listeners throw, the border
            // tick listener is never registered.
            try {
                registerInteractionEvents();
                registerBorderTickEvent();
            } catch (Throwable interactionError) {
                interactionError.printStackTrace();
            }
        } catch (Throwable initError) {
            // Any failure in resolving mappings or registering blocks becomes fatal here.
            // loadConfig catches its own errors and can't reach this handler.
            throw new RuntimeException("Failed to load Bedrock Blocks", initError);
        }
    }

    /**
     * Reads the small Bedrock Blocks config, writing the default value if it is missing.
     */
    private static void loadConfig() {
        // A missing file is created holding only this key. A file that exists without the key gets
        // the key added, and the whole property set is written back, so other keys already in it
        // are kept.
        Properties properties = new Properties();
        Path configPath = getConfigPath();

        try {
            Path parent = configPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            // Properties.load reads the file as key=value lines. An unreadable file jumps to the
            // catch below and leaves the flag at true.
            if (Files.exists(configPath)) {
                try (BufferedReader reader = Files.newBufferedReader(configPath)) {
                    properties.load(reader);
                }
            }

            // Writes only when the key is absent, so an existing value, even an invalid one, is
            // never overwritten.
            if (!properties.containsKey(CONFIG_ALLOW_ADVENTURE_ALLOW_BLOCKS)) {
                properties.setProperty(CONFIG_ALLOW_ADVENTURE_ALLOW_BLOCKS, "true");
                try (BufferedWriter writer = Files.newBufferedWriter(configPath)) {
                    properties.store(writer, "Bedrock Blocks config");
                }
            }

            // Boolean.parseBoolean accepts only "true" in any case; "yes", "1" or an empty value
            // all turn the feature off. trim removes surrounding spaces first.
            allowAdventureModeUseAllowBlocks = Boolean.parseBoolean(
                properties.getProperty(CONFIG_ALLOW_ADVENTURE_ALLOW_BLOCKS, "true").trim());
        } catch (Throwable configError) {
            // On any I/O or parsing error the feature falls back to enabled.
            allowAdventureModeUseAllowBlocks = true;
            configError.printStackTrace();
        }
    }

    /**
     * Looks up FabricLoader by reflection and asks for its config directory. Any reflective
     * failure, or a result that isn't a Path, uses the relative path
     * config/bedrock-blocks.properties, resolved against the process working directory.
     */
    private static Path getConfigPath() {
        try {
            Class<?> fabricLoaderClass = Class.forName(FABRIC_LOADER);
            Object fabricLoader = fabricLoaderClass.getMethod("getInstance").invoke(null);
            Object configDir = fabricLoaderClass.getMethod("getConfigDir").invoke(fabricLoader);
            if (configDir instanceof Path configPath) {
                return configPath.resolve(CONFIG_FILE_NAME);
            }
        } catch (Throwable ignored) {
            // Fall back to the standard relative config folder below.
        }
        return Path.of("config", CONFIG_FILE_NAME);
    }

    /**
     * Creative players are excluded, so the Allow-block exceptions only affect non-creative
     * players, and only while the config flag is on.
     */
    private static boolean isAdventureAllowEnabledFor(Object player) {
        return allowAdventureModeUseAllowBlocks && !isCreative(player);
    }

    /**
     * Reached through reflection on FabricLoader.getInstance rather than a direct call; the result
     * is cast to the imported MappingResolver interface.
     */
    private static MappingResolver getMappingResolver() throws Exception {
        Class<?> fabricLoaderClass = Class.forName(FABRIC_LOADER);
        Object fabricLoader = fabricLoaderClass.getMethod("getInstance").invoke(null);
        return (MappingResolver) fabricLoaderClass.getMethod("getMappingResolver").invoke(fabricLoader);
    }

    /**
     * Builds block settings, creates the block, and registers it; then builds item settings and
     * registers a block item wrapping that block. Both use the identifier bedrock:name and the
     * registry keys derived from it. Throws on any reflective failure, which onInitialize turns
     * into a fatal error.
     */
    private static RegisteredBlock registerBlockWithItem(String name, boolean useWallBlock) throws Exception {
        Class<?> registryClass = mappedClass(REGISTRY);
        Class<?> registriesClass = mappedClass(REGISTRIES);
        Class<?> registryKeysClass = mappedClass(REGISTRY_KEYS);
        Class<?> identifierClass = mappedClass(IDENTIFIER);
        Class<?> registryKeyClass = mappedClass(REGISTRY_KEY);
        Class<?> blockClass = mappedClass(BLOCK);
        Class<?> blockItemClass = mappedClass(BLOCK_ITEM);
        Class<?> blockSettingsClass = mappedClass(ABSTRACT_BLOCK_SETTINGS);
        Class<?> itemSettingsClass = mappedClass(ITEM_SETTINGS);

        // Registries and registry keys are read from static fields by their mapped names, with the
        // field descriptors the mapping lookup requires.
        Object blockRegistry = staticField(registriesClass, REGISTRIES, "field_41175", "Lnet/minecraft/class_7922;");
        Object itemRegistry = staticField(registriesClass, REGISTRIES, "field_41178", "Lnet/minecraft/class_7922;");
        Object blockRegistryKey = staticField(registryKeysClass, REGISTRY_KEYS, "field_41254", "Lnet/minecraft/class_5321;");
        Object itemRegistryKey = staticField(registryKeysClass, REGISTRY_KEYS, "field_41197", "Lnet/minecraft/class_5321;");
        // One identifier is shared by the block and the item, and each gets its own registry key
        // from its own registry's root key.
        Object identifier = identifier(MOD_ID, name);
        Object blockKey = registryKeyFor(registryKeyClass, blockRegistryKey, identifier);
        Object itemKey = registryKeyFor(registryKeyClass, itemRegistryKey, identifier);

        // A static factory creates a fresh settings object. The setter calls that follow discard
        // their return values, and blockSettings itself is what the constructor later receives.
        Object blockSettings = blockSettingsClass
            .getMethod(mappedMethod(ABSTRACT_BLOCK_SETTINGS, "method_9637", "()Lnet/minecraft/class_4970$class_2251;"))
            .invoke(null);
        // The block's registry key is put into the settings before the block is constructed from
        // them.
        blockSettingsClass
            .getMethod(mappedMethod(ABSTRACT_BLOCK_SETTINGS, "method_63500", "(Lnet/minecraft/class_5321;)Lnet/minecraft/class_4970$class_2251;"), registryKeyClass)
            .invoke(blockSettings, blockKey);
        // Unbreakable hardness and very high blast resistance.
        blockSettingsClass
            .getMethod(
                mappedMethod(ABSTRACT_BLOCK_SETTINGS, "method_9629", "(FF)Lnet/minecraft/class_4970$class_2251;"),
                float.class, float.class
            )
            .invoke(blockSettings, -1.0F, 3_600_000.0F);

        blockSettingsClass
            .getMethod(mappedMethod(ABSTRACT_BLOCK_SETTINGS, "method_42327", "()Lnet/minecraft/class_4970$class_2251;"))
            .invoke(blockSettings);

        // getDeclaredConstructor plus setAccessible also reaches a constructor that isn't public.
        // Both block classes must have a constructor taking just the settings type.
        Constructor<?> blockConstructor = (useWallBlock ? mappedClass(WALL_BLOCK) : blockClass)
            .getDeclaredConstructor(blockSettingsClass);
        blockConstructor.setAccessible(true);

        // register returns the registered value, which is kept as the block passed to the block
        // item's constructor.
        Object block = register(
            registryClass,
            identifierClass,
            blockRegistry,
            identifier,
            blockConstructor.newInstance(blockSettings)
        );

        // Item settings come from a no-argument constructor, then receive the item registry key
        // before the item is built.
        Object itemSettings = itemSettingsClass.getDeclaredConstructor().newInstance();
        itemSettingsClass
            .getMethod(mappedMethod(ITEM_SETTINGS, "method_63686", "(Lnet/minecraft/class_5321;)Lnet/minecraft/class_1792$class_1793;"), registryKeyClass)
            .invoke(itemSettings, itemKey);
        itemSettingsClass
            .getMethod(mappedMethod(ITEM_SETTINGS, "method_63685", "()Lnet/minecraft/class_1792$class_1793;"))
            .invoke(itemSettings);

        // The constructor's first parameter is the base block class, so the wall-block instance
        // used for border also fits.
        Constructor<?> blockItemConstructor = blockItemClass.getDeclaredConstructor(blockClass, itemSettingsClass);
        blockItemConstructor.setAccessible(true);

        Object blockItem = register(
            registryClass,
            identifierClass,
            itemRegistry,
            identifier,
            blockItemConstructor.newInstance(block, itemSettings)
        );

        // Pairs the registered block and item so onInitialize can store both in the public fields.
        return new RegisteredBlock(block, blockItem);
    }

    /**
     * Each listener is a dynamic proxy implementing a Fabric callback interface. It answers Object
     * methods itself, forwards the event arguments to a handler, and returns PASS on a short
     * argument array or any exception, so the event carries on as if this listener did nothing.
     */
    private static void registerInteractionEvents() throws Exception {
        Class<?> useBlockCallbackClass = Class.forName("net.fabricmc.fabric.api.event.player.UseBlockCallback");
        registerFabricEvent(useBlockCallbackClass, "EVENT", useBlockCallbackClass,
            (proxy, method, args) -> {
                // Without this, calls such as toString or hashCode on the proxy would fall into
                // the event logic and fail on unexpected arguments.
                if (method.getDeclaringClass() == Object.class) {
                    return objectMethod(proxy, method, args, "Bedrock allow/deny use listener");
                }

                try {
                    // The use callback supplies player, world, hand and hit result in that order;
                    // fewer than four arguments means an unexpected signature.
                    if (args != null && args.length >= 4) {
                        return onUseBlock(
                            args[0], // PlayerEntity
                            args[1], // World
                            args[2], // Hand
                            args[3]  // BlockHitResult
                        );
                    }
                } catch (Throwable useBlockError) {
                    useBlockError.printStackTrace();
                }

                // Reached after an exception or an unexpected argument count.
                return action("PASS");
            });

        Class<?> attackBlockCallbackClass = Class.forName("net.fabricmc.fabric.api.event.player.AttackBlockCallback");
        registerFabricEvent(attackBlockCallbackClass, "EVENT", attackBlockCallbackClass,
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return objectMethod(proxy, method, args, "Bedrock allow attack listener");
                }

                try {
                    // Requires five arguments even though only player, world and position are
                    // used.
                    if (args != null && args.length >= 5) {
                        return onAttackBlock(
                            args[0], // PlayerEntity
                            args[1], // World
                            args[3]  // BlockPos
                        );
                    }
                } catch (Throwable attackBlockError) {
                    attackBlockError.printStackTrace();
                }

                return action("PASS");
            });
    }

    /**
     * Decides a right-click on a block. It finds the cell where a block would be placed, looks
     * down that column for the nearest Allow or Deny block, and returns FAIL, SUCCESS or PASS.
     * Non-block items and spectators always get PASS.
     */
    private static Object onUseBlock(Object player, Object world, Object hand, Object hitResult) throws Exception {
        if (player == null || world == null || hand == null || hitResult == null || isSpectator(player)) {
            return action("PASS");
        }

        // Finds a getter on the player that accepts the hand and returns a stack; it throws when
        // none exists, and the listener turns that into PASS.
        Object stack = getStackInHand(player, hand);
        Object blockFromStack = getBlockFromStack(stack);

        if (blockFromStack == null) {
            return action("PASS");
        }

        // Only creative players may place the special Bedrock blocks.
        if (isSpecialBlock(blockFromStack) && !isCreative(player)) {
            return action("FAIL");
        }

        // The target is the clicked block moved one step toward the clicked face. Clicking the top
        // of a block at (5, 64, 5) gives (5, 65, 5), and the column scan starts at y = 64.
        Object placePos = offset(getBlockHitPos(hitResult), getBlockHitSide(hitResult));
        ColumnRule rule = findHighestAllowDenyBelow(world, placePos);

        // Creative players and level-two operators bypass Deny, so for them the normal placement
        // continues.
        if (rule.kind() == RuleKind.DENY && !canBypassSpecialBuildRules(player)) {
            return action("FAIL");
        }

        // Players who cannot normally modify blocks may place above an Allow block;
        // the server places the block by hand.
        if (rule.kind() == RuleKind.ALLOW && !canModifyBlocks(player) && isAdventureAllowEnabledFor(player)) {
            // The client returns SUCCESS without touching the world, so it doesn't run its own
            // placement for this click.
            if (isClient(world)) {
                // The client only reports success; the server performs the placement.
                return action("SUCCESS");
            }

            // On the server the block is set directly. FAIL when the target cell isn't air or the
            // world reports no change.
            return manuallyPlaceBlock(player, world, placePos, stack, blockFromStack)
                ? action("SUCCESS")
                : action("FAIL");
        }

        // No rule, or a rule that didn't trigger, leaves placement to the normal game handling.
        return action("PASS");
    }

    /**
     * Attack-side counterpart of onUseBlock. The column is scanned below the attacked position
     * itself, not an adjacent cell, and only a Deny rule without a bypass cancels with FAIL.
     */
    private static Object onAttackBlock(Object player, Object world, Object pos) throws Exception {
        if (player == null || world == null || pos == null || isSpectator(player)) {
            return action("PASS");
        }

        // findHighestAllowDenyBelow starts at pos.y − 1, so a Deny block placed directly under the
        // target protects it.
        ColumnRule rule = findHighestAllowDenyBelow(world, pos);

        if (rule.kind() == RuleKind.DENY && !canBypassSpecialBuildRules(player)) {
            return action("FAIL");
        }

        if (rule.kind() == RuleKind.ALLOW && isAdventureAllowEnabledFor(player)) {
            // Leave breaking above an Allow block to the vanilla handling.
            return action("PASS");
        }

        return action("PASS");
    }

    /**
     * Identity comparison against the three registered blocks; null, and every block before
     * registration, gives false.
     */
    private static boolean isSpecialBlock(Object block) {
        return block != null
            && (block == ALLOW_BLOCK
            || block == DENY_BLOCK
            || block == BORDER_BLOCK);
    }

    /**
     * Places the block's default state, regardless of clicked face or player facing, and only into
     * an air cell. One item is taken from a non-creative player's stack, only when the world
     * reports the block state changed.
     */
    private static boolean manuallyPlaceBlock(
        Object player,
        Object world,
        Object pos,
        Object stack,
        Object block
    ) throws Exception {
        // Returns false without changing anything when the cell holds any non-air state, or when
        // the air check itself fails by reflection.
        if (!isAir(world, pos)) {
            return false;
        }

        // The flag value is passed to the world's block-state setter unchanged.
        boolean changed = setBlockState(world, pos, defaultBlockState(block), 3);

        if (changed && !isCreative(player)) {
            decrementStack(stack, 1);
        }

        return changed;
    }

    /*
     * Border enforcement on the server tick: players standing inside a border column
     * are moved back to their last safe position or to a nearby free spot.
     */
    private static void registerBorderTickEvent() throws Exception {
        // Fabric's end-of-server-tick event is read from a public static field. Its listener
        // interface is implemented by a proxy, just as for the interaction events.
        Class<?> serverTickEventsClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents");
        Class<?> endTickClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick");
        Object endServerTickEvent = serverTickEventsClass.getField("END_SERVER_TICK").get(null);

        // The register method is found by name and arity, because the event's runtime class isn't
        // known here.
        Method register = findRegisterMethod(endServerTickEvent);
        register.setAccessible(true);

        Object listener = Proxy.newProxyInstance(
            endTickClass.getClassLoader(),
            new Class<?>[]{endTickClass},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return objectMethod(proxy, method, args, "Bedrock border tick listener");
                }

                try {
                    // The tick listener returns void, so null is the only return value here,
                    // whether the call succeeds or fails.
                    if (args == null || args.length < 1) {
                        return null;
                    }

                    onEndServerTick(args[0]);
                } catch (Throwable tickError) {
                    tickError.printStackTrace();
                }

                return null;
            }
        );

        // After this the proxy runs onEndServerTick once per server tick, on the server thread.
        register.invoke(endServerTickEvent, listener);
    }

    /**
     * Reads the server's player manager and its player list, runs the border check for each player
     * in list order, then prunes saved positions. An exception for one player ends the pass for
     * the remaining players that tick, and the pruning step is skipped.
     */
    private static void onEndServerTick(Object server) throws Exception {
        if (server == null) {
            return;
        }

        // The getter is looked up on the server's runtime class using its mapped name.
        Object playerManager = server.getClass()
            .getMethod(mappedMethod(MINECRAFT_SERVER, "method_3760", "()Lnet/minecraft/class_3324;"))
            .invoke(server);

        Object playersObject = playerManager.getClass()
            .getMethod(mappedMethod(PLAYER_MANAGER, "method_14571", "()Ljava/util/List;"))
            .invoke(playerManager);

        // A non-list result is treated as no players and skips the pruning too.
        if (!(playersObject instanceof List<?> players)) {
            return;
        }

        for (Object player : players) {
            handleBorderForPlayer(player);
        }

        // Drops saved positions for player objects not in this tick's list, comparing by identity.
        // The cost grows with players times saved entries.
        LAST_SAFE_POSITIONS.keySet().removeIf(player -> players.stream().noneMatch(online -> online == player));
    }

    /**
     * A player whose center stands in a border column is sent back to the last safe position if
     * that spot's full footprint is clear. Otherwise the player is sent one block away in the
     * first clear direction. Players outside a border column have their current position saved as
     * the new safe position.
     */
    private static void handleBorderForPlayer(Object player) throws Exception {
        if (player == null) {
            return;
        }

        double x = getEntityDouble(player, "method_23317", "()D");
        double y = getEntityDouble(player, "method_23318", "()D");
        double z = getEntityDouble(player, "method_23321", "()D");
        Object world = getEntityWorld(player);

        // The escape test uses only the column under the player's center, while a safe spot must
        // clear the full footprint. A player overlapping a border column off-center therefore
        // still has that position saved.
        if (canBypassBorderRules(player) || !isEntityCenterInsideBorderColumn(world, x, z)) {
            LAST_SAFE_POSITIONS.put(player, new SafePosition(x, y, z));
            return;
        }

        // Fall distance is cleared before any teleport, and also when no escape spot is found this
        // tick.
        resetFallDistance(player);

        SafePosition lastSafePosition = LAST_SAFE_POSITIONS.get(player);

        // A stale safe position that has since been covered by a new border column is skipped in
        // favour of the fallback offsets.
        if (lastSafePosition != null && !touchesBorderColumn(world, lastSafePosition.x(), lastSafePosition.z())) {
            requestTeleport(player, lastSafePosition.x(), lastSafePosition.y(), lastSafePosition.z());
            return;
        }

        // Offsets of one block in the four axis directions, then the four diagonals, tried in this
        // order. From (10.5, 20.5) the first candidate is (11.5, 20.5), whose footprint 11.19 to
        // 11.81 lies in column 11 alone.
        double[][] fallbackDirections = new double[][]{
            {1.0D, 0.0D},
            {-1.0D, 0.0D},
            {0.0D, 1.0D},
            {0.0D, -1.0D},
            {1.0D, 1.0D},
            {1.0D, -1.0D},
            {-1.0D, 1.0D},
            {-1.0D, -1.0D}
        };

        // If every candidate touches a border column, nothing moves this tick, and the check
        // repeats on the next tick.
        for (double[] dir : fallbackDirections) {
            double targetX = x + dir[0];
            double targetZ = z + dir[1];

            if (!touchesBorderColumn(world, targetX, targetZ)) {
                requestTeleport(player, targetX, y, targetZ);
                LAST_SAFE_POSITIONS.put(player, new SafePosition(targetX, y, targetZ));
                return;
            }
        }
    }

    /**
     * Because the footprint is 0.62 wide, under one block, it spans at most two columns per axis,
     * so checking the columns of its four corners covers every column it overlaps.
     */
    private static boolean touchesBorderColumn(Object world, double x, double z) throws Exception {
        // At x = 10.75 this gives minX = floor(10.44) = 10 and maxX = floor(11.06) = 11.
        int minX = floor(x - PLAYER_HALF_WIDTH);
        int maxX = floor(x + PLAYER_HALF_WIDTH);
        int minZ = floor(z - PLAYER_HALF_WIDTH);
        int maxZ = floor(z + PLAYER_HALF_WIDTH);

        return hasBorderInColumn(world, minX, minZ)
            || hasBorderInColumn(world, minX, maxZ)
            || hasBorderInColumn(world, maxX, minZ)
            || hasBorderInColumn(world, maxX, maxZ);
    }

    /**
     * A single-column test at the player's center point, used by the tick handler to decide
     * whether to teleport.
     */
    private static boolean isEntityCenterInsideBorderColumn(Object world, double x, double z) throws Exception {
        return hasBorderInColumn(world, floor(x), floor(z));
    }

    /**
     * Answers from the per-world cache when possible. Otherwise it scans the whole column height
     * and stores the result. The scan runs outside the lock, so two threads may scan the same
     * column, and each then stores its own result.
     */
    private static boolean hasBorderInColumn(Object world, int columnX, int columnZ) throws Exception {
        if (world == null) {
            return false;
        }

        // Any world column maps to a single long, so one map entry covers a column at every y.
        long columnKey = columnKey(columnX, columnZ);
        Map<Long, Boolean> cache = borderColumnCache(world);
        // Reads hold the map's lock because an access-ordered LinkedHashMap reorders its entries
        // on get.
        synchronized (cache) {
            Boolean cached = cache.get(columnKey);
            if (cached != null) {
                return cached;
            }
        }

        // A null world returns false above, so a scan always has a world to read.
        boolean hasBorder = scanBorderInColumn(world, columnX, columnZ);
        synchronized (cache) {
            cache.put(columnKey, hasBorder);
        }
        return hasBorder;
    }

    /**
     * Returns the column map for a world, creating it on first use under the outer map's lock so
     * that two threads can't create two maps for one world.
     */
    private static Map<Long, Boolean> borderColumnCache(Object world) {
        synchronized (BORDER_COLUMN_CACHE) {
            // The third LinkedHashMap argument, true, selects access order: each get moves an
            // entry to the newest end, and removeEldestEntry drops the least recently used entry
            // after an insert pushes the size past the cap.
            return BORDER_COLUMN_CACHE.computeIfAbsent(
                world,
                ignored -> Collections.synchronizedMap(new LinkedHashMap<Long, Boolean>(256, 0.75F, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                        return size() > MAX_BORDER_COLUMN_CACHE_ENTRIES_PER_WORLD;
                    }
                })
            );
        }
    }

    /**
     * Reads one block state per level from the world bottom up to the exclusive top and stops at
     * the first border block. With the fallback range, a column without one costs 384 reads, which
     * the cache then saves.
     */
    private static boolean scanBorderInColumn(Object world, int columnX, int columnZ) throws Exception {
        int minY = worldBottomY(world);
        int maxYExclusive = worldTopYExclusive(world);

        // A new position object is allocated for every level checked.
        for (int y = minY; y < maxYExclusive; y++) {
            Object pos = blockPos(columnX, y, columnZ);
            if (isBlock(world, pos, BORDER_BLOCK)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Puts x in the high 32 bits and z in the low 32. The mask stops a negative z from
     * sign-extending over x, so x = 1, z = −1 gives 0x00000001_FFFFFFFF, and distinct pairs give
     * distinct keys.
     */
    private static long columnKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Keeps the cached vertical scan result fresh whenever a block state changes.
     */
    public static void onBlockStateChanged(Object world, Object pos, Object newState) {
        // Updates the column cache after a block change at any height in that column. Every
        // failure is swallowed, so the block change itself is never disturbed.
        try {
            // A non-null BORDER_BLOCK also means the mapping resolver was set, since onInitialize
            // assigns the resolver before registering blocks.
            if (world == null || pos == null || newState == null || BORDER_BLOCK == null) {
                return;
            }

            long columnKey = columnKey(getBlockPosX(pos), getBlockPosZ(pos));
            Map<Long, Boolean> cache = borderColumnCache(world);
            synchronized (cache) {
                // Placing a border block proves the column has one, so true can be stored without
                // scanning.
                if (stateIsBlock(newState, BORDER_BLOCK)) {
                    cache.put(columnKey, Boolean.TRUE);
                } else {
                    // Do not trust an incremental false update: there may still be another
                    // Border block in this vertical column outside the block that just changed.
                    cache.remove(columnKey);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds Bedrock Border wall collision while entity movement is being adjusted.
     */
    public static void appendBorderCollisionShapesForAdjust(
        Object entity,
        Object movement,
        Object movementBox,
        Object world,
        List target
    ) {
        // Works in place on a list owned by the caller. addBorderCollisionShapes returns the same
        // list when no border column is near, and otherwise a new list holding the original shapes
        // plus the walls, which is then copied back into target.
        try {
            if (target == null || movementBox == null || movement == null) {
                return;
            }

            // Sweep the box over the whole movement step so border walls along the path are included.
            List<?> replacement = addBorderCollisionShapes(
                entity,
                world,
                sweptBox(movementBox, movement),
                target
            );
            // Identity test: a replacement list already contains every original entry, so clearing
            // first and adding back doesn't lose the original shapes.
            if (replacement != target) {
                target.clear();
                @SuppressWarnings("unchecked")
                List<Object> typedTarget = (List<Object>) target;
                @SuppressWarnings("unchecked")
                List<Object> typedReplacement = (List<Object>) replacement;
                typedTarget.addAll(typedReplacement);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a box enclosing the current box and the box after the move, grown by 1.0E-4 on every
     * side. With minX 0, maxX 0.6 and dx = −0.5, the x range becomes −0.5001 to 0.6001.
     */
    private static Object sweptBox(Object currentBox, Object movement) throws Exception {
        double minX = getBoxDouble(currentBox, "field_1323", "minX");
        double maxX = getBoxDouble(currentBox, "field_1320", "maxX");
        double minY = getBoxDouble(currentBox, "field_1322", "minY");
        double maxY = getBoxDouble(currentBox, "field_1325", "maxY");
        double minZ = getBoxDouble(currentBox, "field_1321", "minZ");
        double maxZ = getBoxDouble(currentBox, "field_1324", "maxZ");
        double dx = getVec3dComponent(movement, "field_1352", "x");
        double dy = getVec3dComponent(movement, "field_1351", "y");
        double dz = getVec3dComponent(movement, "field_1350", "z");

        // The box class is constructed through its public six-double constructor, min corner first
        // and max corner second.
        double epsilon = 1.0E-4D;
        return mappedClass(BOX)
            .getConstructor(double.class, double.class, double.class, double.class, double.class, double.class)
            .newInstance(
                Math.min(minX, minX + dx) - epsilon,
                Math.min(minY, minY + dy) - epsilon,
                Math.min(minZ, minZ + dz) - epsilon,
                Math.max(maxX, maxX + dx) + epsilon,
                Math.max(maxY, maxY + dy) + epsilon,
                Math.max(maxZ, maxZ + dz) + epsilon
            );
    }

    /**
     * Collision shape provider for border columns. Every exception is local to this
     * method so the vanilla collision list is returned unchanged.
     */
    public static List<?> addBorderCollisionShapes(Object entity, Object world, Object movementBox, List<?> target) {
        // Adds one tall wall shape for each border column under a player's box. Non-players,
        // players who bypass border rules, and any failure all return target unchanged.
        try {
            if (entity == null
                || world == null
                || movementBox == null
                || BORDER_BLOCK == null
                || mappings == null
                || !mappedClass(PLAYER_ENTITY).isInstance(entity)
                || canBypassBorderRules(entity)) {
                return target;
            }

            // The 0.0001 widening brings in a neighbouring column when a box edge sits exactly on
            // a block boundary: maxX 11.0 becomes 11.0001, whose floor is 11.
            double minX = getBoxDouble(movementBox, "field_1323", "minX") - 0.0001D;
            double maxX = getBoxDouble(movementBox, "field_1320", "maxX") + 0.0001D;
            double minZ = getBoxDouble(movementBox, "field_1321", "minZ") - 0.0001D;
            double maxZ = getBoxDouble(movementBox, "field_1324", "maxZ") + 0.0001D;
            int minColumnX = floor(minX);
            int maxColumnX = floor(maxX);
            int minColumnZ = floor(minZ);
            int maxColumnZ = floor(maxZ);
            // The wall shapes reach two blocks beyond the box vertically.
            double shapeMinY = Math.floor(getBoxDouble(movementBox, "field_1322", "minY")) - 2.0D;
            double shapeMaxY = Math.ceil(getBoxDouble(movementBox, "field_1325", "maxY")) + 2.0D;
            List<Object> shapes = null;

            for (int x = minColumnX; x <= maxColumnX; x++) {
                for (int z = minColumnZ; z <= maxColumnZ; z++) {
                    if (!hasBorderInColumn(world, x, z)) {
                        continue;
                    }
                    // The copy is made only when the first border column appears, so callers can
                    // test by identity whether anything was added.
                    if (shapes == null) {
                        shapes = new ArrayList<>();
                        if (target != null) {
                            shapes.addAll(target);
                        }
                    }
                    shapes.add(voxelCuboid(x, shapeMinY, z, x + 1.0D, shapeMaxY, z + 1.0D));
                }
            }

            // Returns either the untouched input list or a new list; the input itself is never
            // modified here.
            return shapes == null ? target : shapes;
        } catch (Throwable borderCollisionError) {
            return target;
        }
    }

    /**
     * Calls the static cuboid factory on the voxel-shape helper class with min and max corner
     * coordinates.
     */
    private static Object voxelCuboid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) throws Exception {
        return mappedClass(VOXEL_SHAPES)
            .getMethod(
                mappedMethod(VOXEL_SHAPES, "method_1081", "(DDDDDD)Lnet/minecraft/class_265;"),
                double.class, double.class, double.class, double.class, double.class, double.class
            )
            .invoke(null, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Reads a box coordinate by its mapped field name, searching superclasses. If that fails, it
     * retries with the plain field name given as compatibilityFieldName.
     */
    private static double getBoxDouble(Object box, String intermediaryField, String compatibilityFieldName) throws Exception {
        try {
            Field field = findField(box.getClass(), mappedField(BOX, intermediaryField, "D"));
            field.setAccessible(true);
            return ((Number) field.get(box)).doubleValue();
        } catch (Throwable mappingError) {
            // A second failure escapes from here to the caller's catch.
            Field field = findField(box.getClass(), compatibilityFieldName);
            field.setAccessible(true);
            return ((Number) field.get(box)).doubleValue();
        }
    }

    /**
     * Shortens a player's horizontal movement so it stops before a border column,
     * keeping the vertical component.
     */
    public static Object clipBorderMovementVector(Object entity, Object movement) {
        // Clips a player's movement vector for one step. Movement from an overlapping start goes
        // through the overlap rule. A clear path is returned as is. A blocked path is shortened to
        // the largest clear fraction found by binary search. Any failure returns the original
        // vector.
        try {
            if (entity == null
                || movement == null
                || BORDER_BLOCK == null
                || mappings == null
                || !mappedClass(PLAYER_ENTITY).isInstance(entity)) {
                return movement;
            }

            if (canBypassBorderRules(entity)) {
                return movement;
            }

            Object world = getEntityWorld(entity);
            if (world == null) {
                return movement;
            }

            // Position getters on the entity supply the start point of the path test; the vertical
            // coordinate is ignored because border columns span the full height.
            double x = getEntityDouble(entity, "method_23317", "()D");
            double z = getEntityDouble(entity, "method_23321", "()D");
            double dx = getVec3dComponent(movement, "field_1352", "x");
            double dy = getVec3dComponent(movement, "field_1351", "y");
            double dz = getVec3dComponent(movement, "field_1350", "z");

            // Horizontal moves shorter than 1.0E-7 blocks are returned as is, vertical part
            // included.
            if (Math.sqrt(dx * dx + dz * dz) <= 1.0E-7D) {
                return movement;
            }

            // If the player is already overlapping the border, allow movement that
            // does not increase the overlap.
            if (touchesBorderColumn(world, x, z)) {
                return clipMovementFromBorderOverlap(world, movement, x, z, dx, dy, dz);
            }

            // Samples the horizontal path about every 0.1 blocks; see movementPathTouchesBorder.
            if (isPathClearOfBorder(world, x, z, dx, dz)) {
                return movement;
            }

            // A fraction in [0, 1] that scales only dx and dz.
            double allowedFraction = allowedBorderMovementFraction(world, x, z, dx, dz);
            double newDx = dx * allowedFraction;
            double newDz = dz * allowedFraction;

            // Only the horizontal delta is scaled; vertical movement is kept.
            if (Math.abs(newDx) > 1.0E-7D || Math.abs(newDz) > 1.0E-7D) {
                return newVec3dLike(movement, newDx, dy, newDz);
            }

            // No horizontal movement is allowed; keep only the vertical component.
            return newVec3dLike(movement, 0.0D, dy, 0.0D);
        } catch (Throwable borderError) {
            return movement;
        }
    }

    /**
     * For each border column the player already overlaps, it compares overlap area now and after
     * the move, and zeroes the axes whose overlap grows. At x = 10.9 against column 11, overlap is
     * 0.21 on x; dx = +0.1 gives 0.31, so dx is zeroed, while dx = −0.1 gives 0.11 and is kept.
     */
    private static Object clipMovementFromBorderOverlap(
        Object world,
        Object movement,
        double x,
        double z,
        double dx,
        double dy,
        double dz
    ) throws Exception {
        double nextDx = dx;
        double nextDz = dz;
        // Only columns under the current footprint are examined, at most two per axis.
        int minX = floor(x - PLAYER_HALF_WIDTH);
        int maxX = floor(x + PLAYER_HALF_WIDTH);
        int minZ = floor(z - PLAYER_HALF_WIDTH);
        int maxZ = floor(z + PLAYER_HALF_WIDTH);

        double currentMinX = x - PLAYER_HALF_WIDTH;
        double currentMaxX = x + PLAYER_HALF_WIDTH;
        double currentMinZ = z - PLAYER_HALF_WIDTH;
        double currentMaxZ = z + PLAYER_HALF_WIDTH;

        double futureMinX = x + dx - PLAYER_HALF_WIDTH;
        double futureMaxX = x + dx + PLAYER_HALF_WIDTH;
        double futureMinZ = z + dz - PLAYER_HALF_WIDTH;
        double futureMaxZ = z + dz + PLAYER_HALF_WIDTH;

        // A column can zero dx, dz or both, and the zeroing accumulates across all columns
        // examined.
        for (int borderX = minX; borderX <= maxX; borderX++) {
            for (int borderZ = minZ; borderZ <= maxZ; borderZ++) {
                if (!hasBorderInColumn(world, borderX, borderZ)) {
                    continue;
                }

                // The intersection length between the footprint and the column's one-block range
                // on each axis; zero or less means the two only touch or are apart.
                double currentOverlapX = Math.min(currentMaxX, borderX + 1.0D) - Math.max(currentMinX, borderX);
                double currentOverlapZ = Math.min(currentMaxZ, borderZ + 1.0D) - Math.max(currentMinZ, borderZ);
                if (currentOverlapX <= 0.0D || currentOverlapZ <= 0.0D) {
                    continue;
                }

                // Future overlaps may be negative; they are clamped to zero only for the area
                // product.
                double futureOverlapX = Math.min(futureMaxX, borderX + 1.0D) - Math.max(futureMinX, borderX);
                double futureOverlapZ = Math.min(futureMaxZ, borderZ + 1.0D) - Math.max(futureMinZ, borderZ);
                double futureArea = Math.max(0.0D, futureOverlapX) * Math.max(0.0D, futureOverlapZ);
                double currentArea = currentOverlapX * currentOverlapZ;

                // A move that keeps or shrinks the overlapped area is left alone, even if one axis
                // grows while the other shrinks.
                if (futureArea <= currentArea + 1.0E-7D) {
                    continue;
                }

                // Clip only the axis that increases overlap. The tangential axis remains free.
                if (futureOverlapX > currentOverlapX + 1.0E-7D) {
                    // Movement along a border face keeps its overlap on that axis constant, so it
                    // isn't zeroed here.
                    nextDx = 0.0D;
                }
                if (futureOverlapZ > currentOverlapZ + 1.0E-7D) {
                    nextDz = 0.0D;
                }
            }
        }

        // Both axes clipped: only vertical movement remains.
        if (Math.abs(nextDx) <= 1.0E-7D && Math.abs(nextDz) <= 1.0E-7D) {
            return newVec3dLike(movement, 0.0D, dy, 0.0D);
        }

        // Exact equality means no axis was zeroed, so the original vector object is returned
        // rather than a copy.
        if (nextDx == dx && nextDz == dz) {
            return movement;
        }

        return newVec3dLike(movement, nextDx, dy, nextDz);
    }

    /**
     * Creates an object of the template's runtime class through its public (double, double,
     * double) constructor. A class without one throws, and callers then fall back to the original
     * movement.
     */
    private static Object newVec3dLike(Object template, double x, double y, double z) throws Exception {
        return template.getClass()
            .getConstructor(double.class, double.class, double.class)
            .newInstance(x, y, z);
    }

    /**
     * Negated path test, kept separate for readability at its single call site.
     */
    private static boolean isPathClearOfBorder(Object world, double x, double z, double dx, double dz) throws Exception {
        return !movementPathTouchesBorder(world, x, z, dx, dz);
    }

    /**
     * Binary search over the fraction of the move. low stays a fraction whose path is clear and
     * high one whose path touches a border column. Sixteen halvings narrow the gap to 2^−16 of the
     * step, about 1.5E-5.
     */
    private static double allowedBorderMovementFraction(Object world, double x, double z, double dx, double dz) throws Exception {
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        if (horizontalLength <= 1.0E-7D) {
            return 1.0D;
        }

        if (!movementPathTouchesBorder(world, x, z, dx, dz)) {
            return 1.0D;
        }

        // The full move is already known to touch, so the clear fraction lies somewhere in [0, 1).
        double low = 0.0D;
        double high = 1.0D;
        // Each test samples a shortened path from the same start, so a shorter fraction can never
        // sample farther along the line than a longer one.
        for (int i = 0; i < 16; i++) {
            double mid = (low + high) * 0.5D;
            if (movementPathTouchesBorder(world, x, z, dx * mid, dz * mid)) {
                high = mid;
            } else {
                low = mid;
            }
        }

        // Back off a tiny distance from the border; the back-off is capped at a quarter of the step.
        double epsilon = Math.min(0.25D, BORDER_CLIP_EPSILON / horizontalLength);
        // For a 0.5-block move the back-off is 0.02 / 0.5 = 0.04 of the step; for a 0.05-block
        // move 0.4 would be needed and 0.25 is used instead.
        return Math.max(0.0D, low - epsilon);
    }

    /**
     * Tests whether the player footprint touches a border column at evenly spaced points along the
     * horizontal move. The start point isn't sampled, only points after it through the end.
     */
    private static boolean movementPathTouchesBorder(Object world, double x, double z, double dx, double dz) throws Exception {
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        if (horizontalLength <= 1.0E-7D) {
            return false;
        }

        // About one sample per 0.1 blocks, at least 1 and at most 1024. A 0.25-block move gives
        // ceil(2.5) = 3 samples at t = 1/3, 2/3 and 1, while moves over 102.4 blocks have wider
        // gaps.
        int samples = Math.max(1, Math.min(1024, (int) Math.ceil(horizontalLength / 0.10D)));
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            double sampledX = x + dx * t;
            double sampledZ = z + dz * t;
            if (touchesBorderColumn(world, sampledX, sampledZ)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests only the footprint at the target point, not the path to it. Every failure, non-player
     * or bypassing player yields false, so an error here never blocks movement.
     */
    public static boolean shouldBlockBorderMovement(Object player, double targetX, double targetZ) {
        try {
            if (player == null || BORDER_BLOCK == null || mappings == null || !mappedClass(PLAYER_ENTITY).isInstance(player)) {
                return false;
            }

            if (canBypassBorderRules(player)) {
                return false;
            }

            Object world = getEntityWorld(player);
            if (world == null) {
                return false;
            }

            // The target footprint test uses PLAYER_HALF_WIDTH, not the entity's real width.
            return touchesBorderColumn(world, targetX, targetZ);
        } catch (Throwable borderError) {
            return false;
        }
    }

    /**
     * Path form of shouldBlockBorderMovement, using the entity's current position as the start and
     * the vector's horizontal components.
     */
    public static boolean shouldBlockBorderMovementPath(Object player, Object movement) {
        try {
            if (player == null || movement == null || BORDER_BLOCK == null || mappings == null || !mappedClass(PLAYER_ENTITY).isInstance(player)) {
                return false;
            }

            if (canBypassBorderRules(player)) {
                return false;
            }

            Object world = getEntityWorld(player);
            if (world == null) {
                return false;
            }

            double x = getEntityDouble(player, "method_23317", "()D");
            double z = getEntityDouble(player, "method_23321", "()D");
            double dx = getVec3dComponent(movement, "field_1352", "x");
            double dz = getVec3dComponent(movement, "field_1350", "z");

            if (Math.sqrt(dx * dx + dz * dz) <= 1.0E-7D) {
                return false;
            }

            // The vertical component isn't read; only the horizontal path is tested.
            return movementPathTouchesBorder(world, x, z, dx, dz);
        } catch (Throwable borderError) {
            return false;
        }
    }


    /**
     * Returns Boolean.FALSE to cancel a server-side block break above a Deny block,
     * or null to leave the break to vanilla.
     */
    public static Boolean handleInteractionManagerTryBreak(Object interactionManager, Object pos) {
        // Reads the player and world from the server interaction manager's fields, then checks the
        // column below the block being broken. Spectators and every failure give null, so the
        // break continues as usual.
        try {
            if (interactionManager == null || pos == null || mappings == null) {
                return null;
            }

            // Both values come from fields of the server interaction manager, so this hook expects
            // a server-side manager.
            Object player = interactionManagerPlayer(interactionManager);
            Object world = interactionManagerWorld(interactionManager);
            if (player == null || world == null || isSpectator(player)) {
                return null;
            }

            // The scan starts one block below pos, so the block being broken is not itself
            // checked.
            ColumnRule rule = findHighestAllowDenyBelow(world, pos);

            if (rule.kind() == RuleKind.DENY && !canBypassSpecialBuildRules(player)) {
                return Boolean.FALSE;
            }

            if (rule.kind() == RuleKind.ALLOW && isAdventureAllowEnabledFor(player)) {
                // Allowed breaks continue through the normal vanilla code path.
                return null;
            }

            return null;
        } catch (Throwable interactionError) {
            interactionError.printStackTrace();
            return null;
        }
    }

    /**
     * While a non-creative player breaks a block above an Allow block, temporarily makes
     * the interaction manager see Survival mode. The previous mode is restored by
     * {@link #endAllowGameModeScope()}.
     */
    public static void beginClientAllowGameModeScope(Object interactionManager, Object pos) {
        // Takes the client object from the manager's field and reads the player and world from it.
        // If the column qualifies, it swaps the manager's game-mode field until
        // endAllowGameModeScope runs.
        try {
            if (interactionManager == null || pos == null || mappings == null || !allowAdventureModeUseAllowBlocks) {
                return;
            }

            // The client interaction manager stores a client reference, and the player and world
            // come from two fields of that object.
            Object minecraft = instanceField(interactionManager, CLIENT_PLAYER_INTERACTION_MANAGER, "field_3712", "Lnet/minecraft/class_310;");
            beginAllowGameModeScope(
                interactionManager,
                "field_3719",
                CLIENT_PLAYER_INTERACTION_MANAGER,
                instanceField(minecraft, MINECRAFT_CLIENT, "field_1724", "Lnet/minecraft/class_746;"),
                instanceField(minecraft, MINECRAFT_CLIENT, "field_1687", "Lnet/minecraft/class_638;"),
                pos
            );
        } catch (Throwable scopeError) {
            scopeError.printStackTrace();
        }
    }

    /**
     * Server counterpart, taking the player and world from the server interaction manager and
     * swapping the game-mode field on it.
     */
    public static void beginServerAllowGameModeScope(Object interactionManager, Object pos) {
        try {
            if (interactionManager == null || pos == null || mappings == null || !allowAdventureModeUseAllowBlocks) {
                return;
            }

            beginAllowGameModeScope(
                interactionManager,
                "field_14005",
                SERVER_PLAYER_INTERACTION_MANAGER,
                interactionManagerPlayer(interactionManager),
                interactionManagerWorld(interactionManager),
                pos
            );
        } catch (Throwable scopeError) {
            scopeError.printStackTrace();
        }
    }

    /**
     * Restores the newest saved game mode on this thread, if there is one. begin pushes only when
     * it changed a mode, but this method pops in every case, so each call undoes the last recorded
     * change; on an empty stack it restores nothing.
     */
    public static void endAllowGameModeScope() {
        try {
            // get() creates an empty deque when this thread has none, so a call with no open scope
            // is harmless.
            Deque<TemporaryGameMode> stack = TEMPORARY_GAME_MODES.get();
            // pollLast returns null on an empty deque instead of throwing.
            TemporaryGameMode previous = stack.pollLast();
            if (previous != null) {
                previous.field().set(previous.owner(), previous.oldGameMode());
            }
            // Removing the thread-local once it is empty keeps no deque attached to long-lived
            // threads.
            if (stack.isEmpty()) {
                TEMPORARY_GAME_MODES.remove();
            }
        } catch (Throwable scopeError) {
            scopeError.printStackTrace();
        }
    }

    /**
     * Writes the mode returned by survivalGameMode into the owner's game-mode field and records
     * the old value for later restoration. Nothing is pushed when the column doesn't qualify, when
     * either mode is missing, or when the field already holds that mode.
     */
    private static void beginAllowGameModeScope(
        Object owner,
        String gameModeFieldName,
        String gameModeFieldOwner,
        Object player,
        Object world,
        Object pos
    ) throws Exception {
        if (!shouldUseAllowGameModeScope(player, world, pos)) {
            return;
        }

        // The field name is mapped against the given owner class, but the field is searched on the
        // owner's runtime class and its superclasses.
        Field field = findField(owner.getClass(), mappedField(gameModeFieldOwner, gameModeFieldName, "Lnet/minecraft/class_1934;"));
        field.setAccessible(true);
        Object oldGameMode = field.get(owner);
        Object survival = survivalGameMode();
        // Identity comparison works because game modes are enum constants.
        if (survival == null || oldGameMode == null || oldGameMode == survival) {
            return;
        }

        // The field is changed before the entry is pushed, so the stack always describes a change
        // that has actually been made.
        field.set(owner, survival);
        TEMPORARY_GAME_MODES.get().addLast(new TemporaryGameMode(owner, field, oldGameMode));
    }

    /**
     * Qualifies only a non-spectator, non-creative player breaking a non-air block whose column
     * has an Allow block as the nearest Allow or Deny below, with the config flag on.
     */
    private static boolean shouldUseAllowGameModeScope(Object player, Object world, Object pos) throws Exception {
        if (player == null
            || world == null
            || pos == null
            || isSpectator(player)
            || isCreative(player)
            || !allowAdventureModeUseAllowBlocks) {
            return false;
        }

        // Air blocks are skipped so that swings at empty space don't open a scope.
        if (isAir(world, pos)) {
            return false;
        }

        ColumnRule rule = findHighestAllowDenyBelow(world, pos);
        return rule.kind() == RuleKind.ALLOW;
    }

    /**
     * Returns the first enum constant of the game-mode class whose numeric id is 0, or null if the
     * class has no enum constants or none has that id.
     */
    private static Object survivalGameMode() throws Exception {
        Class<?> gameModeClass = mappedClass(GAME_MODE);
        // getEnumConstants returns null when the class isn't an enum.
        Object[] constants = gameModeClass.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            // A reflective failure reading any id escapes to the caller instead of skipping that
            // constant.
            if (gameModeId(constant) == 0) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Calls the int-returning id getter on the constant's runtime class; the result is unboxed via
     * Number.
     */
    private static int gameModeId(Object gameMode) throws Exception {
        return ((Number) gameMode.getClass()
            .getMethod(mappedMethod(GAME_MODE, "method_8379", "()I"))
            .invoke(gameMode)).intValue();
    }

    /**
     * Same two-step lookup as getBoxDouble, applied to a vector's x, y or z field, falling back to
     * the plain name.
     */
    private static double getVec3dComponent(Object vec, String intermediaryField, String fallbackName) throws Exception {
        try {
            Field field = findField(vec.getClass(), mappedField(VEC3D, intermediaryField, "D"));
            field.setAccessible(true);
            return ((Number) field.get(vec)).doubleValue();
        } catch (Throwable mappingError) {
            Field field = findField(vec.getClass(), fallbackName);
            field.setAccessible(true);
            return ((Number) field.get(vec)).doubleValue();
        }
    }

    /**
     * Reads a player field from a server interaction manager; callers pass either manager type,
     * and findField searches the object's runtime class.
     */
    private static Object interactionManagerPlayer(Object interactionManager) throws Exception {
        return instanceField(interactionManager, SERVER_PLAYER_INTERACTION_MANAGER, "field_14008", "Lnet/minecraft/class_3222;");
    }

    /**
     * Reads the world field from a server interaction manager in the same way.
     */
    private static Object interactionManagerWorld(Object interactionManager) throws Exception {
        return instanceField(interactionManager, SERVER_PLAYER_INTERACTION_MANAGER, "field_14007", "Lnet/minecraft/class_3218;");
    }

    /**
     * A cast truncates toward zero, so negative non-integers need one less: −0.3 casts to 0 and
     * becomes −1, while −2.0 stays −2. Values outside int range saturate in the cast.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /**
     * Calls the world's client-side flag getter; a null result counts as false.
     */
    private static boolean isClient(Object world) throws Exception {
        Method method = world.getClass().getMethod(mappedMethod(WORLD, "method_8608", "()Z"));
        return Boolean.TRUE.equals(method.invoke(world));
    }

    /**
     * Unlike isCreative, reflective failures here throw to the caller instead of returning false.
     */
    private static boolean isSpectator(Object player) throws Exception {
        Method method = player.getClass().getMethod(mappedMethod(ENTITY, "method_7325", "()Z"));
        return Boolean.TRUE.equals(method.invoke(player));
    }

    /**
     * Tries two mapped boolean getters in turn; true from either counts as creative. Any
     * reflective failure reads as false.
     */
    private static boolean isCreative(Object player) {
        if (player == null) {
            return false;
        }

        if (invokeBooleanNoArgs(player, PLAYER_ENTITY, "method_68878", "()Z")) {
            return true;
        }

        // The second getter is mapped against a different owner class than the first.
        return invokeBooleanNoArgs(player, "net.minecraft.class_1309", "method_56992", "()Z");
    }

    /**
     * Uses the player's boolean getter for this check. If it can't be called reflectively,
     * creative mode is used instead, so non-creative players then count as unable.
     */
    private static boolean canModifyBlocks(Object player) {
        try {
            Method method = player.getClass().getMethod(mappedMethod(PLAYER_ENTITY, "method_7294", "()Z"));
            return Boolean.TRUE.equals(method.invoke(player));
        } catch (Throwable ignored) {
            // A failed lookup is not the same as false: here a creative player still counts as
            // able.
            return isCreative(player);
        }
    }

    /**
     * Spectators, creative level-two operators and creative players bypass Deny blocks.
     */
    private static boolean canBypassSpecialBuildRules(Object player) throws Exception {
        if (isSpectator(player)) {
            return true;
        }

        if (isCreativeLevelTwoOp(player)) {
            return true;
        }

        return isCreative(player);
    }

    /**
     * Spectators always bypass, and non-creative players never do. A creative player bypasses on a
     * client world, and elsewhere only when isCreativeLevelTwoOp returns true.
     */
    private static boolean canBypassBorderRules(Object player) throws Exception {
        if (isSpectator(player)) {
            return true;
        }

        if (!isCreative(player)) {
            return false;
        }

        // Creative players on the client side bypass the border.
        try {
            Object world = getEntityWorld(player);
            if (world != null && isClient(world)) {
                return true;
            }
        } catch (Throwable ignored) {
            // Fall back to the operator check below.
        }

        // Otherwise creative players need operator level two.
        return isCreativeLevelTwoOp(player);
    }

    /**
     * A single mapped boolean getter on the player; reflective failure yields false, so no bypass
     * is granted.
     */
    private static boolean isCreativeLevelTwoOp(Object player) {
        return invokeBooleanNoArgs(player, PLAYER_ENTITY, "method_7338", "()Z");
    }

    /**
     * Finds a public no-argument method by its mapped name on the object's runtime class and
     * returns true only for Boolean.TRUE. Null objects, missing methods and thrown exceptions all
     * give false.
     */
    private static boolean invokeBooleanNoArgs(
        Object player,
        String intermediaryOwnerClass,
        String intermediaryMethod,
        String descriptor
    ) {
        if (player == null) {
            return false;
        }

        // getMethod also finds public methods inherited from superclasses, so the runtime class
        // may be any subclass of the named owner.
        try {
            Method method = player.getClass().getMethod(mappedMethod(intermediaryOwnerClass, intermediaryMethod, descriptor));
            return Boolean.TRUE.equals(method.invoke(player));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the mapped world getter first. Next it takes the first public no-argument method
     * returning a world type, whose choice depends on getMethods order, which Java leaves
     * unspecified. Last it reads the entity's world field directly.
     */
    private static Object getEntityWorld(Object entity) throws Exception {
        try {
            return entity.getClass()
                .getMethod(mappedMethod(HELD_ITEM_CONTEXT, "method_73183", "()Lnet/minecraft/class_1937;"))
                .invoke(entity);
        } catch (Throwable ignored) {
            // Fall through to the fallbacks below.
        }

        // Fallback: any public no-argument method returning a world, then the entity's world field.
        Class<?> worldClass = mappedClass(WORLD);
        // Any exception thrown by a matching method propagates instead of trying the next one.
        for (Method method : entity.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && worldClass.isAssignableFrom(method.getReturnType())) {
                method.setAccessible(true);
                return method.invoke(entity);
            }
        }

        // If this lookup also fails, NoSuchFieldException reaches the caller.
        Field field = findField(entity.getClass(), mappedField(ENTITY, "field_6002", "Lnet/minecraft/class_1937;"));
        field.setAccessible(true);
        return field.get(entity);
    }

    /**
     * Calls a no-argument numeric getter declared on the entity class; used for the x, y and z
     * position getters.
     */
    private static double getEntityDouble(Object entity, String intermediaryMethod, String descriptor) throws Exception {
        return ((Number) entity.getClass()
            .getMethod(mappedMethod(ENTITY, intermediaryMethod, descriptor))
            .invoke(entity)).doubleValue();
    }

    /**
     * Writes 0.0 into a double field on the player. A missing field or a type that doesn't take
     * setDouble is silently ignored.
     */
    private static void resetFallDistance(Object player) {
        try {
            Field field = findField(player.getClass(), mappedField(ENTITY, "field_6017", "D"));
            field.setAccessible(true);
            field.setDouble(player, 0.0D);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls a three-double void method on the entity with the target coordinates; the y passed by
     * the tick handler is the player's current or saved y.
     */
    private static void requestTeleport(Object player, double x, double y, double z) throws Exception {
        player.getClass()
            .getMethod(mappedMethod(ENTITY, "method_5859", "(DDD)V"), double.class, double.class, double.class)
            .invoke(player, x, y, z);
    }

    /**
     * The hit result's block position, the clicked block itself rather than the cell next to it.
     */
    private static Object getBlockHitPos(Object hitResult) throws Exception {
        return hitResult.getClass()
            .getMethod(mappedMethod(BLOCK_HIT_RESULT, "method_17777", "()Lnet/minecraft/class_2338;"))
            .invoke(hitResult);
    }

    private static Object getBlockHitSide(Object hitResult) throws Exception {
        return hitResult.getClass()
            .getMethod(mappedMethod(BLOCK_HIT_RESULT, "method_17780", "()Lnet/minecraft/class_2350;"))
            .invoke(hitResult);
    }

    /**
     * Creates a new position through the public three-int constructor on each call, once per level
     * during column scans.
     */
    private static Object blockPos(int x, int y, int z) throws Exception {
        return mappedClass(BLOCK_POS)
            .getConstructor(int.class, int.class, int.class)
            .newInstance(x, y, z);
    }

    /**
     * Coordinate getters are declared on the integer-vector class and looked up on the position's
     * runtime class.
     */
    private static int getBlockPosX(Object pos) throws Exception {
        return ((Number) pos.getClass().getMethod(mappedMethod(VEC3I, "method_10263", "()I")).invoke(pos)).intValue();
    }

    private static int getBlockPosY(Object pos) throws Exception {
        return ((Number) pos.getClass().getMethod(mappedMethod(VEC3I, "method_10264", "()I")).invoke(pos)).intValue();
    }

    private static int getBlockPosZ(Object pos) throws Exception {
        return ((Number) pos.getClass().getMethod(mappedMethod(VEC3I, "method_10260", "()I")).invoke(pos)).intValue();
    }

    /**
     * Each call reflects on the world anew; failures fall back to the fixed constants.
     */
    private static int worldBottomY(Object world) {
        try {
            return ((Number) world.getClass().getMethod(mappedMethod(HEIGHT_LIMIT_VIEW, "method_31607", "()I")).invoke(world)).intValue();
        } catch (Throwable ignored) {
            return FALLBACK_SCAN_MIN_Y;
        }
    }

    /**
     * The returned value is used as an exclusive upper bound in scanBorderInColumn.
     */
    private static int worldTopYExclusive(Object world) {
        try {
            return ((Number) world.getClass().getMethod(mappedMethod(HEIGHT_LIMIT_VIEW, "method_31600", "()I")).invoke(world)).intValue();
        } catch (Throwable ignored) {
            return FALLBACK_SCAN_MAX_Y_EXCLUSIVE;
        }
    }

    /**
     * Scans downward from the block below pos to the world bottom and returns the first Allow or
     * Deny block met, the highest one below. With Allow at y = 60 and Deny at y = 50, a position
     * at y = 70 gets ALLOW at 60.
     */
    private static ColumnRule findHighestAllowDenyBelow(Object world, Object pos) throws Exception {
        int x = getBlockPosX(pos);
        int z = getBlockPosZ(pos);
        // Starting one below means a block at pos itself never counts as its own rule.
        int startY = getBlockPosY(pos) - 1;
        int minY = worldBottomY(world);

        // Unlike border lookups, this scan isn't cached. Each level can cost two block-state
        // reads, one per isBlock call.
        for (int y = startY; y >= minY; y--) {
            Object scanPos = blockPos(x, y, z);

            // Deny is tested before Allow at each level, but one position holds one block, so the
            // order only matters for cost.
            if (isBlock(world, scanPos, DENY_BLOCK)) {
                return new ColumnRule(RuleKind.DENY, y);
            }

            if (isBlock(world, scanPos, ALLOW_BLOCK)) {
                return new ColumnRule(RuleKind.ALLOW, y);
            }
        }

        // Returned when neither block exists below pos, including when pos is at or below the
        // world bottom.
        return ColumnRule.NONE;
    }

    /**
     * Moves the position one step in the given direction through the position class's offset
     * method.
     */
    private static Object offset(Object pos, Object direction) throws Exception {
        return pos.getClass()
            .getMethod(mappedMethod(BLOCK_POS, "method_10093", "(Lnet/minecraft/class_2350;)Lnet/minecraft/class_2338;"), mappedClass(DIRECTION))
            .invoke(pos, direction);
    }

    private static Object down(Object pos) throws Exception {
        return pos.getClass().getMethod(mappedMethod(BLOCK_POS, "method_10074", "()Lnet/minecraft/class_2338;")).invoke(pos);
    }

    /**
     * Reads a block state through the block-view interface method, found on the world's runtime
     * class.
     */
    private static Object getBlockState(Object world, Object pos) throws Exception {
        return world.getClass()
            .getMethod(mappedMethod(BLOCK_VIEW, "method_8320", "(Lnet/minecraft/class_2338;)Lnet/minecraft/class_2680;"), mappedClass(BLOCK_POS))
            .invoke(world, pos);
    }

    private static boolean isBlock(Object world, Object pos, Object block) throws Exception {
        return stateIsBlock(getBlockState(world, pos), block);
    }

    /**
     * Asks the state whether it is of the given block; a null block argument is passed through to
     * that method unchanged.
     */
    private static boolean stateIsBlock(Object blockState, Object block) throws Exception {
        Method method = blockState.getClass()
            .getMethod(mappedMethod(ABSTRACT_BLOCK_STATE, "method_27852", "(Lnet/minecraft/class_2248;)Z"), mappedClass(BLOCK));
        return Boolean.TRUE.equals(method.invoke(blockState, block));
    }

    /**
     * A failure reading the state propagates, but a failure in the air check itself returns false,
     * which makes manual placement refuse.
     */
    private static boolean isAir(Object world, Object pos) throws Exception {
        Object blockState = getBlockState(world, pos);

        try {
            Method method = blockState.getClass().getMethod(mappedMethod(ABSTRACT_BLOCK_STATE, "method_26215", "()Z"));
            return Boolean.TRUE.equals(method.invoke(blockState));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The block's default state, with no properties set from the placement context.
     */
    private static Object defaultBlockState(Object block) throws Exception {
        return block.getClass().getMethod(mappedMethod(BLOCK, "method_9564", "()Lnet/minecraft/class_2680;")).invoke(block);
    }

    /**
     * Calls the world's three-argument block-state setter and reports its boolean result; a null
     * result counts as false.
     */
    private static boolean setBlockState(Object world, Object pos, Object blockState, int flags) throws Exception {
        Method method = world.getClass()
            .getMethod(
                mappedMethod(MODIFIABLE_WORLD, "method_8652", "(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;I)Z"),
                mappedClass(BLOCK_POS),
                mappedClass(BLOCK_STATE),
                int.class
            );
        return Boolean.TRUE.equals(method.invoke(world, pos, blockState, flags));
    }

    private static boolean breakBlock(Object world, Object pos, Object entity) throws Exception {
        Method method = world.getClass()
            .getMethod(
                mappedMethod(MODIFIABLE_WORLD, "method_30093", "(Lnet/minecraft/class_2338;ZLnet/minecraft/class_1297;I)Z"),
                mappedClass(BLOCK_POS),
                boolean.class,
                mappedClass(ENTITY),
                int.class
            );
        return Boolean.TRUE.equals(method.invoke(world, pos, true, entity, 512));
    }

    /**
     * Searches the player's public methods for the first one that takes one argument the hand fits
     * and returns an item stack. The pick depends on getMethods order.
     */
    private static Object getStackInHand(Object player, Object hand) throws Exception {
        Class<?> stackClass = mappedClass(ITEM_STACK);

        for (Method method : player.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }

            if (!stackClass.isAssignableFrom(method.getReturnType())) {
                continue;
            }

            // isInstance on the parameter type makes the check work for the hand's runtime enum
            // type without knowing its mapped name.
            if (!method.getParameterTypes()[0].isInstance(hand)) {
                continue;
            }

            method.setAccessible(true);
            return method.invoke(player, hand);
        }

        // Thrown when no method matches; the use listener catches it and answers PASS.
        throw new NoSuchMethodException("Could not find getStackInHand method");
    }

    /**
     * Returns the block a stack would place, or null when the stack is null or its item isn't a
     * block item.
     */
    private static Object getBlockFromStack(Object stack) throws Exception {
        if (stack == null) {
            return null;
        }

        Object item = stack.getClass().getMethod(mappedMethod(ITEM_STACK, "method_7909", "()Lnet/minecraft/class_1792;")).invoke(stack);
        // The block-item class check keeps items that aren't blocks, such as tools, out of the
        // placement rules.
        if (!mappedClass(BLOCK_ITEM).isInstance(item)) {
            return null;
        }

        return item.getClass().getMethod(mappedMethod(BLOCK_ITEM, "method_7711", "()Lnet/minecraft/class_2248;")).invoke(item);
    }

    /**
     * Calls the stack's shrink-by-amount method; failures are printed rather than thrown, so a
     * placed block stays placed.
     */
    private static void decrementStack(Object stack, int amount) {
        try {
            stack.getClass()
                .getMethod(mappedMethod(ITEM_STACK, "method_7934", "(I)V"), int.class)
                .invoke(stack, amount);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Maps a name to a result constant read from a static field on each call. Any name without its
     * own case, including "PASS", reads the default field.
     */
    private static Object action(String name) throws Exception {
        Class<?> actionResultClass = mappedClass(ACTION_RESULT);

        return switch (name) {
            case "SUCCESS" -> staticField(actionResultClass, ACTION_RESULT, "field_5812", "Lnet/minecraft/class_1269;");
            case "FAIL" -> staticField(actionResultClass, ACTION_RESULT, "field_5814", "Lnet/minecraft/class_1269;");
            case "CONSUME" -> staticField(actionResultClass, ACTION_RESULT, "field_21466", "Lnet/minecraft/class_1269;");
            default -> staticField(actionResultClass, ACTION_RESULT, "field_5811", "Lnet/minecraft/class_1269;");
        };
    }

    /**
     * Registers a listener on the item-group modify event for the tab key read from a static
     * field. On each callback it inserts the given items after the anchor from
     * repeatingCommandBlockItem, or appends them one by one when no addAfter overload fits.
     */
    private static void addItemsToOperatorUtilitiesTab(Object... items) throws Exception {
        Class<?> registryKeyClass = mappedClass(REGISTRY_KEY);
        Class<?> itemGroupsClass = mappedClass(ITEM_GROUPS);

        Object operatorUtilitiesKey = staticField(
            itemGroupsClass,
            ITEM_GROUPS,
            "field_41063",
            "Lnet/minecraft/class_5321;"
        );

        // modifyEntriesEvent takes the tab's registry key and returns the event for that tab.
        Object event = Class.forName("net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents")
            .getMethod("modifyEntriesEvent", registryKeyClass)
            .invoke(null, operatorUtilitiesKey);

        // Same name-and-arity lookup as for the tick event, because the event's runtime class is
        // unknown.
        Method register = findRegisterMethod(event);
        register.setAccessible(true);

        Class<?> listenerClass = Class.forName(
            "net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents$ModifyEntries"
        );

        // The handler captures the items varargs array, so every callback adds the same three
        // items.
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "Bedrock item group listener");
            }

            if (args != null) {
                Object entries = findEntriesArgument(args);
                // A null entries argument skips both insertion paths.
                if (entries != null && !addEntriesAfter(entries, repeatingCommandBlockItem(), items)) {
                    // No compatible addAfter(anchor, items) overload: append the items instead.
                    for (Object item : items) {
                        addEntry(entries, item);
                    }
                }
            }

            return null;
        };

        // The proxy uses the listener interface's own class loader, which the Proxy API requires
        // to see that interface.
        Object listener = Proxy.newProxyInstance(
            listenerClass.getClassLoader(),
            new Class<?>[]{listenerClass},
            handler
        );

        register.invoke(event, listener);
    }

    /**
     * Reads the anchor item from a static field on the items class.
     */
    private static Object repeatingCommandBlockItem() throws Exception {
        return staticField(mappedClass(ITEMS), ITEMS, "field_8468", "Lnet/minecraft/class_1792;");
    }

    /**
     * Tries each public method named addAfter in getMethods order. Overloads whose parameters
     * don't fit are skipped, and the first call that completes without throwing returns true.
     */
    private static boolean addEntriesAfter(Object entries, Object anchor, Object... items) {
        for (Method method : entries.getClass().getMethods()) {
            if (!method.getName().equals("addAfter")) {
                continue;
            }

            try {
                method.setAccessible(true);
                // null means this overload's parameter types don't accept the anchor and items.
                Object[] args = buildAddAfterArguments(method, anchor, items);
                if (args == null) {
                    continue;
                }

                // A throwing overload falls through to the next, so one rejected signature doesn't
                // stop the search.
                method.invoke(entries, args);
                return true;
            } catch (Throwable ignored) {
                // Try any remaining compatible overload before resorting to a plain append.
            }
        }

        return false;
    }

    /**
     * Builds arguments for one of three shapes: a varargs or array second parameter, filled with
     * every item, or a single item parameter when exactly one item is given. Returns null when the
     * anchor or any item doesn't match the declared types.
     */
    private static Object[] buildAddAfterArguments(Method method, Object anchor, Object[] items) {
        Class<?>[] parameters = method.getParameterTypes();

        // The anchor must fit the first parameter; an overload whose first parameter is a stack
        // type rejects the Item anchor here.
        if (method.isVarArgs() && parameters.length == 2 && parameters[0].isInstance(anchor)) {
            Class<?> componentType = parameters[1].getComponentType();
            Object array = Array.newInstance(componentType, items.length);
            for (int i = 0; i < items.length; i++) {
                if (!componentType.isInstance(items[i])) {
                    return null;
                }
                Array.set(array, i, items[i]);
            }
            return new Object[]{anchor, array};
        }

        // Also matches varargs methods, since their last parameter is an array; the varargs branch
        // above has already handled that case.
        if (parameters.length == 2 && parameters[0].isInstance(anchor) && parameters[1].isArray()) {
            Class<?> componentType = parameters[1].getComponentType();
            Object array = Array.newInstance(componentType, items.length);
            for (int i = 0; i < items.length; i++) {
                if (!componentType.isInstance(items[i])) {
                    return null;
                }
                Array.set(array, i, items[i]);
            }
            return new Object[]{anchor, array};
        }

        // The single-item shape is used only when exactly one item is passed, so the three-item
        // call never matches it.
        if (items.length == 1
            && parameters.length == 2
            && parameters[0].isInstance(anchor)
            && parameters[1].isInstance(items[0])) {
            return new Object[]{anchor, items[0]};
        }

        return null;
    }

    /**
     * Returns the first argument that is an item-group entries object. Otherwise it returns the
     * first argument with a void one-argument method that accepts ALLOW_ITEM, or null.
     */
    private static Object findEntriesArgument(Object[] args) throws Exception {
        Class<?> entriesClass = mappedClass(ITEM_GROUP_ENTRIES);

        // Null arguments are skipped in both passes.
        for (Object arg : args) {
            if (arg != null && entriesClass.isInstance(arg)) {
                return arg;
            }
        }

        // Fallback: any argument with a single-argument add method that accepts the items.
        for (Object arg : args) {
            // ALLOW_ITEM stands for all three items, since all are block items of the same type.
            if (arg != null && canAddItem(arg, ALLOW_ITEM)) {
                return arg;
            }
        }

        return null;
    }

    /**
     * Matches any public void method with one parameter the item fits, whatever its name.
     */
    private static boolean canAddItem(Object entries, Object item) {
        for (Method method : entries.getClass().getMethods()) {
            if (method.getParameterCount() == 1
                && method.getReturnType() == void.class
                && method.getParameterTypes()[0].isInstance(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Invokes the first such method by the same rule as canAddItem, so a method chosen on the
     * probe item also fits each registered block item.
     */
    private static void addEntry(Object entries, Object item) throws Exception {
        for (Method method : entries.getClass().getMethods()) {
            if (method.getParameterCount() == 1
                && method.getReturnType() == void.class
                && method.getParameterTypes()[0].isInstance(item)) {
                method.setAccessible(true);
                method.invoke(entries, item);
                return;
            }
        }

        // A checked exception leaving the proxy handler is wrapped by the Proxy API in
        // UndeclaredThrowableException, which reaches the event's caller.
        throw new NoSuchMethodException("Could not find an ItemGroup.Entries add method for " + item);
    }

    /**
     * Returns the first public one-argument method named register. setAccessible is applied by
     * callers so the call still works when that method is declared on a non-public implementation
     * class.
     */
    private static Method findRegisterMethod(Object event) throws NoSuchMethodException {
        for (Method method : event.getClass().getMethods()) {
            if (method.getName().equals("register") && method.getParameterCount() == 1) {
                return method;
            }
        }

        throw new NoSuchMethodException("Could not find Fabric API event register method");
    }

    /**
     * Reads the event from a public static field, builds a proxy of the listener interface around
     * the handler, and registers it.
     */
    private static void registerFabricEvent(
        Class<?> eventClass,
        String eventFieldName,
        Class<?> listenerClass,
        InvocationHandler handler
    ) throws Exception {
        // getField finds only public fields, including inherited ones.
        Object event = eventClass.getField(eventFieldName).get(null);
        Method register = findRegisterMethod(event);
        register.setAccessible(true);

        Object listener = Proxy.newProxyInstance(
            listenerClass.getClassLoader(),
            new Class<?>[]{listenerClass},
            handler
        );

        register.invoke(event, listener);
    }

    /**
     * Proxies dispatch only toString, hashCode and equals from Object to the handler, so the
     * default branch is not reached through a proxy.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String label) {
        return switch (method.getName()) {
            case "toString" -> label;
            case "hashCode" -> System.identityHashCode(proxy);
            // Identity equality, consistent with the identity hash code above.
            case "equals" -> proxy == args[0];
            default -> null;
        };
    }

    /**
     * Calls the static factory that derives an element key from a registry's root key and an
     * identifier.
     */
    private static Object registryKeyFor(Class<?> registryKeyClass, Object registryKey, Object identifier) throws Exception {
        return registryKeyClass
            .getMethod(
                mappedMethod(REGISTRY_KEY, "method_29179", "(Lnet/minecraft/class_5321;Lnet/minecraft/class_2960;)Lnet/minecraft/class_5321;"),
                registryKeyClass,
                mappedClass(IDENTIFIER)
            )
            .invoke(null, registryKey, identifier);
    }

    /**
     * Calls the static register method taking registry, identifier and value; its return value is
     * the registered value.
     */
    private static Object register(Class<?> registryClass, Class<?> identifierClass, Object registry, Object identifier, Object value) throws Exception {
        return registryClass
            .getMethod(
                mappedMethod(REGISTRY, "method_10230", "(Lnet/minecraft/class_2378;Lnet/minecraft/class_2960;Ljava/lang/Object;)Ljava/lang/Object;"),
                registryClass,
                identifierClass,
                Object.class
            )
            .invoke(null, registry, identifier, value);
    }

    /**
     * Calls the static factory that builds an identifier from namespace and path.
     */
    private static Object identifier(String namespace, String path) throws Exception {
        return mappedClass(IDENTIFIER)
            .getMethod(mappedMethod(IDENTIFIER, "method_60655", "(Ljava/lang/String;Ljava/lang/String;)Lnet/minecraft/class_2960;"), String.class, String.class)
            .invoke(null, namespace, path);
    }

    /**
     * field.get(null) reads a static field; the owner class is searched through its superclasses
     * by the mapped name.
     */
    private static Object staticField(Class<?> ownerClass, String intermediaryOwnerClass, String intermediaryField, String fieldDescriptor) throws Exception {
        Field field = findField(ownerClass, mappedField(intermediaryOwnerClass, intermediaryField, fieldDescriptor));
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Reads an instance field by mapped name from the owner's runtime class or a superclass,
     * making private fields readable.
     */
    private static Object instanceField(
        Object owner,
        String intermediaryOwnerClass,
        String intermediaryField,
        String fieldDescriptor
    ) throws Exception {
        Field field = findField(owner.getClass(), mappedField(intermediaryOwnerClass, intermediaryField, fieldDescriptor));
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * getDeclaredField also finds private fields but searches only one class, so the loop walks
     * superclasses. The final getField covers public fields inherited from interfaces and throws
     * NoSuchFieldException if nothing matches.
     */
    private static Field findField(Class<?> ownerClass, String mappedFieldName) throws NoSuchFieldException {
        Class<?> current = ownerClass;
        // The walk ends after Object, whose superclass is null.
        while (current != null) {
            try {
                return current.getDeclaredField(mappedFieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        // Interface constants are not reached by the superclass walk, but getField finds them.
        return ownerClass.getField(mappedFieldName);
    }

    /**
     * Before initialization requireNonNull throws a NullPointerException with a clear message
     * instead of failing inside the mapping lookup.
     */
    private static Class<?> mappedClass(String intermediaryName) throws ClassNotFoundException {
        Objects.requireNonNull(mappings, "MappingResolver not initialized");
        // Class.forName here uses this class's own loader, which must be able to see the game
        // classes.
        String mappedName = mappings.mapClassName("intermediary", intermediaryName);
        return Class.forName(mappedName);
    }

    /**
     * No null check: calling this before onInitialize throws a NullPointerException.
     */
    private static String mappedMethod(String intermediaryOwnerClass, String intermediaryMethod, String descriptor) {
        return mappings.mapMethodName("intermediary", intermediaryOwnerClass, intermediaryMethod, descriptor);
    }

    /**
     * Field descriptors are required by the mapping lookup, such as D for a double.
     */
    private static String mappedField(String intermediaryOwnerClass, String intermediaryField, String descriptor) {
        return mappings.mapFieldName("intermediary", intermediaryOwnerClass, intermediaryField, descriptor);
    }

    /**
     * Pairs a registered block with its block item, as returned by the registry calls.
     */
    private record RegisteredBlock(Object block, Object item) {
    }

    /**
     * The entity position recorded while the player stood clear of a border column, used as the
     * first teleport target.
     */
    private record SafePosition(double x, double y, double z) {
    }

    /**
     * NONE means no Allow or Deny block exists below the checked position.
     */
    private enum RuleKind {
        NONE,
        ALLOW,
        DENY
    }

    /**
     * y is the level where the rule block was found.
     */
    private record ColumnRule(RuleKind kind, int y) {
        /**
         * Integer.MIN_VALUE marks "no level" for the NONE result; this one shared instance is
         * returned whenever nothing is found.
         */
        private static final ColumnRule NONE = new ColumnRule(RuleKind.NONE, Integer.MIN_VALUE);
    }

    /**
     * Everything needed to undo one swap: the object changed, the field, and the value it held
     * before.
     */
    private record TemporaryGameMode(Object owner, Field field, Object oldGameMode) {
    }
}
