/*
 * Tests the RandomCrafting plug-in end to end. Most tests build a StandInServer on a JUnit
 * temporary folder, load the compiled plug-in from target/classes and drive it with console lines
 * such as "join", "rc start", "craft" and "kill". Everything the server and plug-in print goes
 * into one byte buffer, and the helpers clear it so each check sees only the output of its own
 * step. Saved state is read straight from data.yml, and a second start on the same folder acts as
 * a restart. Two tests call Derangement, GameState and Stopwatch directly to pin their rules.
 */
package me.brirerio.randomcrafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.StandInServer.defaultRecipes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.brirerio.randomcrafting.crafting.Derangement;
import me.brirerio.randomcrafting.game.GameState;
import me.brirerio.randomcrafting.game.Stopwatch;

import org.bukkit.Material;
import org.bukkit.inventory.Recipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/** Loads the plug-in from target/classes into the stand-in server and drives it as its console does. */
class RandomCraftingTest {
    /**
     * JUnit gives each test a new directory, and every server that test starts shares it, so a
     * later start reads the data.yml the earlier run wrote.
     */
    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Each load replaces this server; the old one is only disabled if the test sent it "stop"
     * first.
     */
    private StandInServer server;

    /** A new server on the same folder, so a second load is a restart; before its first tick. */
    private void load(List<Recipe> recipes) throws Exception {
        // Clearing here leaves only this load's startup log in out, which restart checks such as
        // "with the saved shuffle." rely on.
        out.reset();
        server = new StandInServer(folder, recipes, new PrintStream(out, true));
        // The server reads plugin.yml and the classes from this folder, so the plug-in must
        // already be built there.
        server.load(Path.of("target/classes"));
    }

    /**
     * After one tick the plug-in has finished loading; commandRefusals shows that "rc start"
     * before the tick is refused as still loading.
     */
    private void start(List<Recipe> recipes) throws Exception {
        load(recipes);
        server.tick();
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        // strip drops the newline that println adds, so a step that prints nothing returns "".
        return out.toString().strip();
    }

    /**
     * The caller picks T unchecked, so a wrong type only fails when the value is used.
     */
    private <T> T data(String key) throws Exception {
        return new Yaml().<Map<String, T>>load(Files.readString(folder.resolve("plugins/RandomCrafting/data.yml"))).get(key);
    }

    @Test
    void enableDiscoversEligibleOutputsOnFirstTick() throws Exception {
        start(defaultRecipes());
        assertTrue(out.toString().contains("Discovered 7 eligible crafting output materials."));
    }

    @Test
    void helpForBareAndHelpCommand() throws Exception {
        start(defaultRecipes());
        run("join Bob");
        String help = run("as Bob rc help");
        assertTrue(help.contains("[Bob] [RandomCrafting] /rc shuffle - Shuffles all eligible crafting recipes."));
        assertEquals(help, run("as Bob rc"));
    }

    @Test
    void startAnnouncesAndShowsTimer() throws Exception {
        start(defaultRecipes());
        run("join Alex");
        assertTrue(run("rc start").contains("[Alex] [RandomCrafting] Challenge started!"));
        assertEquals(true, data("active"));
        out.reset();
        server.tick();
        // The tick runs the timer task; the pattern allows up to nine elapsed seconds, and \s+
        // takes the trailing newline.
        assertTrue(out.toString().matches("\\[Alex action bar] RandomCrafting . 00:00:0\\d\\s+"));
    }

    @Test
    void shuffleMapsResultsAndRefreshesOpenGrid() throws Exception {
        start(defaultRecipes());
        // Crafting a stick first leaves an open grid showing STICK x4, so the shuffle has a grid
        // to refresh.
        run("join Alex", "rc start", "craft Alex minecraft:stick");
        String shuffled = run("rc shuffle");
        Map<String, String> mapping = data("mapping");
        assertEquals(Set.of("BOWL", "CHEST", "FURNACE", "LADDER", "MUSHROOM_STEW", "STICK", "TORCH"), mapping.keySet());
        mapping.forEach((source, destination) -> assertNotEquals(source, destination));
        // The refreshed grid keeps the recipe's amount of 4 and takes only the mapped type.
        assertTrue(shuffled.contains("[Alex result] " + mapping.get("STICK") + " x4"));
        assertEquals("[Alex result] " + mapping.get("TORCH") + " x4", run("craft Alex minecraft:torch"));
    }

    @Test
    void stopRestoresVanillaAndClearsActionBar() throws Exception {
        start(defaultRecipes());
        run("join Alex", "rc start", "rc shuffle", "craft Alex minecraft:torch");
        String stopped = run("rc stop");
        // The cleared action bar prints as an empty message, and the check needs it before the
        // grid's return to TORCH x4.
        assertTrue(stopped.contains("[Alex action bar] \n[Alex result] TORCH x4\n"));
        assertEquals(false, data("active"));
        assertEquals("[Alex result] LADDER x3", run("craft Alex minecraft:ladder"));
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        start(defaultRecipes());
        run("join Alex op", "join Bob");
        // "tab Alex rc " splits with limit -1 into tab, Alex, rc and "", so the completer gets one
        // empty argument; "SH" still matches shuffle.
        assertEquals("[Alex tab] [start, shuffle, stop, help]\n[Alex tab] [shuffle]\n[Bob tab] [help]\n[Bob tab] []",
                run("tab Alex rc ", "tab Alex rc SH", "tab Bob rc ", "tab Bob rc help "));
    }

    @Test
    void dragonDeathCompletesChallenge() throws Exception {
        start(defaultRecipes());
        run("join Alex", "rc start");
        assertEquals("", run("kill Alex zombie"));
        String done = run("kill Alex ender_dragon");
        assertTrue(done.matches("(?s).*RANDOM CRAFTING COMPLETE!\nTime: \\d\\d:\\d\\d:\\d\\d\nDragon defeated by: Alex\n.*"));
        assertEquals(false, data("active"));
        // A second dragon death after completion prints nothing, since the challenge is no longer
        // active.
        assertEquals("", run("kill Alex ender_dragon"));
        run("rc start");
        // With "-" the killer is null, so the Time line is followed directly by the line of equals
        // signs.
        assertTrue(run("kill - ender_dragon").matches("(?s).*Time: [0-9:]+\n=+\n.*"));
    }

    @Test
    void joiningPlayerSeesRunningTimer() throws Exception {
        start(defaultRecipes());
        assertEquals("", run("join Eve"));
        run("rc start");
        assertTrue(run("join Steve").startsWith("[Steve action bar] RandomCrafting"));
    }

    @Test
    void restartResumesChallengeAndDropsStaleMapping() throws Exception {
        start(defaultRecipes());
        // "stop" disables the plug-in and ends the server, leaving the shuffle in data.yml for the
        // next start.
        run("rc start", "rc shuffle", "stop");
        Map<String, String> mapping = data("mapping");
        start(defaultRecipes());
        assertTrue(out.toString().contains("with the saved shuffle."));
        run("join Alex");
        assertEquals("[Alex result] " + mapping.get("TORCH") + " x4", run("craft Alex minecraft:torch"));
        run("stop");
        // Without the mushroom stew recipe the saved mapping no longer covers the eligible materials.
        start(defaultRecipes().subList(0, 9));
        assertTrue(out.toString().contains("WARNING] The saved shuffle no longer matches"));
        run("join Alex");
        assertEquals("[Alex result] TORCH x4", run("craft Alex minecraft:torch"));
    }

    @Test
    void derangementRefusesBadPoolsAndAvoidsRepeat() {
        assertThrows(IllegalArgumentException.class, () -> Derangement.shuffle(List.of(1), new Random(), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> Derangement.shuffle(List.of(1, 2, 1), new Random(), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> Derangement.shuffle(Arrays.asList(1, null), new Random(), Map.of()));
        List<Integer> pool = List.of(1, 2, 3, 4);
        Map<Integer, Integer> first = Derangement.shuffle(pool, new Random(7), Map.of());
        // The same seed with the first result passed as the previous mapping must give a different
        // shuffle.
        Map<Integer, Integer> second = Derangement.shuffle(pool, new Random(7), first);
        assertNotEquals(first, second);
        second.forEach((source, destination) -> assertNotEquals(source, destination));
    }

    @Test
    void smallPoolsLeaveMappingUnchanged() throws Exception {
        // The two stick recipes and the torch give two materials, whose only derangement is the
        // swap; the second shuffle cannot change it.
        start(defaultRecipes().subList(2, 5));
        run("rc start", "rc shuffle");
        assertTrue(run("rc shuffle").contains("This pool has only one possible shuffle."));
        // Only the two stick recipes remain, so there is a single eligible material.
        start(defaultRecipes().subList(2, 4));
        assertTrue(run("rc shuffle").contains("There are fewer than two eligible items."));
    }

    @Test
    void gameStateAndStopwatchRules() {
        // An active game needs a non-zero start, and an inactive one needs start 0 and no mapping.
        assertThrows(IllegalArgumentException.class, () -> new GameState(true, 0L, Map.of()));
        assertThrows(IllegalArgumentException.class, () -> new GameState(false, 5L, Map.of()));
        assertThrows(IllegalArgumentException.class, () -> new GameState(false, 0L, Map.of(Material.STICK, Material.TORCH)));
        // 90,063,000 minus 1,000 is 90,062 seconds: 25 hours is 90,000, leaving 62 seconds, that
        // is 1 minute 2 seconds.
        assertEquals("25:01:02", Stopwatch.format(1_000L, 90_063_000L));
    }

    @Test
    void commandRefusals() throws Exception {
        load(defaultRecipes());
        run("join Bob");
        assertTrue(run("rc start").contains("still loading"));
        server.tick();
        // An extra argument after a known subcommand gives the usage line.
        assertTrue(run("as Bob rc start now").contains("Use /rc <start|shuffle|stop|help>."));
        assertTrue(run("as Bob rc dance").contains("Unknown subcommand."));
        assertTrue(run("as Bob rc stop").contains("You do not have permission"));
    }

    @Test
    void failedSaveKeepsState() throws Exception {
        start(defaultRecipes());
        // Tests run as root, so a directory in data.yml's place is what makes the save fail.
        Files.createDirectories(folder.resolve("plugins/RandomCrafting/data.yml"));
        assertTrue(run("rc start").contains("Could not save game data."));
        // The failed save left the challenge inactive, so shuffle refuses.
        assertTrue(run("rc shuffle").contains("No challenge is currently running."));
    }

    @Test
    void unreadableDataDisablesPlugin() throws Exception {
        Path data = folder.resolve("plugins/RandomCrafting/data.yml");
        Files.createDirectories(data.getParent());
        // An unclosed YAML sequence makes the load throw, so the plug-in logs SEVERE and disables
        // itself.
        Files.writeString(data, "active: [");
        start(defaultRecipes());
        assertTrue(out.toString().contains("SEVERE] Could not initialize RandomCrafting. Crafting remains vanilla."));
        assertTrue(out.toString().contains("Disabling plug-in"));
    }
}
