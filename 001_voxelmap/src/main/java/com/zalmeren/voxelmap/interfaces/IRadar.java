package com.zalmeren.voxelmap.interfaces;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

/** What the minimap asks of the radar: its contacts drawn into the minimap's pass. */
public interface IRadar {
    /** Appends the contacts' icon quads to the frame's buffer; the pass's pipeline is set by the caller. */
    void renderMapMobs(RenderPass pass, PoseStack poseStack, float partialTicks);
}
