/*
 * Reports block state writes on the world to BedrockJavaBlocks after the write method returns.
 */
package com.obvenex.bedrockblocks.mixin;

import com.obvenex.bedrockblocks.BedrockJavaBlocks;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_1937")
public abstract class WorldBlockStateMixin {
	@Inject(
			method = "method_8652(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;I)Z",
			at = @At("RETURN"),
			require = 0
	)
	private void bedrock$trackSpecialBlockColumns(class_2338 pos, class_2680 state, int flags, CallbackInfoReturnable<Boolean> returnable) {
		// Only calls whose target returned true are passed on with the position and new state.
		// Boolean.TRUE.equals skips a false or null result without unboxing it.
		if (Boolean.TRUE.equals(returnable.getReturnValue())) {
			BedrockJavaBlocks.onBlockStateChanged(this, pos, state);
		}
	}
}
