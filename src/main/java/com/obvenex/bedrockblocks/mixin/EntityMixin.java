/*
 * Replaces the return value of Entity's method_17835 with what
 * BedrockJavaBlocks.clipBorderMovementVector gives for this entity and that vector, so border
 * clipping applies to the movement vector that method returns.
 */
package com.obvenex.bedrockblocks.mixin;

import com.obvenex.bedrockblocks.BedrockJavaBlocks;

import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_1297")
public abstract class EntityMixin {
	/**
	 * require = 0 means a missing target method does not fail mixin loading; the clipping is then
	 * simply not applied.
	 */
	@Inject(
			method = "method_17835(Lnet/minecraft/class_243;)Lnet/minecraft/class_243;",
			at = @At("RETURN"),
			cancellable = true,
			require = 0
	)
	private void bedrock$clipBorderMovement(class_243 movement, CallbackInfoReturnable<class_243> returnable) {
		returnable.setReturnValue((class_243) BedrockJavaBlocks.clipBorderMovementVector(this, returnable.getReturnValue()));
	}
}
