package org.bukkit;

/**
 * Stand-in for Bukkit's Material: only the constants the plugin, the console and the tests use.
 * Kind: a air, b block (also an item), i item, c container block (size = slots).
 */
public enum Material {
    AIR('a', 0), STONE('b', 0), DIRT('b', 0), RED_STAINED_GLASS('b', 0), YELLOW_STAINED_GLASS('b', 0), END_ROD('b', 0),
    GRAY_STAINED_GLASS_PANE('b', 0), BLACK_STAINED_GLASS_PANE('b', 0),
    PLAYER_HEAD('b', 0), SKELETON_SKULL('b', 0), WITHER_SKELETON_SKULL('b', 0), ZOMBIE_HEAD('b', 0), CREEPER_HEAD('b', 0),
    PIGLIN_HEAD('b', 0), DRAGON_HEAD('b', 0),
    CHEST('c', 27), TRAPPED_CHEST('c', 27), BARREL('c', 27), SHULKER_BOX('c', 27), DISPENSER('c', 9), DROPPER('c', 9),
    CRAFTER('c', 9), HOPPER('c', 5), BREWING_STAND('c', 5), FURNACE('c', 3), BLAST_FURNACE('c', 3), SMOKER('c', 3),
    CHISELED_BOOKSHELF('c', 6), LECTERN('c', 1), DECORATED_POT('c', 1),
    DIAMOND('i', 0), EMERALD('i', 0), GOLD_INGOT('i', 0), IRON_INGOT('i', 0), APPLE('i', 0), BREAD('i', 0), WHEAT('i', 0),
    PAPER('i', 0), CLOCK('i', 0), BARRIER('b', 0), ARROW('i', 0), ENDER_PEARL('i', 0), SADDLE('i', 0),
    ARMOR_STAND('i', 0), ITEM_FRAME('i', 0), CHEST_MINECART('i', 0), HOPPER_MINECART('i', 0), OAK_CHEST_BOAT('i', 0),
    DIAMOND_SWORD('i', 0), IRON_SWORD('i', 0), SHIELD('i', 0), IRON_HELMET('i', 0), IRON_CHESTPLATE('i', 0),
    IRON_LEGGINGS('i', 0), IRON_BOOTS('i', 0), DIAMOND_HELMET('i', 0);

    private final char kind;
    private final int size;

    Material(char kind, int size) {
        this.kind = kind;
        this.size = size;
    }

    public boolean isAir() { return kind == 'a'; }

    public boolean isItem() { return kind != 'a'; }

    /** Slots of this block's inventory, 0 when it is no container. */
    public int containerSize() { return kind == 'c' ? size : 0; }

    /** The constant of that exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
