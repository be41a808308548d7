/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One sampler object per distinct set of settings. */
public class SamplerCache {
    private final Map<GpuSampler, GpuSampler> samplers = new ConcurrentHashMap<>();

    public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        GpuSampler key = new GpuSampler(u, v, min, mag, mipmaps);
        return this.samplers.computeIfAbsent(key, k -> k);
    }

    public GpuSampler getSampler(com.mojang.renderpearl.api.textures.AddressMode u, com.mojang.renderpearl.api.textures.AddressMode v,
            com.mojang.renderpearl.api.textures.FilterMode min, com.mojang.renderpearl.api.textures.FilterMode mag, boolean mipmaps) {
        return this.getSampler(AddressMode.valueOf(u.name()), AddressMode.valueOf(v.name()), FilterMode.valueOf(min.name()), FilterMode.valueOf(mag.name()), mipmaps);
    }
}
