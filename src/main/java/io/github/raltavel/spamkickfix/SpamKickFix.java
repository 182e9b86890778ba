package io.github.raltavel.spamkickfix;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loader-independent state: the "cares about real time" switch and config loading. */
public final class SpamKickFix {
    public static final String MOD_ID = "spam_kick_fix";
    public static final Logger LOGGER = LoggerFactory.getLogger("Spam Kick Fix");

    /**
     * When true, the chat and command limits cool down by **real time** rather than ticks, so a
     * server running slower than 20 TPS doesn't rack up phantom spam and kick players for just
     * chatting. Checked on every connection tick.
     */
    public static boolean realTimeCooldown = true;

    /** Chat and command spam thresholds, in seconds. */
    public static int chatLimitSeconds = 10;
    public static int commandLimitSeconds = 10;

    // The clock used for the real-time cool-down, in nanoseconds.
    public static LongSupplier CLOCK = System::nanoTime;

    /**
     * Connections in this set keep vanilla's tick-based cool-down; see the cool-down in the
     * connection mixin.
     */
    public static final Set<Object> VANILLA_OBJECTS =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    /**
     * True when Long-Standing Bug Fixes is installed and doesn't declare a
     * {@code SPAM_KICK_FIX_AWARE} field, meaning it already cools the spam limits down in real time
     * itself and this mod's own cool-down should stand down. Checked once, then cached.
     */
    public static boolean otherModCools() {
        // The null check makes the reflective lookup run once; two threads racing here both
        // compute the same answer, so a repeat is harmless.
        if (longStandingFixesCools == null) {
            boolean cools;
            try {
                Class<?> lsbf = Class.forName("io.github.traelmyx.longstandingfixes.LongStandingFixes");
                // A present marker field means the other mod defers to this one, so only its
                // absence counts as that mod doing the cool-down.
                cools = !hasField(lsbf, "SPAM_KICK_FIX_AWARE");
            } catch (ClassNotFoundException e) {
                // Without that mod on the class path, this mod always does the cool-down itself.
                cools = false;
            }
            if (cools) {
                LOGGER.info("Long-Standing Bug Fixes already cools the spam limits down in real time; leaving that to it");
            }
            longStandingFixesCools = cools;
        }
        return longStandingFixesCools;
    }

    /** A {@code null} here means "not checked yet": {@code false} is itself a real answer to it. */
    private static Boolean longStandingFixesCools;

    private static boolean hasField(Class<?> type, String name) {
        try {
            // getField sees only public fields, including inherited ones, so a private marker
            // field would not count.
            type.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    private SpamKickFix() {}

    public static void loadConfig(Path configDir) {
        Path file = configDir.resolve(MOD_ID + ".properties");
        Properties props = new Properties();
        boolean read = true;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                LOGGER.warn("Could not read {}, using defaults and leaving it as it is", file, e);
                read = false;
            }
        }
        // A missing key reads as true; anything other than "true" (ignoring case), such as "yes"
        // or "1", turns the feature off.
        realTimeCooldown = Boolean.parseBoolean(props.getProperty("real-time-cooldown", "true"));
        // Keep the key in the file, so the feature's existence can be found in it without reading
        // the code.
        props.setProperty("real-time-cooldown", Boolean.toString(realTimeCooldown));
        String comment = "Spam Kick Fix. Changes apply after a restart. "
                + "real-time-cooldown: the chat and command limits cool down by real time, so a lagging server doesn't "
                + "kick players for normal chat.";
        // The limits live in server.properties here, so chatLimitSeconds and commandLimitSeconds
        // are never read from this file.
        comment = comment
                + " On this version the limits themselves are in server.properties (chat-spam-threshold-seconds, command-spam-threshold-seconds; 0 = never kick).";
        if (!read) {
            return;
        }
        try {
            Files.createDirectories(configDir);
            // The file is rewritten on every load that read it, so comments or formatting a user adds are lost,
            // but unknown keys survive through props.
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, comment);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
    }

    /**
     * Reads one seconds-valued setting, clamped to at least 0. Bad input falls back to the default
     * (and logs it).
     */
    private static int seconds(Properties props, String key, int fallback) {
        try {
            // Negative values become 0, e.g. "-5" gives 0; " 12 " gives 12 after trim.
            return Math.max(0, Integer.parseInt(props.getProperty(key, Integer.toString(fallback)).trim()));
        } catch (NumberFormatException e) {
            LOGGER.warn("{} must be a whole number of seconds, using {}", key, fallback);
            return fallback;
        }
    }

    /**
     * The spam counters {@code ServerGamePacketListenerImplMixin} exposes on every connection: the
     * chat strike count (read and written) and the command strike count.
     */
    public interface SpamCounters {
        int spamkickfix$chatSpam();

        /**
         * Writes straight into the chat throttler's count, with no bounds check.
         */
        void spamkickfix$setChatSpam(int count);

        int spamkickfix$commandSpam();
    }
}
