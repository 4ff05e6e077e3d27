/*
 * The filters of an API lookup, built with LookupOptions.builder(). Unset filters match
 * everything: empty action lists mean every action of their kind, no time bound, any world, any
 * actor, any rollback state, no limit. Times are seconds before now: time is the older bound,
 * endTime the newer one. A location always comes with its world, so one whose world is not named
 * is refused. Lists are never null.
 */
package net.coreprotect.api;

import java.util.List;
import java.util.Objects;

import net.coreprotect.platform.PlatformLocation;

public final class LookupOptions {
    private final List<BlockAction> blockActions;
    private final List<ContainerAction> containerActions;
    private final List<EntityAction> entityActions;
    private final List<ItemAction> itemActions;
    private final long time;
    private final long endTime;
    private final String world;
    private final PlatformLocation location;
    private final int radius;
    private final String user;
    private final List<String> users;
    private final List<String> excludeUsers;
    private final List<String> includeMaterials;
    private final List<String> excludeMaterials;
    private final RollbackState rollbackState;
    private final List<String> textStartsWithAny;
    private final List<String> textStartsWithNone;
    private final int limitOffset;
    private final int limitCount;

    private LookupOptions(Builder builder) {
        this.blockActions = builder.blockActions;
        this.containerActions = builder.containerActions;
        this.entityActions = builder.entityActions;
        this.itemActions = builder.itemActions;
        this.time = builder.time;
        this.endTime = builder.endTime;
        this.world = builder.world != null ? builder.world : builder.location == null ? null : builder.location.worldName();
        this.location = builder.location;
        this.radius = builder.radius;
        this.user = builder.user;
        this.users = builder.users;
        this.excludeUsers = builder.excludeUsers;
        this.includeMaterials = builder.includeMaterials;
        this.excludeMaterials = builder.excludeMaterials;
        this.rollbackState = builder.rollbackState;
        this.textStartsWithAny = builder.textStartsWithAny;
        this.textStartsWithNone = builder.textStartsWithNone;
        this.limitOffset = builder.limitOffset;
        this.limitCount = builder.limitCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<BlockAction> getBlockActions() {
        return blockActions;
    }

    public List<ContainerAction> getContainerActions() {
        return containerActions;
    }

    public List<EntityAction> getEntityActions() {
        return entityActions;
    }

    public List<ItemAction> getItemActions() {
        return itemActions;
    }

    public long getTime() {
        return time;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getWorld() {
        return world;
    }

    public PlatformLocation getLocation() {
        return location;
    }

    public int getRadius() {
        return radius;
    }

    public String getUser() {
        return user;
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getExcludeUsers() {
        return excludeUsers;
    }

    public List<String> getIncludeMaterials() {
        return includeMaterials;
    }

    public List<String> getExcludeMaterials() {
        return excludeMaterials;
    }

    public RollbackState getRollbackState() {
        return rollbackState;
    }

    public List<String> getTextStartsWithAny() {
        return textStartsWithAny;
    }

    public List<String> getTextStartsWithNone() {
        return textStartsWithNone;
    }

    public boolean hasLimit() {
        return limitCount >= 0;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public int getLimitOffset() {
        return limitOffset;
    }

    public static final class Builder {
        private List<BlockAction> blockActions = List.of();
        private List<ContainerAction> containerActions = List.of();
        private List<EntityAction> entityActions = List.of();
        private List<ItemAction> itemActions = List.of();
        private long time;
        private long endTime;
        private String world;
        private PlatformLocation location;
        private int radius;
        private String user;
        private List<String> users = List.of();
        private List<String> excludeUsers = List.of();
        private List<String> includeMaterials = List.of();
        private List<String> excludeMaterials = List.of();
        private RollbackState rollbackState = RollbackState.ANY;
        private List<String> textStartsWithAny = List.of();
        private List<String> textStartsWithNone = List.of();
        private int limitOffset;
        private int limitCount = -1;

        private Builder() {
        }

        public Builder blockActions(BlockAction... actions) {
            blockActions = List.of(actions);
            return this;
        }

        public Builder containerActions(ContainerAction... actions) {
            containerActions = List.of(actions);
            return this;
        }

        public Builder entityActions(EntityAction... actions) {
            entityActions = List.of(actions);
            return this;
        }

        public Builder itemActions(ItemAction... actions) {
            itemActions = List.of(actions);
            return this;
        }

        /** Only rows newer than this many seconds ago (0: no bound). */
        public Builder time(long secondsAgo) {
            time = requireNotNegative(secondsAgo, "time");
            return this;
        }

        /** Only rows at least this many seconds old (0: up to now). */
        public Builder endTime(long secondsAgo) {
            endTime = requireNotNegative(secondsAgo, "endTime");
            return this;
        }

        public Builder world(String worldName) {
            world = worldName;
            return this;
        }

        /** Only rows within radius blocks of the location, in its world. */
        public Builder location(PlatformLocation center, int blocks) {
            location = Objects.requireNonNull(center, "location");
            radius = (int) requireNotNegative(blocks, "radius");
            return this;
        }

        public Builder user(String actor) {
            user = actor;
            return this;
        }

        public Builder users(String... actors) {
            users = List.of(actors);
            return this;
        }

        public Builder excludeUsers(String... actors) {
            excludeUsers = List.of(actors);
            return this;
        }

        public Builder includeMaterials(String... types) {
            includeMaterials = List.of(types);
            return this;
        }

        public Builder excludeMaterials(String... types) {
            excludeMaterials = List.of(types);
            return this;
        }

        public Builder rollbackState(RollbackState state) {
            rollbackState = Objects.requireNonNull(state, "rollbackState");
            return this;
        }

        /** Chat and command rows whose message starts with one of the prefixes. */
        public Builder textStartsWithAny(String... prefixes) {
            textStartsWithAny = List.of(prefixes);
            return this;
        }

        /** Chat and command rows whose message starts with none of the prefixes. */
        public Builder textStartsWithNone(String... prefixes) {
            textStartsWithNone = List.of(prefixes);
            return this;
        }

        /** At most count rows, after skipping offset rows (newest first). */
        public Builder limit(int offset, int count) {
            limitOffset = (int) requireNotNegative(offset, "offset");
            limitCount = (int) requireNotNegative(count, "count");
            return this;
        }

        public LookupOptions build() {
            if (location != null && (location.worldName() == null || location.worldName().isBlank())) {
                throw new IllegalArgumentException("A lookup location needs its world");
            }
            if (location != null && world != null && !world.equals(location.worldName())) {
                throw new IllegalArgumentException("The lookup location lies in another world than " + world);
            }
            return new LookupOptions(this);
        }

        private static long requireNotNegative(long value, String name) {
            if (value < 0) {
                throw new IllegalArgumentException(name + " cannot be negative");
            }
            return value;
        }
    }
}
