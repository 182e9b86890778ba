// Stand-in for Minecraft's server side of a player's connection: its spam throttlers, ticked once a
// server tick.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TickThrottler;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final TickThrottler chatSpamThrottler = new TickThrottler();
    private final TickThrottler commandSpamThrottler = new TickThrottler();
    private final TickThrottler dropSpamThrottler = new TickThrottler();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void tick() {
        chatSpamThrottler.tick();
        commandSpamThrottler.tick();
        dropSpamThrottler.tick();
    }
}
