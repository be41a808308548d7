/* Stand-in for the host's authlib: a plain class with only the members the mod calls. */
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
