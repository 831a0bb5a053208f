/*
 * One meta object serves every material here, while CraftBukkit gives each kind of item its own
 * meta class. So any stack's meta casts to SkullMeta and Damageable.
 */
package org.bukkit.craftbukkit.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.SkullMeta;

/** Stand-in for the server's item meta: one class serves as ItemMeta, SkullMeta and Damageable. */
public final class CraftMetaItem implements SkullMeta, Damageable, Cloneable {
    String displayName;
    List<String> lore;
    int damage;
    PlayerProfile profile;

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public void setDamage(int damage) { this.damage = damage; }

    public OfflinePlayer getOwningPlayer() { return profile == null ? null : Bukkit.getOfflinePlayer(profile.getName()); }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : new PlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

    public boolean equals(Object o) {
        return o instanceof CraftMetaItem m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && damage == m.damage && Objects.equals(profileKey(), m.profileKey());
    }

    private String profileKey() { return profile == null ? null : profile.getId() + "/" + profile.getName(); }

    public int hashCode() { return Objects.hash(displayName, lore, damage, profileKey()); }

    public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", damage=" + damage + "}"; }

    public CraftMetaItem clone() {
        try {
            CraftMetaItem c = (CraftMetaItem) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
