// Stand-in for Minecraft's spam throttler: a strike count that each tick lowers by one.
package net.minecraft.util;

public class TickThrottler {
    private int count;

    public void tick() {
        if (count > 0) {
            count--;
        }
    }
}
