package me.solletix.dsp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import zombie.core.raknet.VoiceManagerData;

/**
 * The bodies of the three VoiceManager hooks. All exceptions are caught here
 * (printed once per kind), never propagated.
 *
 * Teardown: onDeinit releases every chain; pruneDeparted bounds the userId
 * maps as players leave.
 */
public final class Hooks {

    /**
     * Chains are keyed by channel handle, not by user id, because onVoiceTick only receives the
     * channel.
     */
    private static final ConcurrentHashMap<Long, DspChain> CHAINS = new ConcurrentHashMap<>();
    /** userId → the channel we currently hold for that voice player. */
    private static final ConcurrentHashMap<Short, Long> CHANNEL_BY_USER = new ConcurrentHashMap<>();
    /** channel → userId: the reverse direction, used by onVoiceTick. */
    private static final ConcurrentHashMap<Long, Short> USER_BY_CHANNEL = new ConcurrentHashMap<>();

    // Once-per-kind logging: later occurrences stay silent.
    private static final AtomicBoolean ALIVE_GET = new AtomicBoolean(false);
    private static final AtomicBoolean ALIVE_SET = new AtomicBoolean(false);
    private static final AtomicBoolean ERR_GET = new AtomicBoolean(false);
    private static final AtomicBoolean ERR_SET = new AtomicBoolean(false);
    private static final AtomicBoolean ERR_DEINIT = new AtomicBoolean(false);

    static {
        // Shows that this class was loaded
        System.out.println("[CYCDSP] Hooks class initialized");
    }

    private Hooks() {
    }

    /** getUserPlaySound exit: build the chain for this user's play channel (idempotent).
     * Nothing happens when the returned sound or the user's channel is 0. */
    public static void onChannelCreated(short userId, long sound) {
        try {
            // compareAndSet lets exactly one thread print, even when the hook fires concurrently.
            if (ALIVE_GET.compareAndSet(false, true)) {
                System.out.println("[CYCDSP] hook getUserPlaySound ALIVE id=" + userId + " sound=" + sound);
            }

            if (sound == 0L) {
                return;
            }

            VoiceManagerData data = VoiceManagerData.get(userId);
            if (data == null) {
                return;
            }

            long ch = data.userplaychannel;
            if (ch == 0L) {
                return;
            }

            // If this id was playing on a different channel before, retire the old chain.
            Long prev = CHANNEL_BY_USER.put(userId, ch);
            // prev is unboxed against the primitive ch, so this compares the values and not the
            // references.
            if (prev != null && prev != ch) {
                DspChain old = CHAINS.remove(prev);
                USER_BY_CHANNEL.remove(prev);
                if (old != null) {
                    old.release();
                }
            }
            USER_BY_CHANNEL.put(ch, userId);

            // get and putIfAbsent are not atomic, so two callers may both build a chain. The loser
            // releases its own chain. Building happens before publishing, so onVoiceTick never
            // sees a half-built chain.
            DspChain chain = CHAINS.get(ch);
            if (chain == null) {
                chain = new DspChain(ch);
                chain.build();
                if (CHAINS.putIfAbsent(ch, chain) != null) {
                    chain.release();
                }
            }

            // Pruning runs after this user's entries are registered. pruneDeparted skips them
            // explicitly.
            pruneDeparted(userId, ch);

        } catch (Throwable t) {
            if (ERR_GET.compareAndSet(false, true)) {
                System.out.println("[CYCDSP] getUserPlaySound hook error (first): " + t);
            }
        }
    }

    /** setUserPlaySound enter: switch the filter and apply the published quality and tier. */
    public static void onVoiceTick(long channel) {
        try {
            if (ALIVE_SET.compareAndSet(false, true)) {
                System.out.println("[CYCDSP] hook setUserPlaySound ALIVE ch=" + channel);
            }

            // Channels that have no chain here were never seen by onChannelCreated and are
            // ignored.
            DspChain chain = CHAINS.get(channel);
            if (chain == null) {
                return;
            }

            Short userId = USER_BY_CHANNEL.get(channel);
            if (userId == null) {
                return;
            }

            float quality = Bridge.qualityFor(userId);

            // Bridge clamps every other value to [0,1], so a negative value can only be NO_FILTER.
            if (quality < 0f) {
                // NO_FILTER: switch the filter off.
                chain.setActive(false);
            } else {
                chain.setActive(true);
                chain.setQuality(quality, Bridge.tierFor(userId));
            }

        } catch (Throwable t) {
            if (ERR_SET.compareAndSet(false, true)) {
                System.out.println("[CYCDSP] setUserPlaySound hook error (first): " + t);
            }
        }
    }

    /** DeinitVMClient exit: release every chain and clear the maps. */
    public static void onDeinit() {
        try {
            int n = 0;
            // The values view is weakly consistent, so every chain seen in it is released before
            // the maps are cleared.
            for (DspChain chain : CHAINS.values()) {
                chain.release();
                n++;
            }
            CHAINS.clear();
            CHANNEL_BY_USER.clear();
            USER_BY_CHANNEL.clear();

            if (n > 0) {
                System.out.println("[CYCDSP] deinit: released " + n + " chain(s)");
            }

        } catch (Throwable t) {
            if (ERR_DEINIT.compareAndSet(false, true)) {
                System.out.println("[CYCDSP] DeinitVMClient hook error (first): " + t);
            }
        }
    }

    /** Bound the two maps: evict every OTHER entry whose channel is no longer VoiceManagerData's active channel for its user. */
    private static void pruneDeparted(short selfUserId, long selfChannel) {
        Iterator<Map.Entry<Short, Long>> it = CHANNEL_BY_USER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Short, Long> en = it.next();
            short uid = en.getKey();
            long ch = en.getValue();
            // The caller's user, and any entry sharing the caller's channel, are never evicted
            // here.
            if (uid == selfUserId || ch == selfChannel) {
                continue;
            }

            VoiceManagerData vd = null;
            ArrayList<VoiceManagerData> all = VoiceManagerData.data;
            // uid is a short used directly as a list index, so negative or too-large ids are
            // treated as missing.
            if (all != null && uid >= 0 && uid < all.size()) {
                vd = all.get(uid);
            }

            // An entry is evicted when the user has no data, no play channel, or has moved to
            // another channel.
            boolean gone = vd == null || vd.userplaychannel == 0L || vd.userplaychannel != ch;
            if (gone) {
                it.remove();
                USER_BY_CHANNEL.remove(ch);
                DspChain chain = CHAINS.remove(ch);
                if (chain != null) {
                    chain.release();
                }
            }
        }
    }
}
