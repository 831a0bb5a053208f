/*
 * Tests item stacks against custom item rules. matchAny tries the rules in list order and returns
 * the first matching rule's name. matches resolves the rule's path to an NBT tag through
 * ItemAccessor and passes it to matchNode, which dispatches on the tag's kind. A compound compares
 * its key names, or every nested leaf when recursive is set; a list tries each element; a leaf
 * compares its string form through matchValue. All methods are static and share no state.
 */
package com.solviria.validator;

import com.solviria.scanner.ItemAccessor;
import com.solviria.validator.CustomItemRule.MatchType;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.bukkit.inventory.ItemStack;

/**
 * Shared matching logic for CustomItemRule entries.
 */
public final class CustomItemRuleMatcher {

    private CustomItemRuleMatcher() {}

    /**
     * Match an item against a list of rules. Returns the rule name on first match, or null.
     */
    public static String matchAny(ItemStack item, List<CustomItemRule> rules) {
        // A null or air item, or a null or empty rule list, yields null without resolving any
        // path.
        if (item == null || item.getType().isAir() || rules == null || rules.isEmpty()) return null;
        for (CustomItemRule rule : rules) {
            if (matches(item, rule)) return rule.name();
        }
        return null;
    }

    public static boolean matches(ItemStack item, CustomItemRule rule) {
        Tag node = ItemAccessor.resolvePath(item, rule.path());
        // An unresolved path never matches, not even for EXIST.
        if (node == null) return false;
        return matchNode(node, rule.value(), rule.type(), rule.recursive());
    }

    // ─── Core matching ───────────────────────────────────────────────

    /**
     * Match a value against an NBT tag node using the given match type.
     * Handles CompoundTag, ListTag, and all leaf tag types.
     */
    static boolean matchNode(Tag node, String value, MatchType type, boolean recursive) {
        if (node == null) return false;

        return switch (type) {
            // EXIST succeeds as soon as the path resolves and ignores value and tag kind.
            case EXIST -> true;
            default -> switch (node) {
                case CompoundTag ct -> matchCompound(ct, value, type, recursive);
                case ListTag lt -> matchList(lt, value, type, recursive);
                case StringTag st -> matchValue(st.getAsString(), value, type);
                case NumericTag nt -> matchValue(nt.getAsString(), value, type);
                default -> matchValue(node.getAsString(), value, type);
            };
        };
    }

    private static boolean matchCompound(CompoundTag ct, String value, MatchType type, boolean recursive) {
        if (recursive) {
            return matchRecursive(ct, value, type);
        }
        // Without recursion only key names are compared, never their values; for example, CONTAIN
        // "ench" matches a compound holding a key "enchantments".
        return matchKeys(ct.getAllKeys(), value, type);
    }

    private static boolean matchList(ListTag lt, String value, MatchType type, boolean recursive) {
        for (Tag elem : lt) {
            // Elements go back through matchNode with the same flag, so a compound inside a list
            // follows the same key-or-recursive rule.
            if (matchNode(elem, value, type, recursive)) return true;
        }
        return false;
    }

    private static boolean matchKeys(Set<String> keys, String value, MatchType type) {
        for (String key : keys) {
            if (matchValue(key, value, type)) return true;
        }
        return false;
    }

    /**
     * The recursive walk compares only leaf strings and never key names; an empty compound or list
     * gives false.
     */
    private static boolean matchRecursive(Tag root, String value, MatchType type) {
        if (root instanceof CompoundTag ct) {
            for (String key : ct.getAllKeys()) {
                if (matchRecursive(ct.get(key), value, type)) return true;
            }
        } else if (root instanceof ListTag lt) {
            for (Tag elem : lt) {
                if (matchRecursive(elem, value, type)) return true;
            }
        } else {
            // Leaf tag - match by its string representation
            return matchValue(root.getAsString(), value, type);
        }
        return false;
    }

    /** String-based match for comparison types. */
    static boolean matchValue(String text, String value, MatchType type) {
        if (text == null) return false;
        return switch (type) {
            case EQUAL -> text.equals(value);
            case START -> text.startsWith(value);
            case END -> text.endsWith(value);
            case CONTAIN -> text.contains(value);
            // The pattern is compiled on every call, and find accepts a match anywhere in the
            // text, so "ab" matches "xaby" unless the pattern is anchored.
            case REGEX -> Pattern.compile(value).matcher(text).find();
            case EXIST -> true;
        };
    }
}
