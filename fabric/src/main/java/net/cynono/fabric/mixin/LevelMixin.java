package net.cynono.fabric.mixin;

import net.cynono.fabric.listener.WorldListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Feeds every block change of a level to the world copy. Injects at HEAD without cancelling, so the
 * change itself goes ahead as usual.
 */
@Mixin(Level.class)
public class LevelMixin {

    @Inject(method = "setBlock", at = @At("HEAD"))
    private void cynono$onSetBlock(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> cir) {
        WorldListener.onBlockChange(pos, state);
    }
}
