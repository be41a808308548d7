package com.zalmeren.voxelmap.util;

import com.zalmeren.voxelmap.textures.Sprite;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** An entity the radar shows: the entity, its map icon and the name drawn under it (either may be null). */
public class Contact {
    public final Entity entity;
    public Sprite icon;
    public Component name;

    public Contact(Entity entity, Sprite icon, Component name) {
        this.entity = entity;
        this.icon = icon;
        this.name = name;
    }
}
