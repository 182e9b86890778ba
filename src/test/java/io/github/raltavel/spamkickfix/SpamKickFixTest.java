package io.github.raltavel.spamkickfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.raltavel.spamkickfix.mixin.TickThrottlerAccessor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

class SpamKickFixTest {
    private final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(new ServerPlayer());
    private final SpamKickFix.SpamCounters counters = (SpamKickFix.SpamCounters) connection;
    private long now = 5_000_000_000L;

    @BeforeEach
    void setUp() {
        SpamKickFix.CLOCK = () -> now;
        SpamKickFix.realTimeCooldown = true;
        counters.spamkickfix$setChatSpam(1000);
    }

    @Test
    void configIsWrittenReadAndKeepsUnknownKeys(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("spam_kick_fix.properties");
        SpamKickFix.loadConfig(dir);
        assertTrue(Files.readString(file).contains("real-time-cooldown=true"));
        Files.writeString(file, "real-time-cooldown=yes\nother=1\n");
        SpamKickFix.loadConfig(dir);
        assertFalse(SpamKickFix.realTimeCooldown);
        assertTrue(Files.readString(file).contains("other=1"));
        // A file that can't be read gives the defaults.
        Files.delete(file);
        Files.createDirectory(file);
        SpamKickFix.loadConfig(dir);
        assertTrue(SpamKickFix.realTimeCooldown);
    }

    @Test
    void coolsDownByRealTimeOnEveryThrottler() throws ReflectiveOperationException {
        throttler("command").spamkickfix$setCount(1000);
        throttler("drop").spamkickfix$setCount(1000);
        assertEquals(1, tickAfter(0)); // the first tick only records the clock
        assertEquals(3, tickAfter(150));
        assertEquals(1, tickAfter(80));
        assertEquals(2, tickAfter(70)); // with 30 ms carried
        assertEquals(201, tickAfter(50 + 300 * 50));
        assertEquals(101, tickAfter(50)); // the rest carried
        assertEquals(1, tickAfter(10));
        assertEquals(2, tickAfter(100)); // a fast tick banks nothing
        assertEquals(counters.spamkickfix$chatSpam(), counters.spamkickfix$commandSpam());
        assertEquals(counters.spamkickfix$chatSpam(), throttler("drop").spamkickfix$count());
    }

    @Test
    void standsDownWhenOffOrForVanillaConnections() {
        tickAfter(0);
        SpamKickFix.realTimeCooldown = false;
        assertEquals(1, tickAfter(150));
        SpamKickFix.realTimeCooldown = true;
        assertEquals(1, tickAfter(50)); // time spent off isn't lag
        SpamKickFix.VANILLA_OBJECTS.add(connection);
        assertEquals(1, tickAfter(150));
        SpamKickFix.VANILLA_OBJECTS.remove(connection);
    }

    @Test
    void standsDownForLongStandingFixesUnlessItIsAware() throws Exception {
        assertTrue(otherModCools(false));
        assertFalse(otherModCools(true));
    }

    @Test
    void countersReadAndSetTheThrottlers() throws ReflectiveOperationException {
        counters.spamkickfix$setChatSpam(7);
        assertEquals(7, counters.spamkickfix$chatSpam());
        connection.tick();
        assertEquals(6, counters.spamkickfix$chatSpam());
        throttler("command").spamkickfix$setCount(4);
        assertEquals(4, counters.spamkickfix$commandSpam());
    }

    /** Ticks the connection the given milliseconds after the last tick; gives the chat strikes taken off. */
    private int tickAfter(long millis) {
        int before = counters.spamkickfix$chatSpam();
        now += millis * 1_000_000L;
        connection.tick();
        return before - counters.spamkickfix$chatSpam();
    }

    private TickThrottlerAccessor throttler(String name) throws ReflectiveOperationException {
        Field field = ServerGamePacketListenerImpl.class.getDeclaredField(name + "SpamThrottler");
        field.setAccessible(true);
        return (TickThrottlerAccessor) field.get(connection);
    }

    /** Asks a fresh copy of SpamKickFix, beside a LongStandingFixes with or without the marker field. */
    private static boolean otherModCools(boolean aware) throws Exception {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "io/github/traelmyx/longstandingfixes/LongStandingFixes", null,
                "java/lang/Object", null);
        if (aware) {
            writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "SPAM_KICK_FIX_AWARE", "Z", null, null);
        }
        byte[] other = writer.toByteArray();
        byte[] mod = SpamKickFix.class.getResourceAsStream("SpamKickFix.class").readAllBytes();
        ClassLoader loader = new ClassLoader(SpamKickFixTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.endsWith(".LongStandingFixes") ? defineClass(name, other, 0, other.length)
                        : name.equals(SpamKickFix.class.getName()) ? defineClass(name, mod, 0, mod.length)
                        : super.loadClass(name, resolve);
            }
        };
        return (boolean) loader.loadClass(SpamKickFix.class.getName()).getMethod("otherModCools").invoke(null);
    }
}
