// The example, standing in for the game's server: ticks one player's connection, each tick taking
// args[0] ms, the player starting with args[1] chat strikes, for args[2] ticks.
package net.minecraft.server;

import io.github.raltavel.spamkickfix.SpamKickFix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ExampleServer {
    public static void main(String[] args) throws InterruptedException {
        long tickNanos = Long.parseLong(args[0]) * 1_000_000L;
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(new ServerPlayer());
        SpamKickFix.SpamCounters counters = (SpamKickFix.SpamCounters) connection;
        counters.spamkickfix$setChatSpam(Integer.parseInt(args[1]));
        long next = SpamKickFix.CLOCK.getAsLong();
        for (int tick = 1; tick <= Integer.parseInt(args[2]); tick++) {
            connection.tick();
            System.out.printf("tick %d: chat strikes %d, command strikes %d%n", tick, counters.spamkickfix$chatSpam(),
                    counters.spamkickfix$commandSpam());
            next += tickNanos;
            long wait = next - SpamKickFix.CLOCK.getAsLong();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }
}
