/* Stand-in host for the game server (not the real server): starts plug-ins the way a server does. */
package stub.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host program: {@code java -jar server-stub-host.jar <plug-in jar or folder>...} loads the
 * plug-ins from its working folder (data in plugins/&lt;name&gt;), runs the main thread at 20 ticks
 * a second and reads console lines from standard input until "stop" or the end of input.
 * Tests use the same class: start, load, run, player, sync, await, stop.
 */
public final class Host {
    private static final Object PRINT = new Object();
    private final File folder;
    private final HostServer server;
    private final ScheduledExecutorService main;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<ClassLoader> pluginLoaders = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String line = "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage();
            log.add(line);
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line += System.lineSeparator() + trace;
            }
            out(line);
        }

        @Override public void flush() { }
        @Override public void close() { }
    };

    private Host(File folder) {
        this.folder = folder;
        this.server = new HostServer(new File(folder, "plugins"));
        this.main = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "host-main");
            server.mainThread = thread;
            return thread;
        });
    }

    /** Starts a host whose working folder is the given one, and makes it the server Bukkit sees. */
    public static Host start(File folder) {
        Host host = new Host(folder);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(host.logHandler);
        Bukkit.setServer(host.server);
        host.main.scheduleAtFixedRate(host.server.getScheduler()::tick, 50, 50, TimeUnit.MILLISECONDS);
        return host;
    }

    public static void main(String[] args) throws Exception {
        Host host = start(new File("."));
        for (String path : args) host.load(new File(path));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            // Only leading blanks go: a trailing space asks tab completion for an empty word.
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                if (line.startsWith("sleep ")) Thread.sleep((long) (Double.parseDouble(line.substring(6).trim()) * 1000));
                else host.run(line);
            } catch (Exception failure) {
                out("[host] " + failure);
            }
        }
        host.stop();
        System.exit(0);
    }

    public HostServer server() { return server; }
    /** Every log line of the plug-ins and the host, as "[LEVEL] [logger] message". */
    public List<String> log() { return log; }
    public List<HostServer.Dispatch> dispatched() { return server.dispatched(); }

    /**
     * Loads a plug-in from a jar or a folder holding plugin.yml, in its own class loader whose
     * parent is the host's and which also finds the classes of the plug-ins loaded before it,
     * and enables it on the main thread.
     */
    public JavaPlugin load(File source) throws Exception {
        PluginDescriptionFile description;
        if (source.isDirectory()) {
            try (InputStream in = new java.io.FileInputStream(new File(source, "plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
        } else {
            try (JarFile jar = new JarFile(source); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
        }
        List<ClassLoader> earlier = List.copyOf(pluginLoaders);
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Host.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try {
                    return super.findClass(name);
                } catch (ClassNotFoundException missing) {
                    for (ClassLoader other : earlier) {
                        try {
                            return other.loadClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that plug-in either
                        }
                    }
                    throw missing;
                }
            }
        };
        pluginLoaders.add(loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(new File(folder, "plugins"), description.getName()), loader);
        sync(() -> {
            server.enablePlugin(plugin);
            return null;
        });
        return plugin;
    }

    /** Runs one console line (syntax in the README) on the main thread and waits until it is done. */
    public void run(String line) throws Exception {
        sync(() -> {
            if (!line.startsWith("@")) {
                if (line.startsWith("tab ")) printCompletions(server.getConsoleSender(), line.substring(4));
                else server.dispatchCommand(server.getConsoleSender(), line);
                return null;
            }
            int space = line.indexOf(' ');
            HostPlayer player = server.join(space < 0 ? line.substring(1) : line.substring(1, space));
            if (space >= 0) act(player, line.substring(space + 1).stripLeading());
            return null;
        });
    }

    private void act(HostPlayer player, String action) throws Exception {
        if (action.isBlank()) return;
        String[] words = action.split(" +");
        String rest = action.indexOf(' ') < 0 ? "" : action.substring(action.indexOf(' ') + 1);
        switch (words[0]) {
            case "click" -> player.click(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : -1);
            case "close" -> player.closeInventory();
            case "hold" -> player.hold(Integer.parseInt(words[1]));
            case "drop" -> player.drop();
            case "swap" -> player.swap();
            case "die" -> player.die(words.length > 1 && words[1].equals("keep"));
            case "quit" -> server.quit(player);
            case "inv" -> player.printInventory();
            case "map" -> player.saveMap(new File(rest.trim()));
            case "op", "deop" -> {
                player.setOp(words[0].equals("op"));
                out("[host] " + player.getName() + (player.isOp() ? " is op" : " is not op"));
            }
            case "perm" -> server.grant(player.getUniqueId(), words[1]);
            case "hand" -> player.getInventory().setItem(player.getInventory().getHeldItemSlot(),
                    new ItemStack(Material.valueOf(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "plugmsg" -> server.getMessenger().dispatchIncomingMessage(player, words[1],
                    rest.substring(rest.indexOf(' ') + 1).getBytes(StandardCharsets.UTF_8));
            case "tab" -> printCompletions(player, rest);
            default -> server.dispatchCommand(player, action);
        }
    }

    private void printCompletions(CommandSender sender, String commandLine) {
        out("[tab] " + String.join(", ", server.tabComplete(sender, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine)));
    }

    /** The online player of this name; joins it first if needed. */
    public HostPlayer player(String name) throws Exception {
        return sync(() -> server.join(name));
    }

    /** Runs the code on the main thread (directly when already there) and returns its result. */
    public <T> T sync(Callable<T> code) throws Exception {
        if (server.isPrimaryThread()) return code.call();
        try {
            return main.submit(code).get();
        } catch (ExecutionException failure) {
            throw failure.getCause() instanceof Exception ? (Exception) failure.getCause() : failure;
        }
    }

    /** Waits, while ticks run, until the condition holds or the time is up; returns the condition. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Disables the plug-ins (last loaded first) on the main thread, then stops the threads. */
    public void stop() throws Exception {
        sync(() -> {
            List<JavaPlugin> plugins = server.getPlugins();
            for (int i = plugins.size() - 1; i >= 0; i--) server.disablePlugin(plugins.get(i));
            return null;
        });
        main.shutdown();
        main.awaitTermination(5, TimeUnit.SECONDS);
        server.getScheduler().shutdown();
        Logger.getLogger("").removeHandler(logHandler);
    }

    static void out(String line) {
        synchronized (PRINT) {
            System.out.println("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "] " + line);
        }
    }

    /** Text without colour codes, for printing. */
    static String plain(String text) {
        return org.bukkit.ChatColor.stripColor(text);
    }
}
