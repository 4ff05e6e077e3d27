/*
 * Starts one test server with the fast DuckDB settings and replays a fixed script of player
 * actions once for the whole class. It then queries the plug-in's API. The PER_CLASS lifecycle
 * lets the non-static @BeforeAll and @AfterAll methods share the server and api fields with every
 * test. Each test checks that one lookup filter (user, time, location, action, text prefix,
 * material, rollback state or limit) narrows the same recorded history to the expected rows.
 */
package net.coreprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import net.coreprotect.api.BlockAction;
import net.coreprotect.api.ContainerAction;
import net.coreprotect.api.EntityAction;
import net.coreprotect.api.InventorySource;
import net.coreprotect.api.ItemAction;
import net.coreprotect.api.LookupOptions;
import net.coreprotect.api.RollbackState;
import net.coreprotect.api.result.BlockResult;
import net.coreprotect.api.result.ContainerResult;
import net.coreprotect.api.result.EntityContainerResult;
import net.coreprotect.api.result.ItemResult;
import net.coreprotect.platform.PlatformLocation;

/** The API as another plug-in reaches it, over what a player did through the host start. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiTest {
    private TestServer server;
    private CoreProtectAPI api;

    @BeforeAll
    void start() throws Exception {
        server = TestServer.start(TestServer.FAST_DUCKDB);
        // Ada breaks stone, places dirt, moves 2 stone into a chest, chats, runs a command, hands
        // 2 of 3 sticks to a mule and kills it, then drops and picks up a stick after moving to x
        // 210. The counts the tests expect come from these steps.
        server.run("set Rock_Stone 200 64 200", "ada break 200 64 200", "ada place Soil_Dirt 201 64 200",
                "set Furniture_Chest 202 64 200", "give ada Rock_Stone 2", "ada open 202 64 200", "ada put Rock_Stone 2",
                "ada close", "ada chat hi there", "ada /co status", "spawn Mule 205 64 200", "give ada Ingredient_Stick 3",
                "ada hand Mule Ingredient_Stick 2", "ada kill Mule", "tp ada 210 64 200", "ada drop Ingredient_Stick 1",
                "ada pickup");
        Thread.sleep(500);
        // Lookups run only after awaitWritten returns, so they read the stored rows of every
        // scripted action.
        server.awaitWritten();
        // The API comes from the plug-in's singleton, so it is only reachable once
        // TestServer.start has enabled the plug-in.
        api = CoreProtectHytale.getInstance().getAPI();
    }

    @AfterAll
    void stop() throws Exception {
        server.close();
    }

    @Test
    void handshake() {
        assertTrue(api.isEnabled());
        assertEquals(13, api.APIVersion());
    }

    @Test
    void blockAndContainerLookupsFilterByUserTimeAndLocation() {
        List<BlockResult> blocks = api.blockLookup(LookupOptions.builder().user("ada").time(3600).build());
        // Ada's block rows within the last 3600 seconds hold exactly three actions: the break, the
        // place and an interaction.
        assertEquals(Set.of(BlockAction.BREAK, BlockAction.PLACE, BlockAction.INTERACTION),
                blocks.stream().map(BlockResult::action).collect(Collectors.toSet()));
        // Radius 0 at (200,64,200) with only BREAK finds exactly one row, the Rock_Stone ada
        // broke.
        List<BlockResult> here = api.blockLookup(LookupOptions.builder().blockActions(BlockAction.BREAK)
                .location(new PlatformLocation("world", 200, 64, 200), 0).build());
        assertEquals(1, here.size());
        assertEquals("Rock_Stone", here.get(0).type());
        // endTime(3600) is expected to exclude everything, since every scripted action is newer
        // than an hour, unlike time(3600) above.
        assertTrue(api.blockLookup(LookupOptions.builder().user("ada").endTime(3600).build()).isEmpty());

        List<ContainerResult> moves = api.containerLookup(LookupOptions.builder().user("ada").build());
        assertEquals(1, moves.size());
        assertEquals(ContainerAction.ADD, moves.get(0).action());
        assertEquals("Rock_Stone", moves.get(0).itemType());
        assertEquals(2, moves.get(0).amount());
        // Nothing was rolled back, so filtering by ROLLED_BACK leaves no container rows.
        assertTrue(api.containerLookup(LookupOptions.builder().user("ada").rollbackState(RollbackState.ROLLED_BACK).build())
                .isEmpty());
    }

    @Test
    void chatAndCommandLookupsFilterByTheStartOfTheMessage() {
        assertEquals("hi there", api.chatLookup(LookupOptions.builder().user("ada").textStartsWithAny("hi").build())
                .get(0).message());
        assertTrue(api.chatLookup(LookupOptions.builder().user("ada").textStartsWithNone("hi").build()).isEmpty());
        // users("ADA") still finds ada's command, so user matching ignores case.
        assertEquals("/co status", api.commandLookup(LookupOptions.builder().users("ADA").build()).get(0).message());
    }

    @Test
    void entityItemAndInventoryLookupsShowHistory() {
        // Lower-case "mule" matches the Mule entity's spawn, interaction and kill rows.
        assertEquals(Set.of(EntityAction.SPAWN, EntityAction.INTERACTION, EntityAction.KILL),
                api.entityLookup(LookupOptions.builder().includeMaterials("mule").build()).stream()
                        .map(result -> result.action()).collect(Collectors.toSet()));
        assertEquals(List.of(EntityAction.KILL),
                api.entityLookup(LookupOptions.builder().user("ada").entityActions(EntityAction.KILL).build()).stream()
                        .map(result -> result.action()).toList());

        // Radius 1 around x 213 is expected to hold both the stick drop and the pickup.
        List<ItemResult> items = api.itemLookup(LookupOptions.builder().location(new PlatformLocation("world", 213, 64, 200), 1)
                .build());
        assertEquals(Set.of(ItemAction.DROP, ItemAction.PICKUP), items.stream().map(ItemResult::action).collect(Collectors.toSet()));

        // With no filters there is one entity-container row, holding 2 of the 3 sticks ada was
        // given.
        List<EntityContainerResult> handed = api.entityContainerLookup(LookupOptions.builder().build());
        assertEquals(1, handed.size());
        assertEquals("Ingredient_Stick", handed.get(0).itemType());
        assertEquals(2, handed.get(0).amount());

        // The inventory lookup merges three sources: the chest, the mule and the dropped item.
        assertEquals(Set.of(InventorySource.CONTAINER, InventorySource.ENTITY_CONTAINER, InventorySource.ITEM),
                api.inventoryLookup(LookupOptions.builder().time(3600).build()).stream()
                        .map(result -> result.source()).collect(Collectors.toSet()));
    }

    @Test
    void aZeroLimitReturnsNothing() {
        // A limit of 0 and 0 returns no rows, while limit(1, 1) on ada's rows returns exactly one.
        assertTrue(api.blockLookup(LookupOptions.builder().limit(0, 0).build()).isEmpty());
        assertEquals(1, api.blockLookup(LookupOptions.builder().user("ada").limit(1, 1).build()).size());
    }
}
