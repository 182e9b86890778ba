/*
 * Exposes a throttler's private count field, letting the connection mixin read chat and command
 * strikes and overwrite the chat count.
 */
package io.github.raltavel.spamkickfix.mixin;

import net.minecraft.util.TickThrottler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes a throttler's strike count. */
@Mixin(TickThrottler.class)
public interface TickThrottlerAccessor {
    @Accessor("count") int spamkickfix$count();
    @Accessor("count") void spamkickfix$setCount(int count);
}
