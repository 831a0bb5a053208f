/*
 * Saves and loads only the custom name, lore, damage and profile components. Vanilla items carry
 * many more, such as enchantments, and these are dropped on a round trip through this class.
 */
package org.bukkit.craftbukkit.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.ArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Stand-in for CraftBukkit's item bridge: converts Bukkit stacks to and from the vanilla NBT form. */
public final class CraftItemStack {
    /** The data version written beside saved items (1.21.1). */
    public static final int DATA_VERSION = 3955;

    private CraftItemStack() {}

    /**
     * Wraps a clone of the Bukkit stack rather than building a vanilla item. A null argument
     * throws here, whereas CraftBukkit returns an empty stack.
     */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack item) {
        return new net.minecraft.world.item.ItemStack(item.clone());
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack item) {
        return item.bukkit().clone();
    }

    /** {id, count, components} as a vanilla 1.21 item is saved. */
    public static CompoundTag save(ItemStack item) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
        tag.putInt("count", item.getAmount());
        CraftMetaItem m = (CraftMetaItem) item.getItemMeta();
        CompoundTag c = new CompoundTag();
        if (m.displayName != null) c.putString("minecraft:custom_name", m.displayName);
        if (m.hasLore()) {
            ListTag lore = new ListTag();
            for (String line : m.lore) lore.add(StringTag.valueOf(line));
            c.put("minecraft:lore", lore);
        }
        if (m.damage > 0) c.putInt("minecraft:damage", m.damage);
        if (m.profile != null) {
            CompoundTag p = new CompoundTag();
            if (m.profile.getName() != null) p.putString("name", m.profile.getName());
            UUID id = m.profile.getId();
            if (id != null) p.put("id", new ArrayTag((byte) 11, new long[]{(int) (id.getMostSignificantBits() >> 32),
                    (int) id.getMostSignificantBits(), (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()}));
            ListTag props = new ListTag();
            for (ProfileProperty pp : m.profile.getProperties()) {
                CompoundTag t = new CompoundTag();
                t.putString("name", pp.getName());
                t.putString("value", pp.getValue());
                if (pp.getSignature() != null) t.putString("signature", pp.getSignature());
                props.add(t);
            }
            if (!props.isEmpty()) p.put("properties", props);
            c.put("minecraft:profile", p);
        }
        if (!c.getAllKeys().isEmpty()) tag.put("components", c);
        return tag;
    }

    /** The stack of that type described by a saved item tag. */
    public static ItemStack load(Material type, CompoundTag tag) {
        ItemStack item = new ItemStack(type, Math.max(1, tag.contains("count") ? tag.getInt("count") : tag.getInt("Count")));
        CompoundTag c = tag.getCompound("components");
        CraftMetaItem m = (CraftMetaItem) item.getItemMeta();
        if (c.contains("minecraft:custom_name")) m.displayName = c.getString("minecraft:custom_name");
        List<String> lore = new ArrayList<>();
        for (Tag t : c.getList("minecraft:lore", 8)) lore.add(t.getAsString());
        if (!lore.isEmpty()) m.lore = lore;
        m.damage = c.getInt("minecraft:damage");
        if (c.contains("minecraft:profile")) {
            CompoundTag p = c.getCompound("minecraft:profile");
            UUID id = null;
            if (p.get("id") instanceof ArrayTag a && a.values().length == 4) {
                long[] v = a.values();
                id = new UUID(v[0] << 32 | (v[1] & 0xFFFFFFFFL), v[2] << 32 | (v[3] & 0xFFFFFFFFL));
            }
            m.profile = new PlayerProfile(id, p.contains("name") ? p.getString("name") : null);
            for (Tag t : p.getList("properties", 10)) {
                CompoundTag pt = (CompoundTag) t;
                m.profile.setProperty(new ProfileProperty(pt.getString("name"), pt.getString("value"),
                        pt.contains("signature") ? pt.getString("signature") : null));
            }
        }
        item.setItemMeta(m);
        return item;
    }
}
