/*
 * Holds Share.updateCloudsLock for the whole of ctt's tick() call, taking it at entry and
 * releasing it at return.
 */
package com.zalmeren.voxelmap.riftmod.mixins;

import com.zalmeren.voxelmap.riftmod.Share;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import unnamed.ctt;

@Mixin(value = ctt.class)
public class MixinRenderGlobal {

	/**
	 * HEAD injection runs before tick()'s own code, so the lock is held for its whole body.
	 */
	@Inject(method = "tick()V", at = @At("HEAD"))
	public void preUpdateClouds(CallbackInfo ci) {
		Share.updateCloudsLock.lock();
	}

	/**
	 * RETURN injection runs at each normal return point, pairing with the HEAD lock.
	 */
	@Inject(method = "tick()V", at = @At("RETURN"))
	public void postUpdateClouds(CallbackInfo ci) {
		Share.updateCloudsLock.unlock();
	}

}
