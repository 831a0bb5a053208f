/*
 * Tests CustomItemRule parsing and CustomItemRuleMatcher, which match an item's data by a dotted
 * path into its components and a match type. Rules are built from maps shaped like a config
 * section and checked against a diamond sword carrying a custom name, two lore lines and damage 5.
 */
package com.solviria.validator;

import static org.junit.jupiter.api.Assertions.*;

import com.solviria.TestServer;
import java.nio.file.Path;
import java.util.*;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomItemRuleTest {
    @TempDir Path d;

    /**
     * The type and recursive keys are left out when null so that the rule's defaults apply;
     * fromConfigMap rejects bad rules with IllegalArgumentException.
     */
    static CustomItemRule rule(String n, String p, String v, String t, Object rec) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", n);
        m.put("path", p);
        m.put("value", v);
        if (t != null) m.put("type", t);
        if (rec != null) m.put("recursive", rec);
        return CustomItemRule.fromConfigMap(m);
    }

    /**
     * matchAny returns the matching rule's name or null, so a non-null result means a match.
     */
    static boolean matches(ItemStack i, String p, String v, String t, Object rec) {
        return CustomItemRuleMatcher.matchAny(i, List.of(rule("x", p, v, t, rec))) != null;
    }

    static ItemStack sword() {
        ItemStack i = new ItemStack(Material.DIAMOND_SWORD);
        var meta = i.getItemMeta();
        meta.setDisplayName("Super Sword");
        meta.setLore(List.of("alpha", "beta"));
        ((Damageable) meta).setDamage(5);
        i.setItemMeta(meta);
        return i;
    }

    // each match type on a string, a number and the id; type defaults to contain
    @Test
    void types() throws Exception {
        // The server is started so that item meta can be built; s itself is not used.
        try (TestServer s = new TestServer(d)) {
            ItemStack i = sword();
            String n = "components.minecraft:custom_name";
            // Type names are read regardless of case, and equal needs the whole string to match.
            assertTrue(matches(i, n, "Super Sword", "EQUAL", null));
            assertFalse(matches(i, n, "Super", "equal", null));
            assertTrue(matches(i, n, "Sup", "start", null));
            assertFalse(matches(i, n, "Sword", "start", null));
            assertTrue(matches(i, n, "Sword", "end", null));
            assertFalse(matches(i, n, "Super", "end", null));
            // A null type behaves as contain.
            assertTrue(matches(i, n, "per S", null, null));
            assertFalse(matches(i, n, "x", "contain", null));
            assertTrue(matches(i, n, "^S.*d$", "regex", null));
            assertFalse(matches(i, n, "^Sword", "regex", null));
            // The numeric damage is compared as the text "5", and exist ignores the value.
            assertTrue(matches(i, "components.minecraft:damage", "5", "equal", null));
            assertTrue(matches(i, "components.minecraft:damage", null, "exist", null));
            assertTrue(matches(i, "id", "minecraft:diamond_sword", "equal", null));
        }
    }

    // list indexing, whole lists, recursive leaf values vs. compound key names
    @Test
    void paths() throws Exception {
        try (TestServer s = new TestServer(d)) {
            ItemStack i = sword();
            // A numeric path segment indexes a list from 0.
            assertTrue(matches(i, "components.minecraft:lore.1", "beta", "equal", null));
            assertFalse(matches(i, "components.minecraft:lore.0", "beta", "equal", null));
            // A path that ends at a list matches if any element matches.
            assertTrue(matches(i, "components.minecraft:lore", "beta", "equal", null));
            // On a compound without recursive, the value is compared with key names.
            assertTrue(matches(i, "components", "minecraft:lore", "equal", null));
            assertFalse(matches(i, "components", "beta", "equal", false));
            // Recursive compares leaf values at any depth, including the damage number, and no
            // longer compares key names.
            assertTrue(matches(i, "components", "beta", "equal", true));
            assertTrue(matches(i, "components", "5", "equal", true));
            assertFalse(matches(i, "components", "minecraft:lore", "equal", true));
            // Only a Boolean turns recursion on; the string "true" does not.
            assertFalse(matches(i, "components", "beta", "equal", "true"));
        }
    }

    // first match wins; refused rules; unresolved paths, air, null and empty rules give null
    @Test
    void edges() throws Exception {
        try (TestServer s = new TestServer(d)) {
            ItemStack i = sword();
            var rules = List.of(rule("a", "id", "stone", "contain", null), rule("b", "id", "diamond", "contain", null),
                    rule("c", "id", "sword", "contain", null));
            // Rules are tried in order: "stone" fails and "diamond" matches, so "sword" is never
            // reached.
            assertEquals("b", CustomItemRuleMatcher.matchAny(i, rules));
            assertThrows(IllegalArgumentException.class, () -> rule(null, "id", "a", null, null));
            assertThrows(IllegalArgumentException.class, () -> rule("", "id", "a", null, null));
            assertThrows(IllegalArgumentException.class, () -> rule("a", null, "a", null, null));
            assertThrows(IllegalArgumentException.class, () -> rule("a", "", "a", null, null));
            assertThrows(IllegalArgumentException.class, () -> rule("a", "id", "a", "like", null));
            // These paths resolve to nothing: an absent component, an index past the two lore
            // lines, an index into a string and a non-numeric index.
            for (String p : new String[] {"components.minecraft:enchantments", "components.minecraft:lore.2",
                    "id.0", "components.minecraft:lore.x"})
                assertFalse(matches(i, p, null, "exist", null), p);
            // Air, a null item, and an empty or null rule list all give null.
            assertNull(CustomItemRuleMatcher.matchAny(new ItemStack(Material.AIR), rules));
            assertNull(CustomItemRuleMatcher.matchAny(null, rules));
            assertNull(CustomItemRuleMatcher.matchAny(i, List.of()));
            assertNull(CustomItemRuleMatcher.matchAny(i, null));
        }
    }
}
