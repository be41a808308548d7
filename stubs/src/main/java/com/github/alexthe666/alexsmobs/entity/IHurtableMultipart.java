/* Stand-in for the host (Alex's Mobs): a plain class with only the members the mod calls. */
package com.github.alexthe666.alexsmobs.entity;

/** An entity that is one segment of a many-part mob (a centipede's body, say). */
public interface IHurtableMultipart {
}
