/*
 * Stand-in for the Hytale server (not the real server): the short host start. It creates one
 * world ("world"), loads the plug-in named by the manifest.json on the class path, runs setup and
 * start, and plays each line of standard input the way the server would deliver it, through what
 * the plug-in registered (commands, ECS systems, event listeners, packet watchers and filters).
 * It prints what the plug-in sends: "[console] text" and "[player] text". "stop" or the end of
 * the input shuts the plug-in down. Lines (coordinates are whole blocks):
 *   /co ...                         a command typed at the console
 *   <player> /co ...                the same typed by a player (players join on first use)
 *   <player> chat <text>
 *   <player> break|use|open|gather x y z       (open: a container; gather: pick a block up)
 *   <player> place <block> x y z [rotation]
 *   <player> click left|right x y z
 *   <player> take|put <item> <amount>          (in the open container window)   <player> close
 *   <player> pour <fluid> x y z                (Water or Lava, from a bucket)
 *   <player> drop <item> <amount>              <player> pickup (walks onto the nearest item)
 *   <player> kill <npc>   <player> hand <npc> <item> <amount>   spawn|despawn <npc> [x y z]
 *   set <block> x y z   block x y z   give <player> <item> <amount>   tp <player> x y z
 *   perm <player> <node> on|off   wait <ms>   stop
 * Players hold no permission until perm grants one; "node.*" grants every node below it.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MouseButtonEvent;
import com.hypixel.hytale.protocol.MouseButtonState;
import com.hypixel.hytale.protocol.MouseButtonType;
import com.hypixel.hytale.protocol.WorldInteraction;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.protocol.packets.interface_.ChatMessage;
import com.hypixel.hytale.protocol.packets.player.MouseInteraction;
import com.hypixel.hytale.protocol.packets.window.CloseWindow;
import com.hypixel.hytale.protocol.packets.window.OpenWindow;
import com.hypixel.hytale.protocol.packets.window.SendWindowAction;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.CameraManager;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.windows.BlockWindow;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerMouseButtonEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class PluginHost {
    /**
     * Reads Name and Main with a regex instead of parsing manifest.json as JSON, as the real
     * server does. So a value that holds an escaped quote is cut short here.
     */
    private static final Pattern MANIFEST_ENTRY = Pattern.compile("\"(Name|Main)\"\\s*:\\s*\"([^\"]+)\"");

    private final Path dataFolder;
    private final Console console = new Console();
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();
    private World world;
    private JavaPlugin plugin;

    public PluginHost(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost(Path.of(args.length > 0 ? args[0] : "data"));
        host.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            host.execute(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Creates the world, constructs the plug-in from manifest.json, then runs its setup and start. */
    public void start() throws Exception {
        world = Universe.get().addWorld("world");
        world.startTicking();
        String manifest;
        try (InputStream stream = PluginHost.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (stream == null) {
                throw new IllegalStateException("No manifest.json on the class path");
            }
            manifest = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> entries = new ConcurrentHashMap<>();
        Matcher matcher = MANIFEST_ENTRY.matcher(manifest);
        while (matcher.find()) {
            entries.put(matcher.group(1), matcher.group(2));
        }
        plugin = (JavaPlugin) Class.forName(entries.get("Main")).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(entries.getOrDefault("Name", "Plugin"), dataFolder));
        plugin.setup();
        plugin.start();
    }

    /** Shuts the plug-in down and drops what it registered, as the server does when it stops. */
    public void stop() throws InterruptedException {
        plugin.shutdown();
        plugin.getTaskRegistry().cancelAll();
        plugin.getEntityStoreRegistry().unregisterAll();
        plugin.getChunkStoreRegistry().unregisterAll();
        Universe.get().removeWorld("world");
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public World world() {
        return world;
    }

    public Console console() {
        return console;
    }

    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        try {
            String[] words = trimmed.split("\\s+");
            if (trimmed.startsWith("/")) {
                command(console, trimmed);
            } else if (!hostVerb(words)) {
                playerAction(player(words[0]), words, trimmed);
            }
        } catch (RuntimeException e) {
            System.out.println("[host] " + trimmed + ": " + e);
        }
    }

    /** The player of that name, who joins the world on first use. */
    public PlayerRef player(String name) {
        return players.computeIfAbsent(name, key -> {
            // The player's UUID is derived from the name, so the same name always gives the same
            // UUID. The real server identifies players by their account UUID.
            PlayerRef player = new PlayerRef(name, UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)),
                    world.getUuid());
            world.run(() -> player.setReference(world.getEntityStore().getStore().addEntity(new Holder<EntityStore>()
                    .addComponent(PlayerRef.getComponentType(), player)
                    .addComponent(Player.getComponentType(), new Player(new PlayerConfigData(world.getName())))
                    .addComponent(CameraManager.getComponentType(), new CameraManager())
                    .addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, 64, 0.5)))
                    .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid()))
                    .addComponent(InventoryComponent.getComponentType(), new InventoryComponent()), AddReason.SPAWN)));
            return player;
        });
    }

    private boolean hostVerb(String[] words) {
        switch (words[0]) {
            case "wait" -> sleep(Long.parseLong(words[1]));
            case "set" -> world.run(() -> setBlock(BlockType.getAssetMap().getAsset(words[1]), position(words, 2), 0));
            case "block" -> world.run(() -> System.out.println("[host] " + describe(position(words, 1))));
            case "spawn" -> world.run(() -> spawn(new Holder<EntityStore>()
                    .addComponent(NPCEntity.getComponentType(), new NPCEntity(words[1]))
                    .addComponent(InventoryComponent.getComponentType(), new InventoryComponent()),
                    words.length > 4 ? position(words, 2) : new Vector3i(2, 64, 2)));
            case "despawn" -> world.run(() -> store().removeEntity(npc(words[1]), RemoveReason.REMOVE));
            case "give" -> {
                PlayerRef player = player(words[1]);
                world.run(() -> inventory(player).addItemStack(new ItemStack(words[2], Integer.parseInt(words[3]))));
            }
            case "tp" -> {
                PlayerRef player = player(words[1]);
                world.run(() -> player.getTransform().setPosition(center(position(words, 2))));
            }
            case "perm" -> player(words[1]).setPermission(words[2], words[3].equals("on"));
            default -> {
                return false;
            }
        }
        return true;
    }

    private void playerAction(PlayerRef player, String[] words, String line) {
        Ref<EntityStore> ref = player.getReference();
        String rest = line.substring(words[0].length()).trim();
        if (rest.startsWith("/")) {
            PacketAdapters.receive(player, new ChatMessage(rest));
            command(player, rest);
            return;
        }
        switch (words[1]) {
            case "chat" -> {
                String text = rest.substring(4).trim();
                PacketAdapters.receive(player, new ChatMessage(text));
                plugin.getEventRegistry().dispatch(new PlayerChatEvent(player, text));
            }
            case "break" -> world.run(() -> {
                Vector3i target = position(words, 2);
                BlockType type = blockType(target);
                DamageBlockEvent damage = new DamageBlockEvent(target, type);
                store().invoke(ref, damage);
                BreakBlockEvent event = new BreakBlockEvent(target, type);
                if (!damage.isCancelled()) {
                    store().invoke(ref, event);
                }
                if (!damage.isCancelled() && !event.isCancelled()) {
                    setBlock(BlockType.EMPTY, target, 0);
                    Vector3i above = new Vector3i(target.x(), target.y() + 1, target.z());
                    if (blockType(above).getId().startsWith("Plant_")) {
                        setBlock(BlockType.EMPTY, above, 0);
                    }
                }
            });
            case "place" -> world.run(() -> {
                Vector3i target = position(words, 3);
                int rotation = words.length > 6 ? Integer.parseInt(words[6]) : 0;
                PlaceBlockEvent event = new PlaceBlockEvent(new ItemStack(words[2], 1), target, new RotationTuple(rotation));
                store().invoke(ref, event);
                if (!event.isCancelled()) {
                    setBlock(BlockType.getAssetMap().getAsset(words[2]), target, rotation);
                }
            });
            case "use", "open" -> world.run(() -> {
                Vector3i target = position(words, 2);
                BlockType type = blockType(target);
                UseBlockEvent.Pre event = new UseBlockEvent.Pre(InteractionType.Use,
                        new InteractionContext(ref, "Block_" + words[1]), target, type);
                store().invoke(ref, event);
                plugin.getEventRegistry().dispatch(new PlayerInteractEvent(ref, InteractionType.Use, target, null));
                if (event.isCancelled()) {
                    return;
                }
                if (words[1].equals("open")) {
                    player.getComponent(Player.getComponentType()).getWindowManager()
                            .openWindow(new BlockWindow(target.x(), target.y(), target.z(), type, container(target)));
                    PacketAdapters.send(player, new OpenWindow());
                } else if (type.getBlockForState("Open") != null) {
                    BlockType toggled = type.getCurrentInteractionState() == null ? type.getBlockForState("Open") : type.getBlockForState("Closed");
                    setBlock(toggled, target, section(target).getRotationIndex(target.x() & 31, target.y() & 31, target.z() & 31));
                }
            });
            case "click" -> {
                Vector3i target = position(words, 3);
                MouseButtonType button = words[2].equals("left") ? MouseButtonType.Left : MouseButtonType.Right;
                player.getComponent(CameraManager.getComponentType()).target(target, button);
                plugin.getEventRegistry().dispatch(new PlayerMouseButtonEvent(player, player.getComponent(Player.getComponentType()),
                        new MouseButtonEvent(button, MouseButtonState.Pressed), target));
                PacketAdapters.receive(player, new MouseInteraction(new MouseButtonEvent(button, MouseButtonState.Pressed),
                        new WorldInteraction(blockPosition(target))));
                if (button == MouseButtonType.Left) {
                    world.run(() -> store().invoke(ref, new DamageBlockEvent(target, blockType(target))));
                } else {
                    PacketAdapters.receive(player, new SyncInteractionChains(
                            new SyncInteractionChain(InteractionType.Use, null, blockPosition(target))));
                }
            }
            case "take", "put" -> {
                PacketAdapters.receive(player, new SendWindowAction());
                world.run(() -> {
                    ItemStack stack = new ItemStack(words[2], Integer.parseInt(words[3]));
                    ItemContainer window = ((BlockWindow) player.getComponent(Player.getComponentType()).getWindowManager()
                            .getWindows().get(0)).getItemContainer();
                    ItemContainer from = words[1].equals("take") ? window : inventory(player);
                    ItemContainer to = words[1].equals("take") ? inventory(player) : window;
                    ItemStack moved = from.removeItemStack(stack).getRemainder();
                    int amount = stack.getQuantity() - (ItemStack.isEmpty(moved) ? 0 : moved.getQuantity());
                    if (amount > 0) {
                        to.addItemStack(stack.withQuantity(amount));
                    }
                });
            }
            case "close" -> world.run(() -> {
                player.getComponent(Player.getComponentType()).getWindowManager().closeWindows();
                PacketAdapters.send(player, new CloseWindow());
            });
            case "pour" -> {
                Vector3i target = position(words, 3);
                PacketAdapters.receive(player, new SyncInteractionChains(new SyncInteractionChain(InteractionType.Secondary,
                        "Container_Bucket_Filled_" + words[2], blockPosition(target))));
                world.run(() -> {
                    int source = Fluid.getAssetMap().getIndex(words[2] + "_Source");
                    fluids(target).setFluid(target.x() & 31, target.y() & 31, target.z() & 31, source,
                            (byte) Fluid.getAssetMap().getAsset(source).getMaxFluidLevel());
                    section(target).setTicking(target.x() & 31, target.y() & 31, target.z() & 31, true);
                });
            }
            case "gather" -> world.run(() -> {
                Vector3i target = position(words, 2);
                BlockType type = blockType(target);
                player.getComponent(CameraManager.getComponentType()).target(target, null);
                UseBlockEvent.Pre use = new UseBlockEvent.Pre(InteractionType.Pickup, new InteractionContext(ref, "Block_Gather"), target, type);
                store().invoke(ref, use);
                if (use.isCancelled()) {
                    return;
                }
                store().invoke(ref, new InteractivelyPickupItemEvent(new ItemStack(type.getId(), 1)));
                setBlock(BlockType.EMPTY, target, 0);
                inventory(player).addItemStack(new ItemStack(type.getId(), 1));
            });
            case "drop" -> world.run(() -> {
                ItemStack stack = new ItemStack(words[2], Integer.parseInt(words[3]));
                inventory(player).removeItemStack(stack);
                Vector3d at = player.getTransform().getPosition();
                spawn(new Holder<EntityStore>().addComponent(ItemComponent.getComponentType(), new ItemComponent(stack)),
                        new Vector3i((int) Math.floor(at.x()) + 3, (int) Math.floor(at.y()), (int) Math.floor(at.z())));
            });
            case "pickup" -> world.run(() -> store().getEntities().stream()
                    .filter(entity -> store().getComponent(entity, ItemComponent.getComponentType()) != null)
                    .map(entity -> store().getComponent(entity, TransformComponent.getComponentType()).getPosition())
                    .min(Comparator.comparingDouble(at -> at.distance(player.getTransform().getPosition())))
                    .ifPresent(at -> player.getTransform().setPosition(new Vector3d(at))));
            case "hand" -> world.run(() -> {
                Ref<EntityStore> npc = npc(words[2]);
                ItemStack stack = new ItemStack(words[3], Integer.parseInt(words[4]));
                inventory(player).removeItemStack(stack);
                store().invoke(ref, new UseEntityEvent.Post(npc, new InteractionContext(ref, "Entity_Use")));
                store().invoke(npc, new InventoryChangeEvent(InventoryComponent.getCombined(store(), npc,
                        InventoryComponent.STORAGE_HOTBAR_BACKPACK).addItemStack(stack)));
            });
            case "kill" -> world.run(() -> {
                Ref<EntityStore> npc = npc(words[2]);
                store().putComponent(npc, DeathComponent.getComponentType(), new DeathComponent(new Damage(new Damage.EntitySource(ref))));
                store().removeEntity(npc, RemoveReason.REMOVE);
            });
            default -> System.out.println("[host] unknown line: " + line);
        }
    }

    private void command(CommandSender sender, String line) {
        String name = line.substring(1).trim().split("\\s+")[0];
        AbstractCommand command = plugin.getCommandRegistry().find(name);
        if (command == null) {
            System.out.println("[host] unknown command: " + name);
            return;
        }
        command.run(new CommandContext(sender, line)).exceptionally(error -> {
            System.out.println("[host] command failed: " + line + " (" + error.getMessage() + ")");
            return null;
        });
    }

    private Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    private void spawn(Holder<EntityStore> holder, Vector3i at) {
        store().addEntity(holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(center(at))), AddReason.SPAWN);
    }

    private Ref<EntityStore> npc(String type) {
        return store().getEntities().stream()
                .filter(entity -> {
                    NPCEntity npc = store().getComponent(entity, NPCEntity.getComponentType());
                    return npc != null && npc.getNPCTypeId().equalsIgnoreCase(type);
                })
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no " + type + " here"));
    }

    private static ItemContainer inventory(PlayerRef player) {
        return InventoryComponent.getCombined(player.getReference().getStore(), player.getReference(),
                InventoryComponent.STORAGE_HOTBAR_BACKPACK);
    }

    private Ref<ChunkStore> sectionRef(Vector3i at) {
        return world.getChunkStore().getChunkSectionReferenceAtBlock(at.x(), at.y(), at.z());
    }

    private BlockSection section(Vector3i at) {
        Ref<ChunkStore> ref = sectionRef(at);
        return ref.getStore().getComponent(ref, BlockSection.getComponentType());
    }

    private FluidSection fluids(Vector3i at) {
        Ref<ChunkStore> ref = sectionRef(at);
        return ref.getStore().getComponent(ref, FluidSection.getComponentType());
    }

    private ItemContainer container(Vector3i at) {
        Ref<ChunkStore> ref = sectionRef(at);
        Holder<ChunkStore> holder = ref.getStore().getComponent(ref, BlockComponentSection.getComponentType())
                .getBlockHolder(ChunkUtil.indexBlock(at.x(), at.y(), at.z()));
        return holder == null ? null : holder.getComponent(ItemContainerBlock.getComponentType()).getItemContainer();
    }

    private BlockType blockType(Vector3i at) {
        return BlockType.getAssetMap().getAsset(section(at).get(at.x() & 31, at.y() & 31, at.z() & 31));
    }

    /** Writes a block as the server does; a block put into fluid displaces it. */
    private void setBlock(BlockType type, Vector3i at, int rotation) {
        if (type == null) {
            throw new IllegalArgumentException("unknown block type");
        }
        BlockOperations.setBlock(world.getChunkStore(), sectionRef(at), at.x(), at.y(), at.z(),
                BlockType.getAssetMap().getIndex(type.getId()), type, rotation, 0, 0);
        if (type != BlockType.EMPTY) {
            fluids(at).setFluid(at.x() & 31, at.y() & 31, at.z() & 31, 0, (byte) 0);
        }
    }

    private String describe(Vector3i at) {
        int packed = ChunkUtil.indexBlock(at.x(), at.y(), at.z());
        StringBuilder text = new StringBuilder(at.x() + " " + at.y() + " " + at.z() + ": " + blockType(at).getId());
        int rotation = section(at).getRotationIndex(at.x() & 31, at.y() & 31, at.z() & 31);
        if (rotation != 0) {
            text.append(" rotation ").append(rotation);
        }
        int fluid = fluids(at).getFluidId(packed);
        if (fluid != 0) {
            text.append(" fluid ").append(Fluid.getAssetMap().getAsset(fluid).getId()).append(" level ").append(fluids(at).getFluidLevel(packed));
        }
        ItemContainer container = container(at);
        if (container != null) {
            List<String> items = new CopyOnWriteArrayList<>();
            container.forEach((slot, stack) -> items.add(stack.toString()));
            text.append(" holding ").append(items);
        }
        return text.toString();
    }

    private static Vector3i position(String[] words, int first) {
        return new Vector3i(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    private static Vector3d center(Vector3i at) {
        return new Vector3d(at.x() + 0.5, at.y(), at.z() + 0.5);
    }

    private static BlockPosition blockPosition(Vector3i at) {
        return new BlockPosition(at.x(), at.y(), at.z());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The server console: it holds every permission and prints what it is told. */
    public static final class Console implements CommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public String getUsername() {
            return "CONSOLE";
        }

        @Override
        public UUID getUuid() {
            return null;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean hasPermission(String permission, boolean defaultValue) {
            return true;
        }

        @Override
        public void sendMessage(Message message) {
            messages.add(message.getText());
            System.out.println("[console] " + message.getText());
        }

        public List<String> getMessages() {
            return List.copyOf(messages);
        }
    }
}
