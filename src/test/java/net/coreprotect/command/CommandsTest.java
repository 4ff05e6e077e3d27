/*
 * Types /co commands into one shared TestServer running DuckDB, either at the console (lines
 * starting with "/") or as a named player, then asserts on the replies and on world and database
 * state. The lifecycle is per class, so every test shares one server and one database. Most tests
 * therefore use their own coordinates and player names so that their rows stay apart from the
 * others'. Logging and world changes arrive asynchronously, so tests wait for pending writes
 * before looking up rows and read blocks on the world's thread.
 */
package net.coreprotect.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.coreprotect.TestServer;
import net.coreprotect.api.LookupOptions;
import net.coreprotect.api.result.BlockResult;
import net.coreprotect.consumer.LogEntry;
import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;

/** Each /co command typed through the stand-in host, on a DuckDB database. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommandsTest {
    /**
     * Created once in start and closed in stop, so state carries over from test to test.
     */
    private TestServer server;

    @BeforeAll
    void start() throws Exception {
        // FAST_DUCKDB selects DuckDB with a 500 ms consumer delay and no update checks, so logged
        // rows reach lookups quickly.
        server = TestServer.start(TestServer.FAST_DUCKDB);
        // These six players get every coreprotect node; other players, such as hank and rex, only
        // get the nodes granted in their own test.
        for (String staff : List.of("alice", "carol", "dave", "erin", "fred", "gina")) {
            server.run("perm " + staff + " coreprotect.* on");
        }
    }

    @AfterAll
    void stop() throws Exception {
        server.close();
    }

    @Test
    void helpListsCommandsAndExplainsTopics() {
        // A bare /co answers with the command list, and one of its lines is awaited.
        server.reply("/co", "/co rollback <params> - Roll back block and container data.");
        server.reply("/co help restore", "/co restore <params> - Perform the restore.");
        // An unknown help topic is answered by name rather than with the list.
        server.reply("/co help nothing", "No help found for /co help nothing.");
    }

    @Test
    void inspectTogglesForPlayersOnly() {
        // "i" is accepted as a short form of inspect, and the console is refused because only
        // players can inspect.
        server.reply("alice /co inspect", "Inspector now enabled.");
        server.reply("alice /co i off", "Inspector now disabled.");
        server.reply("/co inspect", "Only players can use this command.");
    }

    @Test
    void lookupFiltersByUserTimeRadiusActionAndType() {
        // The stone and dirt are set with no user, so only alice's two breaks and one place are
        // hers; the chat and /co status lines feed the chat and command filters below.
        server.run("set Rock_Stone 1 64 -20", "set Soil_Dirt 2 64 -20", "alice break 1 64 -20", "alice break 2 64 -20",
                "alice place Wood_Oak_Planks 3 64 -20", "alice chat hello everyone", "alice chat spam spam spam",
                "alice /co status");
        // Lookups read the database, so every queued entry must be written first.
        server.awaitWritten();

        // a:block covers both breaks and placements, so one reply holds the break at x1 and the
        // place at x3.
        String byUser = server.reply("/co lookup u:alice t:1h a:block", "alice broke rock_stone (x1/y64/z-20)");
        assertTrue(byUser.contains("alice placed wood_oak_planks (x3/y64/z-20)"), byUser);
        // a:-block keeps only removals; i: includes the listed type and e: excludes it, so each
        // reply must show one broken block and not the other.
        assertTrue(!server.reply("/co lookup u:alice t:1h a:-block i:soil_dirt", "broke soil_dirt").contains("rock_stone"));
        assertTrue(!server.reply("/co lookup u:alice t:1h a:-block e:soil_dirt", "broke rock_stone").contains("soil_dirt"));
        // With alice at x3, r:1 spans x2 to x4, which reaches the soil_dirt break at x2 but not
        // the rock_stone break at x1.
        server.run("tp alice 3 64 -20");
        assertTrue(!server.reply("alice /co l r:1 t:1h a:-block", "broke soil_dirt").contains("rock_stone"));
        // f:hel matches the first message only, so the spam line must be absent.
        String chat = server.reply("/co l r:#global t:1h a:chat f:hel", "alice: hello everyone");
        assertTrue(!chat.contains("spam"), chat);
        server.reply("/co l r:#global t:1h a:command f:/co", "alice: /co status");
        // #count answers with a count: two breaks plus one place give 3 rows.
        server.reply("/co lookup u:alice t:1h a:block #count", "3 rows found.");
        // #summary nets removals against placements per type; rock_stone was only broken, so it
        // shows -1 / +0 = -1.
        server.reply("/co lookup u:alice t:1h a:block #summary", "alice: -1 / +0 = -1 rock_stone");
        // None of alice's rows has been rolled back, so the #rolledback filter finds nothing.
        server.reply("/co lookup u:alice t:1h a:block #rolledback", "No results found.");
        // A bare key's value and a leading page number are no users.
        server.reply("/co lookup t: 1h r:#global a:+block i:wood_oak_planks", "alice placed wood_oak_planks (x3/y64/z-20)");
        server.reply("/co lookup 1 t:1h r:#global a:+block i:wood_oak_planks", "alice placed wood_oak_planks (x3/y64/z-20)");
    }

    @Test
    void lookupAnswersMistakesWithTheirMessage() {
        // A lookup without t: is refused with a prompt for the time.
        server.reply("/co lookup u:alice", "Please specify the amount of time to lookup.");
        server.reply("/co lookup u:nobody t:1h", "No results found.");
        // "he" has two characters, one short of the minimum of three.
        server.reply("/co lookup u:alice t:1h a:chat f:he", "Message filters must be at least 3 characters long.");
        // #rolledback and #restored exclude each other, and the pair is named in the error.
        server.reply("/co lookup r:#global t:1h a:chat #rolledback #restored", "Invalid parameter: \"#rolledback + #restored\".");
    }

    @Test
    void pageTurnsTheLastLookupAndTheLastInspect() {
        // gina owns three rows, one place and two breaks; the stone at x5 was set with no user.
        server.run("set Rock_Stone 5 64 -25", "gina place Soil_Dirt 6 64 -25", "gina break 5 64 -25", "gina break 6 64 -25");
        server.awaitWritten();
        // rows:1 puts one row per page, so three rows make three pages, and the lookup is kept for
        // /co page.
        server.reply("gina /co lookup u:gina t:1h a:block rows:1", "Page 1/3.");
        server.reply("gina /co page 2", "Page 2/3.");
        // Page 4 lies past the three pages.
        server.reply("gina /co page 4", "No results found for that page.");
        server.reply("gina /co page", "Please use \"/co page <page>\".");

        server.reply("gina /co inspect", "Inspector now enabled.");
        // With the inspector on, a left click shows the history at 6 64 -25 instead of breaking
        // it; gina placed and then broke soil_dirt there.
        server.reply("gina click left 6 64 -25", "gina broke soil_dirt");
        // The click's reply holds the break, so page 2 at one row per page holds only the
        // placement.
        String second = server.reply("gina /co page 2:1", "gina placed soil_dirt");
        assertTrue(!second.contains("broke"), second);
        server.reply("gina /co inspect off", "Inspector now disabled.");
    }

    @Test
    void nearLooksAroundThePlayer() {
        // fred stands one block from the first break and nine from the second, and the near lookup
        // must reach only the first.
        server.run("set Rock_Stone 30 64 30", "set Rock_Stone 40 64 40", "fred break 30 64 30", "fred break 40 64 40",
                "tp fred 31 64 31");
        server.awaitWritten();
        String near = server.reply("fred /co near", "fred broke rock_stone (x30/y64/z30)");
        assertTrue(!near.contains("x40"), near);
        server.reply("/co near", "Only players can use this command.");
    }

    @Test
    void rollbackAndRestorePutBlocksBackAndMarkTheRows() {
        // carol breaks stone at x20 and places planks with rotation 3 at x21; the dirt at x22 has
        // no user, so a rollback must leave it alone.
        server.run("set Rock_Stone 20 64 20", "carol break 20 64 20", "carol place Wood_Oak_Planks 21 64 20 3",
                "set Soil_Dirt 22 64 20", "tp carol 20 64 20");
        server.awaitWritten();

        // Rolling back carol within r:5 puts the stone back and removes the planks.
        server.reply("carol /co rollback u:carol t:1h r:5", "Rollback completed for \"carol\".");
        assertEquals("Rock_Stone", block(20, 64, 20));
        assertEquals("Empty", block(21, 64, 20));
        assertEquals("Soil_Dirt", block(22, 64, 20));
        // carol's rows are read only after pending writes finish, so the rolled-back marks are
        // checked as stored.
        server.awaitWritten();
        assertTrue(carolRows().stream().allMatch(row -> row.rolledBack() == 1));
        server.run("set Soil_Dirt 20 64 20");
        // Rows already marked rolled back are skipped, so the dirt set over the stone stays and no
        // block changes.
        server.reply("carol /co rollback u:carol t:1h r:5", "Modified 0 blocks.");
        assertEquals("Soil_Dirt", block(20, 64, 20));

        // Without u:, restore covers every user and is reported for #world; it replays the break
        // and the placement, including rotation index 3.
        server.reply("carol /co restore t:1h", "Restore completed for \"#world\".");
        assertEquals("Empty", block(20, 64, 20));
        assertEquals("Wood_Oak_Planks", block(21, 64, 20));
        assertEquals(3, BlockComponentAccess.getRotationIndex(server.host().world(), 21, 64, 20));
        server.awaitWritten();
        assertTrue(carolRows().stream().allMatch(row -> row.rolledBack() == 0));

        // The console is refused here because it has no position and no player.
        server.reply("/co rollback u:carol t:1h", "Only players can use this command.");
        server.reply("carol /co rollback u:carol", "Please specify the amount of time to roll back.");
    }

    @Test
    void undoRevertsTheLastRollback() {
        server.run("set Rock_Stone 50 64 50", "dave break 50 64 50", "tp dave 50 64 50");
        server.awaitWritten();
        // dave has not rolled anything back yet, so undo has nothing to revert.
        server.reply("dave /co undo", "No previous rollback or restore found.");
        server.reply("dave /co rb u:dave t:1h", "Rollback completed");
        assertEquals("Rock_Stone", block(50, 64, 50));
        // Undoing a rollback runs as a restore, so the stone is removed again.
        server.reply("dave /co undo", "Restore completed");
        assertEquals("Empty", block(50, 64, 50));
    }

    @Test
    void purgeDeletesOnlyOldEnoughData() {
        // Two days in milliseconds: 2 * 24 * 3600 * 1000 = 172,800,000.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
        // Logged straight into the runtime with an old time, so one of oldtimer's rows predates
        // t:1d while the break at y61 is current.
        server.runtime().log(new LogEntry(twoDaysAgo, "oldtimer", "block_break", "world", 0, 60, 0, "type=Rock_Stone"));
        server.run("set Rock_Stone 0 61 0", "oldtimer break 0 61 0");
        server.awaitWritten();

        // A player may only purge data older than 30 days; the console may purge data older than
        // 24 hours, so t:1h is too short for either.
        server.reply("alice /co purge t:1d", "You can only purge data older than 30 days.");
        server.reply("/co purge t:1h", "You can only purge data older than 24 hours.");
        // With #optimize added, the purge must report exactly one deleted row, the two-day-old
        // entry.
        String purged = server.reply("/co purge t:1d #optimize", "of data deleted.");
        assertTrue(purged.contains("Data purge successful.\nCoreProtect - 1 row of data deleted."), purged);
        // Only the current break at y61 is left for oldtimer.
        List<BlockResult> left = server.api().blockLookup(LookupOptions.builder().user("oldtimer").build());
        assertEquals(1, left.size());
        assertEquals(61, left.get(0).y());
    }

    @Test
    void giveHandsOutAnItemShownInALookup() {
        server.run("set Furniture_Chest 60 64 60", "give erin Weapon_Sword_Iron 1", "erin open 60 64 60",
                "erin put Weapon_Sword_Iron 1", "erin close");
        server.awaitWritten();
        // Each container row in the lookup ends with a "/co give #id" hint, and the id is read
        // from it.
        String lookup = server.reply("erin /co lookup u:erin t:1h a:container", "(/co give #");
        Matcher id = Pattern.compile("/co give (#\\d+)").matcher(lookup);
        assertTrue(id.find(), lookup);

        PlayerRef erin = server.player("erin");
        // give hands back the item recorded in that row to the player who asks.
        server.run("erin /co give " + id.group(1));
        AtomicInteger swords = new AtomicInteger();
        TestServer.await(() -> {
            // The count is reset on every poll so repeated checks do not add up.
            swords.set(0);
            // The inventory is read inside the world's run, on its thread, adding up swords across
            // hotbar and backpack.
            server.host().world().run(() -> InventoryComponent.getCombined(erin.getReference().getStore(), erin.getReference(),
                    InventoryComponent.STORAGE_HOTBAR_BACKPACK).forEach((slot, stack) -> {
                        if (stack.getItemId().equals("Weapon_Sword_Iron")) {
                            swords.addAndGet(stack.getQuantity());
                        }
                    }));
            // erin put her only sword into the chest, so exactly one must come back.
            return swords.get() == 1;
        }, "the sword was not given back");
        server.reply("erin /co give #999999", "Invalid item ID.");
    }

    @Test
    void reloadAppliesAnEditedConfigAndRefusesASecondReload() throws Exception {
        // The appended max-radius is what the next reload must pick up.
        Files.writeString(server.data().resolve("config.yml"), "max-radius: 150\n", StandardOpenOption.APPEND);
        server.run("perm rex coreprotect.reload on", "perm sal coreprotect.reload on");
        // The two reloads are sent back to back, so the second arrives while the first is still
        // running.
        server.run("rex /co reload", "sal /co reload");
        // sal has received nothing before this, so sal's first message is the answer to the second
        // reload.
        TestServer.await(() -> !server.player("sal").getMessages().isEmpty(), "no answer to the second reload");
        String refused = server.player("sal").getMessages().get(0);
        // Either refusal message is accepted.
        assertTrue(refused.contains("A reload is already in progress.") || refused.contains("Database busy."), refused);
        // The first reload still applies the new value.
        TestServer.await(() -> server.runtime().config().maxRadius() == 150, "max-radius was not reloaded");
        // Once the first reload is done, a later one succeeds.
        server.reply("alice /co reload", "Configuration successfully reloaded.");
    }

    @Test
    void statusShowsVersionDatabaseAndQueue() {
        // Waiting for the Consumer line collects the lines told before it, which the version and
        // database checks read.
        String status = server.reply("/co status", "Consumer:");
        assertTrue(status.contains("Version: CoreProtect Hytale Edition v3.2.0."), status);
        assertTrue(status.contains("Database: DuckDB (since v3.2.0)"), status);
    }

    @Test
    void playersWithoutTheNodeAreRefused() {
        String refused = "You do not have permission to do that.";
        // hank holds no node, and /core is refused as well.
        server.reply("hank /core status", refused);
        server.run("perm hank coreprotect.co off");
        // Turning coreprotect.co off grants nothing, so the status command stays refused until its
        // own node is granted.
        server.reply("hank /co status", refused);
        server.run("perm hank coreprotect.status on");
        server.reply("hank /co status", "Database:");
        // The status node grants no lookup.
        server.reply("hank /co lookup u:hank t:1h", refused);
        // lookup is granted but its chat sub-node is off, so a chat lookup is refused while the
        // plain lookup passes.
        server.run("perm hank coreprotect.lookup on", "perm hank coreprotect.lookup.chat off");
        server.reply("hank /co lookup u:hank t:1h a:chat", refused);
    }

    /**
     * Reads the type on the world's thread through run and returns its key, such as Rock_Stone or
     * Empty; the array carries the value out of the lambda.
     */
    private String block(int x, int y, int z) {
        String[] type = new String[1];
        server.host().world().run(() -> type[0] = BlockTypeKeyResolver.fromBlockTypeBase(
                BlockComponentAccess.getBlockType(server.host().world(), x, y, z)));
        return type[0];
    }

    /**
     * All of carol's block rows, with no time limit, read through the API.
     */
    private List<BlockResult> carolRows() {
        return server.api().blockLookup(LookupOptions.builder().user("carol").build());
    }
}
