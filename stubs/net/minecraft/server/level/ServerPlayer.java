// Stand-in for Minecraft's player, which the mod only carries as a field's type.
package net.minecraft.server.level;

public class ServerPlayer {}
