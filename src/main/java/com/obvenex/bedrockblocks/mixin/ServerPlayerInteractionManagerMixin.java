/*
 * Wraps two server methods that act on a block position with the same allowance scope as the
 * client side: HEAD hooks open it through beginServerAllowGameModeScope and RETURN hooks close it.
 * Before a break, handleInteractionManagerTryBreak can decide the outcome itself, and then the
 * original method is skipped.
 */
package com.obvenex.bedrockblocks.mixin;

import com.obvenex.bedrockblocks.BedrockJavaBlocks;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_3225")
public abstract class ServerPlayerInteractionManagerMixin {
	@Inject(
			method = "method_14263(Lnet/minecraft/class_2338;Lnet/minecraft/class_2846$class_2847;Lnet/minecraft/class_2350;II)V",
			at = @At("HEAD"),
			cancellable = true,
			require = 0
	)
	private void bedrock$beginAllowDenyProcessBlockBreakingAction(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence, CallbackInfo callbackInfo) {
		BedrockJavaBlocks.beginServerAllowGameModeScope(this, pos);
	}

	@Inject(
			method = "method_14263(Lnet/minecraft/class_2338;Lnet/minecraft/class_2846$class_2847;Lnet/minecraft/class_2350;II)V",
			at = @At("RETURN"),
			require = 0
	)
	private void bedrock$endAllowDenyProcessBlockBreakingAction(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence, CallbackInfo callbackInfo) {
		BedrockJavaBlocks.endAllowGameModeScope();
	}

	@Inject(
			method = "method_14266(Lnet/minecraft/class_2338;)Z",
			at = @At("HEAD"),
			cancellable = true,
			require = 0
	)
	private void bedrock$beginAllowDenyTryBreakBlock(class_2338 pos, CallbackInfoReturnable<Boolean> returnable) {
		// A non-null result is the value to return, while null means the normal break goes ahead
		// inside the scope.
		Boolean handled = BedrockJavaBlocks.handleInteractionManagerTryBreak(this, pos);
		if (handled != null) {
			// Setting the return value cancels the target at its head, so its RETURN hook does not
			// run; returning before the scope is opened keeps the begin and end calls paired.
			returnable.setReturnValue(handled);
			return;
		}
		BedrockJavaBlocks.beginServerAllowGameModeScope(this, pos);
	}

	@Inject(
			method = "method_14266(Lnet/minecraft/class_2338;)Z",
			at = @At("RETURN"),
			require = 0
	)
	private void bedrock$endAllowDenyTryBreakBlock(class_2338 pos, CallbackInfoReturnable<Boolean> returnable) {
		BedrockJavaBlocks.endAllowGameModeScope();
	}
}
