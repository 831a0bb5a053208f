/*
 * Holds a property's name, value and optional signature exactly as given, with no argument
 * checked.
 */
package com.destroystokyo.paper.profile;

/** Stand-in for Paper's ProfileProperty: a named, optionally signed value. */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public String getSignature() { return signature; }
}
