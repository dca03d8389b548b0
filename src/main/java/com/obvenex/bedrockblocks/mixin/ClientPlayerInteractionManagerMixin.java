/*
 * Brackets two client methods, each taking a block position and direction and returning a boolean,
 * with a game-mode allowance scope kept by BedrockJavaBlocks. Each HEAD hook opens the scope for
 * this manager and position, and the matching RETURN hook closes it, so the target's whole body
 * runs inside the scope.
 */
package com.obvenex.bedrockblocks.mixin;

import com.obvenex.bedrockblocks.BedrockJavaBlocks;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.class_636")
public abstract class ClientPlayerInteractionManagerMixin {
	/**
	 * With require = 0, a target that cannot be found skips this hook instead of failing the load,
	 * and the scope is then not opened.
	 */
	@Inject(
			method = "method_2910(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
			at = @At("HEAD"),
			require = 0
	)
	private void bedrock$beginAllowAdventureAttackBlock(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> returnable) {
		BedrockJavaBlocks.beginClientAllowGameModeScope(this, pos);
	}

	@Inject(
			method = "method_2910(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
			at = @At("RETURN"),
			require = 0
	)
	private void bedrock$endAllowAdventureAttackBlock(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> returnable) {
		// Runs before each return of the target, closing the scope opened at its head so the
		// allowance does not carry into later calls.
		BedrockJavaBlocks.endAllowGameModeScope();
	}

	@Inject(
			method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
			at = @At("HEAD"),
			require = 0
	)
	private void bedrock$beginAllowAdventureUpdateBlockBreakingProgress(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> returnable) {
		BedrockJavaBlocks.beginClientAllowGameModeScope(this, pos);
	}

	@Inject(
			method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z",
			at = @At("RETURN"),
			require = 0
	)
	private void bedrock$endAllowAdventureUpdateBlockBreakingProgress(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> returnable) {
		BedrockJavaBlocks.endAllowGameModeScope();
	}
}
