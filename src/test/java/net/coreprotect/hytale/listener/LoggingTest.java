/*
 * Fires world, chat, container, entity and item events through the test host into one shared
 * DuckDB server, then reads each back with /co lookup. Each test uses its own players and x
 * coordinates, so one test's lookups don't pick up another's rows. The lookup helper pauses
 * briefly, waits for pending writes, then queries at the console over the last hour. Tests that
 * edit config.yml or blacklist.txt reload afterwards to undo the edit, so later tests log
 * normally.
 */
package net.coreprotect.hytale.listener;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.MouseButtonEvent;
import com.hypixel.hytale.protocol.MouseButtonState;
import com.hypixel.hytale.protocol.MouseButtonType;
import com.hypixel.hytale.protocol.WorldInteraction;
import com.hypixel.hytale.protocol.packets.player.MouseInteraction;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.coreprotect.TestServer;
import net.coreprotect.hytale.BlockComponentAccess;
import net.coreprotect.hytale.BlockTypeKeyResolver;

/** Each kind of logging, fired through the stand-in host and read back with /co lookup. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoggingTest {
    private TestServer server;

    @BeforeAll
    void start() throws Exception {
        // No permissions are granted here, so most lookups run at the console, and tests grant
        // nodes to the players who need them.
        server = TestServer.start(TestServer.FAST_DUCKDB);
    }

    @AfterAll
    void stop() throws Exception {
        server.close();
    }

    @Test
    void breakLogsTheBlockItsContentsAndTheBlocksThatFallWithIt() {
        // The chest holds three stone when ann breaks it, and the flower stands on the dirt, so
        // breaking the dirt must also log the flower above it.
        server.run("set Furniture_Chest 10 64 10", "give ann Rock_Stone 3", "ann open 10 64 10", "ann put Rock_Stone 3",
                "ann close", "set Soil_Dirt 11 64 10", "set Plant_Flower 11 65 10", "ann break 10 64 10", "ann break 11 64 10");
        String blocks = lookup("u:ann a:block", "ann broke chest (x10/y64/z10)");
        assertTrue(blocks.contains("ann broke plant_flower (x11/y65/z10)"), blocks);
        assertTrue(blocks.contains("ann broke soil_dirt (x11/y64/z10)"), blocks);
        // Breaking the full chest logs its contents as a removal at the chest's position.
        lookup("u:ann a:-container", "ann removed x3 rock_stone (x10/y64/z10)");
    }

    @Test
    void placeUseAndPickupAreLogged() {
        // ben places planks with rotation 2, uses a door and gathers a flower.
        server.run("ben place Wood_Oak_Planks 20 64 10 2", "set Furniture_Oak_Door 21 64 10", "ben use 21 64 10",
                "set Plant_Flower 22 64 10", "ben gather 22 64 10");
        lookup("u:ben a:+block", "ben placed wood_oak_planks (x20/y64/z10)");
        lookup("u:ben a:click", "ben used oak_door (x21/y64/z10)");
        // Gathering the flower is logged as a break.
        lookup("u:ben a:-block", "ben broke plant_flower (x22/y64/z10)");
    }

    @Test
    void chatAndCommandsAreLogged() {
        server.run("cid chat good morning", "cid /co help");
        lookup("u:cid a:chat", "cid: good morning");
        lookup("u:cid a:command", "cid: /co help");
    }

    @Test
    void containerTransactionsAreLoggedPerItem() {
        // max has the same chest open but moves nothing, so only dan's put and take are logged,
        // one row each.
        server.run("set Furniture_Chest 30 64 10", "give dan Soil_Dirt 5", "dan open 30 64 10", "max open 30 64 10",
                "dan put Soil_Dirt 5", "dan take Soil_Dirt 2", "dan close", "max close");
        String moves = lookup("u:dan a:container", "dan added x5 soil_dirt (x30/y64/z10)");
        assertTrue(moves.contains("dan removed x2 soil_dirt (x30/y64/z10)"), moves);
        lookup("u:max a:container", "No results found.");
    }

    @Test
    void pouredFluidAndItsSpreadAreLogged() {
        // eve needs only the lookup node; she pours onto stone at y63, so the water sits at y64.
        server.run("set Rock_Stone 40 63 10", "perm eve coreprotect.lookup on", "tp eve 40 64 10", "eve pour Water 40 64 10");
        // The pause gives the water time to spread before pending writes are drained.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.awaitWritten();
        // r:0 covers only the block eve stands in, so moving her to x41 looks up the spread block,
        // logged under eve as water rather than water_source.
        server.reply("eve /co lookup t:1h u:eve a:+block r:0", "eve placed water_source (x40/y64/z10)");
        server.run("tp eve 41 64 10");
        server.reply("eve /co lookup t:1h u:eve a:+block r:0", "eve placed water (x41/y64/z10)");
    }

    @Test
    void npcSpawnKillAndRemovalAreLogged() {
        // The spawns and the despawn are credited to #server, and the kill to fay.
        server.run("spawn Sheep 50 64 10", "fay kill Sheep", "spawn Goat 51 64 10", "despawn Goat");
        String history = lookup("r:#global a:entity", "#server spawned sheep");
        assertTrue(history.contains("fay killed sheep"), history);
        assertTrue(history.contains("#server removed goat"), history);
    }

    @Test
    void droppedAndPickedUpItemsAreLogged() {
        server.run("tp gus 60 64 10", "give gus Ingredient_Stick 4", "gus drop Ingredient_Stick 4", "gus pickup");
        // Both the drop and the pickup are logged under #server, not under gus.
        String items = lookup("r:#global a:item", "#server dropped x4 ingredient_stick");
        assertTrue(items.contains("#server picked up x4 ingredient_stick"), items);
    }

    @Test
    void blacklistKeepsUsersAndBlocksOutOfTheLog() throws Exception {
        // blacklist.txt lists a user and a block type, one per line, and the reload applies it.
        Files.writeString(server.data().resolve("blacklist.txt"), "hal\nSoil_Grass\n");
        server.reply("/co reload", "Configuration successfully reloaded.");
        server.run("set Rock_Stone 70 64 10", "set Soil_Grass 71 64 10", "set Rock_Stone 72 64 10",
                "hal break 70 64 10", "ivy break 71 64 10", "ivy break 72 64 10");
        // Only ivy's stone break is logged: hal is blacklisted, and so is the soil_grass type.
        String logged = lookup("r:#global a:-block i:rock_stone,soil_grass", "ivy broke rock_stone (x72/y64/z10)");
        assertTrue(!logged.contains("hal") && !logged.contains("soil_grass"), logged);
        // Deleting the file and reloading lets later tests log hal and soil_grass again.
        Files.delete(server.data().resolve("blacklist.txt"));
        server.reply("/co reload", "Configuration successfully reloaded.");
    }

    @Test
    void inspectShowsHistoryInsteadOfChangingTheWorld() {
        server.run("perm jo coreprotect.* on", "set Furniture_Chest 80 64 10", "give kim Rock_Stone 2", "kim open 80 64 10",
                "kim put Rock_Stone 2", "kim close", "kim place Soil_Dirt 81 64 10");
        server.awaitWritten();
        server.reply("jo /co inspect", "Inspector now enabled.");
        // With the inspector on, breaking a block shows its history, and the dirt is then
        // confirmed still in place on the world's thread.
        server.reply("jo break 81 64 10", "kim placed soil_dirt");
        String[] left = new String[1];
        server.host().world().run(() -> left[0] = BlockTypeKeyResolver.fromBlockTypeBase(
                BlockComponentAccess.getBlockType(server.host().world(), 81, 64, 10)));
        assertEquals("Soil_Dirt", left[0]);
        // Opening the chest shows its container history instead.
        server.reply("jo open 80 64 10", "kim added x2 rock_stone");
        server.reply("jo /co inspect", "Inspector now disabled.");
        // A right click from a player with no entity attached, as during a world change.
        PlayerRef detached = new PlayerRef("nia", UUID.randomUUID(), null);
        // A right-click packet for a PlayerRef with a null entity must be handled without an
        // exception.
        assertDoesNotThrow(() -> PacketAdapters.receive(detached, new MouseInteraction(
                new MouseButtonEvent(MouseButtonType.Right, MouseButtonState.Pressed), new WorldInteraction(new BlockPosition(80, 64, 10)))));
    }

    @Test
    void configSwitchesTurnLoggingOff() throws Exception {
        // All eight logging switches are turned off on top of the fast DuckDB lines.
        String config = String.join("\n", TestServer.FAST_DUCKDB) + "\nblock-break: false\nblock-place: false\n"
                + "player-interactions: false\nplayer-messages: false\nplayer-commands: false\n"
                + "container-transactions: false\nentity-tracking: false\nitem-transactions: false\n";
        Files.writeString(server.data().resolve("config.yml"), config);
        server.reply("/co reload", "Configuration successfully reloaded.");
        try {
            // Each of these actions is logged when its switch is on, as the tests above show.
            server.run("set Rock_Stone 90 64 10", "set Furniture_Chest 91 64 10", "give lou Rock_Stone 1", "lou break 90 64 10",
                    "lou place Soil_Dirt 92 64 10", "lou use 91 64 10", "lou chat quiet please", "lou /co help",
                    "lou open 91 64 10", "lou put Rock_Stone 1", "lou close", "spawn Pig 93 64 10", "lou kill Pig");
            lookup("u:lou", "No results found.");
            lookup("r:#global a:entity i:pig", "No results found.");
        } finally {
            // The finally block writes back only the fast DuckDB lines and reloads, so later tests
            // log again even if an assertion above fails.
            Files.writeString(server.data().resolve("config.yml"), String.join("\n", TestServer.FAST_DUCKDB) + "\n",
                    StandardOpenOption.TRUNCATE_EXISTING);
            server.reply("/co reload", "Configuration successfully reloaded.");
        }
    }

    /** Waits for what was logged to be written, then looks it up at the console. */
    private String lookup(String parameters, String expected) {
        try {
            // The short pause comes before waiting for pending writes, which may still be empty
            // right after the events fire.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.awaitWritten();
        return server.reply("/co lookup t:1h " + parameters, expected);
    }
}
