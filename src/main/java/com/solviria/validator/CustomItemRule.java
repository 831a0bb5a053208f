/*
 * Turns one config map into an immutable rule that names an NBT path, a comparison value, a match
 * type and a recursion flag. fromConfigMap reads and checks the fields, then calls parseType to
 * map the type text to the enum.
 */
package com.solviria.validator;

import java.util.Map;

/**
 * A generic NBT path matching rule for validator.
 * Config list: custom_item_rules
 *
 * Match types:
 *   EQUAL / START / END — exact / prefix / suffix
 *   CONTAIN / REGEX / EXIST — substring / regex / key-presence
 */
public record CustomItemRule(String name, String path, String value, MatchType type, boolean recursive) {

    public enum MatchType {
        EQUAL, START, END, CONTAIN, REGEX, EXIST
    }

    public static MatchType parseType(String s) {
        // Lowercasing first lets "EQUAL", "Equal" and "equal" all parse, while any other text
        // throws with the list of accepted names.
        return switch (s.toLowerCase()) {
            case "equal" -> MatchType.EQUAL;
            case "start" -> MatchType.START;
            case "end" -> MatchType.END;
            case "contain" -> MatchType.CONTAIN;
            case "regex" -> MatchType.REGEX;
            case "exist" -> MatchType.EXIST;
            default -> throw new IllegalArgumentException(
                "Unknown match type: " + s + ". Valid: equal, start, end, contain, regex, exist");
        };
    }

    public static CustomItemRule fromConfigMap(Map<String, Object> map) {
        String name = (String) map.get("name");
        String path = (String) map.get("path");
        String value = (String) map.get("value");
        // The type falls back to "contain" when the entry has no type key.
        String typeStr = (String) map.getOrDefault("type", "contain");
        // Only a real Boolean true turns recursion on; a string "true" leaves it false.
        boolean recursive = map.containsKey("recursive") && Boolean.TRUE.equals(map.get("recursive"));

        // The name and path are checked before the type is parsed, so a missing name is reported
        // even when the type is also invalid; value is never checked here.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("custom_item_rules entry missing 'name'");
        }
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("custom_item_rules entry '" + name + "' missing 'path'");
        }

        MatchType type = parseType(typeStr);
        return new CustomItemRule(name, path, value, type, recursive);
    }
}
