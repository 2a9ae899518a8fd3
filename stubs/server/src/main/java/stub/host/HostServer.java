/* Stand-in host for the game server (not the real server): the server behind org.bukkit.Server. */
package stub.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/**
 * The server: players, plug-ins, commands, permissions, services and plug-in channels. It is also
 * the plug-in manager, services manager and messenger. Commands that belong to no plug-in are the
 * game's own (give, say...): they are printed and kept in dispatched().
 */
public final class HostServer implements Server, PluginManager, ServicesManager, Messenger {
    /** A command handed to the game, with the sender's name and whether it ran with operator rights. */
    public record Dispatch(String sender, boolean op, String command) {
    }

    private record Service(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final File pluginsFolder;
    private final HostScheduler scheduler = new HostScheduler();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<UUID, HostPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, HostPlayer> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final List<PluginMessageListenerRegistration> channels = new CopyOnWriteArrayList<>();
    private final List<Dispatch> dispatched = new CopyOnWriteArrayList<>();
    private final List<ItemStack> dropped = new CopyOnWriteArrayList<>();
    private final AtomicInteger mapIds = new AtomicInteger();
    private final World world = (location, item) -> {
        dropped.add(item);
        Host.out("[world] dropped " + Host.plain(item.toString()) + " at " + location);
        return () -> item;
    };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { consoleChat.add(message); Host.out("[console] " + Host.plain(message)); }
    };
    private final List<String> consoleChat = new CopyOnWriteArrayList<>();
    volatile Thread mainThread;

    HostServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public HostScheduler getScheduler() { return scheduler; }
    public List<Dispatch> dispatched() { return dispatched; }
    public List<ItemStack> dropped() { return dropped; }
    /** Lines the console received. */
    public List<String> consoleChat() { return consoleChat; }
    public List<JavaPlugin> getPlugins() { return plugins; }
    public Collection<HostPlayer> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    World getWorld() { return world; }

    @Override public String getName() { return "StandInHost"; }
    @Override public String getVersion() { return "stand-in host 1.0"; }
    @Override public String getBukkitVersion() { return "1.21-stand-in"; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Messenger getMessenger() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public File getUpdateFolderFile() { return new File(pluginsFolder, "update"); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new HostInventory(holder, size, title); }
    /**
     * The world argument is ignored here, while Bukkit's map view keeps the world it was created
     * for.
     */
    @Override public MapView createMap(World in) { return new HostMapView(mapIds.getAndIncrement()); }

    @Override
    public Player getPlayerExact(String name) {
        for (HostPlayer player : online.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Players who joined once; any other name gets its offline-mode id. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (HostPlayer player : known.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        UUID id = offlineId(name);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
        };
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Joins the player (with PlayerJoinEvent) unless online; a returning player keeps its inventory. */
    HostPlayer join(String name) {
        UUID id = offlineId(name);
        HostPlayer player = online.get(id);
        if (player != null) return player;
        HostPlayer before = known.get(id);
        player = new HostPlayer(this, name, id, before == null ? null : before.getInventory());
        known.put(id, player);
        online.put(id, player);
        Host.out(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    void quit(HostPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.setOnline(false);
        Host.out(player.getName() + " left the game");
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    void setOp(UUID id, boolean op) {
        if (op) ops.add(id); else ops.remove(id);
    }

    void grant(UUID id, String permission) { granted.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(permission); }

    /**
     * Operators have every permission. Others have the ones granted to them and the ones plugin.yml
     * declares with default true, together with the children those list.
     */
    boolean hasPermission(HostPlayer player, String permission) {
        // Operators get every node in this stub, even one that plugin.yml declares with default
        // false, which Bukkit withholds from operators. A child listed with the value false is
        // only skipped here, where Bukkit would deny it.
        if (player.isOp()) return true;
        Map<String, Map<String, Object>> declared = new ConcurrentHashMap<>();
        for (JavaPlugin plugin : plugins) {
            plugin.getDescription().getPermissions().forEach((node, spec) -> declared.put(node, spec == null ? Map.of() : spec));
        }
        Deque<String> open = new ArrayDeque<>(granted.getOrDefault(player.getUniqueId(), Set.of()));
        declared.forEach((node, spec) -> {
            if ("true".equalsIgnoreCase(String.valueOf(spec.get("default")))) open.add(node);
        });
        Set<String> held = new HashSet<>();
        while (!open.isEmpty()) {
            String node = open.pop();
            if (!held.add(node)) continue;
            Object children = declared.getOrDefault(node, Map.of()).get("children");
            if (children instanceof Map) {
                ((Map<?, ?>) children).forEach((child, value) -> {
                    if (Boolean.TRUE.equals(value)) open.add(String.valueOf(child));
                });
            } else if (children instanceof List) {
                for (Object child : (List<?>) children) open.add(String.valueOf(child));
            }
        }
        return held.contains(permission);
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    /** A plug-in's command runs its executor; any other command is the game's and is only recorded. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        // In this stub, a command that no plug-in owns is only recorded and printed, and the
        // method returns true. Bukkit would run such a game command, or return false for an
        // unknown one.
        if (command == null) {
            boolean op = !(sender instanceof Player) || ((Player) sender).isOp();
            dispatched.add(new Dispatch(sender.getName(), op, line));
            Host.out("[game command] " + sender.getName() + (op ? " (op)" : "") + ": " + line);
            return true;
        }
        // For a disabled plug-in, Bukkit's PluginCommand throws a CommandException. Here the
        // sender only gets a message, and false is returned.
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage(command.getPlugin().getName() + " is disabled: /" + parts[0] + " not run");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            return command.execute(sender, parts[0], args);
        } catch (RuntimeException failure) {
            throw new IllegalStateException("/" + parts[0] + " of " + command.getPlugin().getName() + " failed", failure);
        }
    }

    /** Tab completion of a plug-in command line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        if (command == null || !command.getPlugin().isEnabled()) return List.of();
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.tabComplete(sender, parts[0], args);
    }

    void enablePlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, plugin.getName() + " failed to enable", failure);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks, listeners, services and channels. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, plugin.getName() + " failed to disable", failure);
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        services.removeIf(service -> service.plugin == plugin);
        channels.removeIf(registration -> registration.getPlugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException for a plug-in that is not enabled, while this
        // stub throws IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled: " + listener + " not registered");
        HandlerList.register(listener, plugin);
    }

    @Override public void callEvent(Event event) { HandlerList.call(event); }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, registering a provider here calls no ServiceRegisterEvent, and
        // unregistering calls no ServiceUnregisterEvent.
        services.add(new Service(service, provider, plugin, priority));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.removeIf(entry -> entry.type == service && entry.provider == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        Service best = null;
        for (Service entry : services) {
            if (entry.type == service && (best == null || entry.priority.compareTo(best.priority) > 0)) best = entry;
        }
        return best == null ? null : service.cast(best.provider);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        channels.add(registration);
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        channels.removeIf(entry -> entry.getPlugin() == plugin && entry.getChannel().equals(channel) && entry.getListener() == listener);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        boolean heard = false;
        for (PluginMessageListenerRegistration entry : channels) {
            if (entry.getChannel().equals(channel)) {
                heard = true;
                entry.getListener().onPluginMessageReceived(channel, source, message);
            }
        }
        if (!heard) Host.out("[plugin message] nobody listens on channel " + channel);
    }
}
