/*
 * Hooks the return of createSource in class_4235 so that, when the smart pool option is enabled,
 * SmartChannelAccess is notified once for each returned future that completes with a non-null
 * entry.
 */
package com.talnolor.mixin;

import com.talnolor.TalnoLorClient;
import com.talnolor.pool.SmartChannelAccess;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_4225;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4235.class)
public class ChannelAccessMixin {

    @Inject(method = "createSource", at = @At("RETURN"))
    private void aep$onCreateSource(class_4225.class_4105 stream, CallbackInfoReturnable<CompletableFuture<class_4235.class_4236>> cir) {
        // The config is read on every call, and the injection never alters the value handed back
        // to the caller.
        if (!TalnoLorClient.getConfig().phase1.enableSmartPool) {
            return;
        }

        CompletableFuture<class_4235.class_4236> future = cir.getReturnValue();
        if (future != null) {
            // Runs when the future completes, not at return; exceptional completion skips the
            // callback.
            future.thenAccept(entry -> {
                if (entry != null) {
                    SmartChannelAccess.getInstance().onSourceAllocated();
                }
            });
        }
    }
}
