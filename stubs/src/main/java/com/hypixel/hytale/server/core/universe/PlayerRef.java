/*
 * Stand-in for the Hytale server API (not the real server): a connected player, both a component
 * of the player's entity and a command sender. A permission node is granted when it, or a
 * wildcard above it ("coreprotect.*", "*"), was set on; an unset node gives the caller's default
 * (false without one). Messages sent to the player are printed as "[name] text" and kept.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class);

    private final String username;
    private final UUID uuid;
    private final UUID worldUuid;
    private final PacketHandler packetHandler = new PacketHandler();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile Ref<EntityStore> reference;

    public PlayerRef(String username, UUID uuid, UUID worldUuid) {
        this.username = username;
        this.uuid = uuid;
        this.worldUuid = worldUuid;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public TransformComponent getTransform() {
        return getComponent(TransformComponent.getComponentType());
    }

    public <T extends Component<EntityStore>> T getComponent(ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = reference;
        return ref == null ? null : ref.getStore().getComponent(ref, type);
    }

    public void setPermission(String node, boolean granted) {
        permissions.put(node, granted);
    }

    @Override
    public boolean hasPermission(String permission) {
        return hasPermission(permission, false);
    }

    @Override
    public boolean hasPermission(String permission, boolean defaultValue) {
        String node = permission;
        while (true) {
            Boolean granted = permissions.get(node);
            if (granted != null) {
                return granted;
            }
            if (node.equals("*")) {
                return defaultValue;
            }
            String parent = node.endsWith(".*") ? node.substring(0, node.length() - 2) : node;
            int dot = parent.lastIndexOf('.');
            node = dot < 0 ? "*" : parent.substring(0, dot) + ".*";
        }
    }

    @Override
    public void sendMessage(Message message) {
        String text = message.getText();
        messages.add(text);
        System.out.println("[" + username + "] " + text);
    }

    public List<String> getMessages() {
        return List.copyOf(messages);
    }
}
