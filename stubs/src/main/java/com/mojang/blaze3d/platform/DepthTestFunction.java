/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

public enum DepthTestFunction { NO_DEPTH_TEST, EQUAL_DEPTH_TEST, LEQUAL_DEPTH_TEST, LESS_DEPTH_TEST, GREATER_DEPTH_TEST }
