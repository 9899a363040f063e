// Stand-in for a Paper server: loads one plug-in, runs its ticks and events, and lets a person drive it
// from a console read line by line.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ComplexRecipe;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final Path folder;
    private final List<Recipe> recipes;
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Console console = new Console();
    private JavaPlugin plugin;
    private long tick;
    private boolean running = true;

    public StandInServer(Path folder, List<Recipe> recipes, PrintStream out) {
        this.folder = folder;
        this.recipes = recipes;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 1 ? args[1] : "."), defaultRecipes(), System.out);
        server.load(Path.of(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.handle(line);
                } catch (RuntimeException ex) {
                    System.out.println("Error: " + ex.getMessage());
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    public static List<Recipe> defaultRecipes() {
        return List.of(
                new ShapelessRecipe(minecraft("oak_planks"), new ItemStack(Material.OAK_PLANKS, 4)),
                new ShapedRecipe(minecraft("crafting_table"), new ItemStack(Material.CRAFTING_TABLE, 1)),
                new ShapedRecipe(minecraft("stick"), new ItemStack(Material.STICK, 4)),
                new ShapedRecipe(minecraft("stick_from_bamboo_item"), new ItemStack(Material.STICK, 1)),
                new ShapedRecipe(minecraft("torch"), new ItemStack(Material.TORCH, 4)),
                new ShapedRecipe(minecraft("chest"), new ItemStack(Material.CHEST, 1)),
                new ShapedRecipe(minecraft("furnace"), new ItemStack(Material.FURNACE, 1)),
                new ShapedRecipe(minecraft("ladder"), new ItemStack(Material.LADDER, 3)),
                new ShapedRecipe(minecraft("bowl"), new ItemStack(Material.BOWL, 4)),
                new ShapelessRecipe(minecraft("mushroom_stew"), new ItemStack(Material.MUSHROOM_STEW, 1)),
                new Complex(minecraft("book_cloning"), new ItemStack(Material.WRITTEN_BOOK, 1)),
                new ShapedRecipe(new NamespacedKey("example", "saddle"), new ItemStack(Material.SADDLE, 1)),
                new ShapelessRecipe(minecraft("firework_rocket"), new ItemStack(Material.FIREWORK_ROCKET, 3) {
                    @Override
                    public boolean hasItemMeta() {
                        return true;
                    }
                }));
    }

    private static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Loads the plug-in from a jar or a classes folder and enables it. */
    @SuppressWarnings("unchecked")
    public void load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new org.yaml.snakeyaml.Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, properties) -> {
            PluginCommand command = new PluginCommand();
            commands.put(label, command);
            for (Object alias : (List<?>) properties.getOrDefault("aliases", List.of())) {
                commands.put((String) alias, command);
            }
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, properties) -> {
            if (Boolean.TRUE.equals(properties.get("default"))) {
                defaultPermissions.add(permission);
            }
        });
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + " " + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), logger, commands);
        logger.info("Enabling " + name);
        plugin.onEnable();
    }

    /** Runs one console line; an unknown verb, player or recipe throws. */
    public void handle(String line) {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "join" -> {
                OnlinePlayer player = new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op"));
                players.put(player.name, player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "as" -> runCommand(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "tab" -> out.println("[" + words[1] + " tab] " + command(words[2])
                    .tabComplete(player(words[1]), words[2], Arrays.copyOfRange(words, 3, words.length)));
            case "craft" -> {
                OnlinePlayer player = player(words[1]);
                OnlinePlayer.Grid grid = player.new Grid(recipes.stream()
                        .filter(recipe -> ((CraftingRecipe) recipe).getKey().toString().equals(words[2])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown recipe: " + words[2])));
                callEvent(new PrepareItemCraftEvent(grid));
                player.top = grid;
                grid.show();
            }
            case "kill" -> {
                Player killer = words[1].equals("-") ? null : player(words[1]);
                callEvent(new EntityDeathEvent(switch (words[2]) {
                    case "ender_dragon" -> (EnderDragon) () -> killer;
                    case "zombie" -> (LivingEntity) () -> killer;
                    default -> throw new IllegalArgumentException("Unknown entity: " + words[2]);
                }));
            }
            case "stop" -> {
                disablePlugin(plugin);
                running = false;
            }
            default -> runCommand(console, words);
        }
    }

    private void runCommand(CommandSender sender, String[] words) {
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        return Objects.requireNonNull(commands.get(label), "Unknown command: " + label);
    }

    private OnlinePlayer player(String name) {
        return Objects.requireNonNull(players.get(name), "Unknown player: " + name);
    }

    /** Runs one tick: every task that is due. */
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due <= tick && tasks.contains(task)) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.body.run();
            }
        }
    }

    private void print(String who, Component message) {
        out.println("[" + who + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return recipes.iterator();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcast(Component message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owner is ignored, whereas Bukkit refuses listeners from a plug-in that is not
        // enabled and ties them to it.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin target) {
        if (target == null || target != plugin) {
            return;
        }
        plugin = null;
        ((JavaPlugin) target).getLogger().info("Disabling plug-in");
        ((JavaPlugin) target).onDisable();
        // Clears listeners and commands but leaves the plug-in's scheduled tasks queued, whereas
        // Bukkit's disable also cancels them.
        handlers.clear();
        commands.clear();
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Method, Listener> handler : List.copyOf(handlers)) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException ex) {
                    // A failing handler throws out of callEvent here, whereas Bukkit logs the
                    // error and goes on to the other handlers.
                    throw new IllegalStateException("Event handler failed: " + handler.getKey(), ex);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable body) {
        return runTaskTimer(owner, body, 1L, 0L);
    }

    /** A period of 0 runs the task once. */
    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable body, long delay, long period) {
        Task task = new Task(owner, body, tick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin owner) {
        tasks.removeIf(task -> task.owner == owner);
    }

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable body;
        private final long period;
        private long due;

        private Task(Plugin owner, Runnable body, long due, long period) {
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    private static final class Complex extends ShapelessRecipe implements ComplexRecipe {
        private Complex(NamespacedKey key, ItemStack result) {
            super(key, result);
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(getName(), message);
        }
    }

    private final class OnlinePlayer implements Player {
        private final String name;
        private final boolean op;
        private Inventory top = new Inventory() {};

        private OnlinePlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // An op gets every permission here, while Bukkit withholds from ops any permission
            // whose default is false or not op.
            return op || defaultPermissions.contains(permission);
        }

        @Override
        public InventoryView getOpenInventory() {
            return () -> top;
        }

        @Override
        public void sendMessage(Component message) {
            print(name, message);
        }

        @Override
        public void sendActionBar(Component message) {
            print(name + " action bar", message);
        }

        /** A crafting grid; a change to its result prints while it is open. */
        private final class Grid implements CraftingInventory {
            private final Recipe recipe;
            private ItemStack result;

            private Grid(Recipe recipe) {
                this.recipe = recipe;
                this.result = recipe.getResult();
            }

            @Override
            public Recipe getRecipe() {
                return recipe;
            }

            @Override
            public void setResult(ItemStack result) {
                this.result = result;
                if (top == this) {
                    show();
                }
            }

            private void show() {
                out.println("[" + name + " result] " + result);
            }
        }
    }
}
