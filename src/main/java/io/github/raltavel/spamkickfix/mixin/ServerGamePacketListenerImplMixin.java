package io.github.raltavel.spamkickfix.mixin;

import io.github.raltavel.spamkickfix.SpamKickFix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.TickThrottler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin implements SpamKickFix.SpamCounters {
    @Shadow public ServerPlayer player;

    // Vanilla's spam throttlers, which the real-time cool-down below ticks extra times.
    @Shadow @Final private TickThrottler chatSpamThrottler;
    @Shadow @Final private TickThrottler commandSpamThrottler;
    @Shadow @Final private TickThrottler dropSpamThrottler;

    /** One vanilla tick, in the clock's nanoseconds. */
    @Unique private static final long spamkickfix$TICK = 1_000_000_000L / 20;

    /** The previous tick's reading of the clock, or 0 before the first tick. */
    @Unique private long spamkickfix$lastTick;
    /** Nanoseconds the server has fallen behind real time, carried between ticks. */
    @Unique private long spamkickfix$behind;
    /** A command count that cools down by one per tick and by every missed real-time tick. */
    @Unique private int spamkickfix$commandSpam;
    /**
     * Nothing here reads or writes this flag.
     */
    @Unique private boolean spamkickfix$inChat;

    /**
     * Cools the limits down by real time rather than by ticks, so a lagging server doesn't kick
     * players for normal chat. On every tick, the throttlers are ticked once more for each whole
     * tick's worth of real time the server has fallen behind, at most 200 at a time. Skipped on the
     * first tick, when the config turns it off, for connections in
     * {@link SpamKickFix#VANILLA_OBJECTS}, and when another mod already does the same.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void spamkickfix$coolDown(CallbackInfo ci) {
        // Counts down once per tick like vanilla; the catch-up below removes extra strikes for
        // lag.
        if (spamkickfix$commandSpam > 0) {
            spamkickfix$commandSpam--;
        }

        long now = SpamKickFix.CLOCK.getAsLong();
        // A lastTick of 0 marks the first tick, which has no previous reading to compare against;
        // every early return still records now, so a later switch to real time doesn't count the
        // time spent off as lag.
        if (spamkickfix$lastTick == 0 || !SpamKickFix.realTimeCooldown
                || SpamKickFix.VANILLA_OBJECTS.contains(this)
                || SpamKickFix.otherModCools()) {
            spamkickfix$lastTick = now;
            return;
        }

        // Carry the leftover fraction of a tick; max() keeps a server running ahead of real time
        // from banking up forgiveness.
        spamkickfix$behind = Math.max(0, spamkickfix$behind + now - spamkickfix$lastTick - spamkickfix$TICK);
        // Cap the catch-up after a long pause.
        int missed = (int) Math.min(200, spamkickfix$behind / spamkickfix$TICK);
        // Keeps the remainder, 80 - 50 = 30 ms, for the next tick; after a capped catch-up the
        // excess also stays and is paid off at up to 200 ticks per tick.
        spamkickfix$behind -= missed * spamkickfix$TICK;
        spamkickfix$coolDown(missed);
        spamkickfix$lastTick = now;
    }

    /** Takes off the given number of strikes, as if the server had ticked as many times. */
    @Unique
    private void spamkickfix$coolDown(int missed) {
        spamkickfix$commandSpam = Math.max(0, spamkickfix$commandSpam - missed);
        // Each throttler's tick is called once per missed tick, the same call vanilla makes once
        // per real tick.
        for (int i = 0; i < missed; i++) {
            chatSpamThrottler.tick();
            dropSpamThrottler.tick();
            commandSpamThrottler.tick();
        }
    }

    @Override
    public int spamkickfix$chatSpam() {
        return ((TickThrottlerAccessor) chatSpamThrottler).spamkickfix$count();
    }

    @Override
    public void spamkickfix$setChatSpam(int count) {
        ((TickThrottlerAccessor) chatSpamThrottler).spamkickfix$setCount(count);
    }

    @Override
    public int spamkickfix$commandSpam() {
        return ((TickThrottlerAccessor) commandSpamThrottler).spamkickfix$count();
    }
}
