package me.solletix.dsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fmod.javafmodJNI;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.core.raknet.VoiceManagerData;

/** The three patches as ZombieBuddy calls them, and the rules in Bridge and Hooks that they rest on. */
class PatchesTest {

    /**
     * DSP type ids, matched against Dsp.type so chainOn() can pick each DSP from its channel's
     * chain.
     */
    private static final int THREE_EQ = 25, DISTORTION = 9, COMPRESSOR = 16;

    /** The Lua side's SolleTixDSP and SolleTixDSPTier, keyed by the id as a double. */
    private final Map<Object, Object> quality = new HashMap<>(), tier = new HashMap<>();

    /**
     * JUnit makes a new instance per test, so the quality and tier maps start empty; only the
     * static state needs resetting here.
     */
    @BeforeEach
    void publish() {
        // Each table's rawget is the map's get, so lookups must use Double keys such as 2.0, as
        // Lua publishes them.
        Map<Object, Object> globals = Map.of(Bridge.TABLE_NAME, (KahluaTable) quality::get,
                Bridge.TIER_TABLE_NAME, (KahluaTable) tier::get);
        LuaManager.env = globals::get;
        VoiceManagerData.data.clear();
    }

    /**
     * The deinit test expects this call to empty DSPS, so no test sees DSPs left by another.
     */
    @AfterEach
    void deinit() {
        Patches.OnDeinit.exit();
    }

    /** The game's entry for player id, talking on channel. */
    private static VoiceManagerData talk(int id, long channel) {
        // Pads with nulls so set(id) has an index to replace: for id 2 on an empty list, three
        // nulls are added and index 2 is set.
        while (VoiceManagerData.data.size() <= id) {
            VoiceManagerData.data.add(null);
        }
        VoiceManagerData player = new VoiceManagerData();
        player.userplaychannel = channel;
        VoiceManagerData.data.set(id, player);
        return player;
    }

    private static Map<Integer, javafmodJNI.Dsp> chainOn(long channel) {
        return javafmodJNI.on(channel).stream().collect(Collectors.toMap(d -> d.type, d -> d));
    }

    /**
     * Passes trivially on a channel with no DSPs, so tests check the chain's size separately.
     */
    private static void assertMix(long channel, float wet) {
        for (javafmodJNI.Dsp d : javafmodJNI.on(channel)) {
            assertEquals(wet, d.prewet);
            assertEquals(wet, d.postwet);
            assertEquals(1f - wet, d.dry);
        }
    }

    private static float param(javafmodJNI.Dsp dsp, int index) {
        return dsp.params.get(index).floatValue();
    }

    @Test
    void getUserPlaySoundBuildsOneDryChainPerChannel() {
        talk(1, 11);
        Patches.OnChannelCreated.exit((short) 1, 7L);
        assertEquals(Set.of(THREE_EQ, DISTORTION, COMPRESSOR), chainOn(11).keySet());
        assertMix(11, 0f);

        // A repeat call on an unchanged channel must not add a second chain: the total stays at 3.
        Patches.OnChannelCreated.exit((short) 1, 7L);
        assertEquals(3, javafmodJNI.DSPS.size());

        // After a channel change the chain moves to 12, and the total of 3 shows the DSPs on 11
        // were released rather than left live.
        talk(1, 12);
        Patches.OnChannelCreated.exit((short) 1, 7L);
        assertEquals(List.of(), javafmodJNI.on(11));
        assertEquals(3, chainOn(12).size());
        assertEquals(3, javafmodJNI.DSPS.size());
    }

    @Test
    void setUserPlaySoundAppliesTheTierAtTheQualityAndGoesDryWhenNegative() {
        talk(2, 21);
        quality.put(2.0, 0.8);
        tier.put(2.0, 2.0);
        Patches.OnChannelCreated.exit((short) 2, 7L);
        Patches.OnVoiceTick.enter(21L);

        assertMix(21, 1f);
        Map<Integer, javafmodJNI.Dsp> chain = chainOn(21);
        assertEquals(452f, param(chain.get(THREE_EQ), 3), 1e-3f);
        assertEquals(2370f, param(chain.get(THREE_EQ), 4), 1e-3f);
        assertEquals(0.44f, param(chain.get(DISTORTION), 0), 1e-6f);
        assertEquals(-2.4f, param(chain.get(COMPRESSOR), 0), 1e-5f);

        quality.put(2.0, -1.0);
        Patches.OnVoiceTick.enter(21L);
        assertMix(21, 0f);
    }

    @Test
    void deinitVMClientLeavesNoDspLive() {
        talk(1, 11);
        talk(2, 21);
        Patches.OnChannelCreated.exit((short) 1, 7L);
        Patches.OnChannelCreated.exit((short) 2, 7L);
        assertEquals(6, javafmodJNI.DSPS.size());

        Patches.OnDeinit.exit();
        assertEquals(Map.of(), javafmodJNI.DSPS);
    }

    @Test
    void bridgeTurnsTheFilterOffForAnythingButANumberAndHoldsQualityAndTierInRange() {
        short id = 3;
        // Missing, non-numeric, NaN and negative values all turn the filter off, while values
        // above 1 are clamped to 1.
        assertEquals(Bridge.NO_FILTER, Bridge.qualityFor(id)); // missing entry
        for (Object bad : new Object[] {"loud", Double.NaN, -0.5}) {
            quality.put(3.0, bad);
            assertEquals(Bridge.NO_FILTER, Bridge.qualityFor(id), String.valueOf(bad));
        }
        quality.put(3.0, 2.0);
        assertEquals(1f, Bridge.qualityFor(id));

        // Tiers default to 1, round to the nearest whole number (2.6 gives 3) and are held to the
        // range 1 to 4.
        assertEquals(1, Bridge.tierFor(id)); // missing entry
        tier.put(3.0, 2.6);
        assertEquals(3, Bridge.tierFor(id));
        tier.put(3.0, 0.0);
        assertEquals(1, Bridge.tierFor(id));
        tier.put(3.0, 9.0);
        assertEquals(4, Bridge.tierFor(id));

        // Covers both a missing table and Lua not yet started.
        LuaManager.env = key -> null; // no table
        assertEquals(Bridge.NO_FILTER, Bridge.qualityFor(id));
        LuaManager.env = null;
        assertEquals(Bridge.NO_FILTER, Bridge.qualityFor(id));
    }

    @Test
    void hooksBuildNothingWithoutSoundOrChannelAndReleaseDepartedPlayers() {
        // Channel 0 and a zero return value are both cases where no chain may be built.
        talk(1, 0);
        talk(2, 21);
        Patches.OnChannelCreated.exit((short) 1, 7L);
        Patches.OnChannelCreated.exit((short) 2, 0L);
        assertEquals(Map.of(), javafmodJNI.DSPS);

        talk(1, 11);
        Patches.OnChannelCreated.exit((short) 1, 7L);
        Patches.OnChannelCreated.exit((short) 2, 7L);
        talk(1, 12); // changed
        talk(2, 0); // gone
        talk(4, 41);
        // The call for player 4 alone must also drop player 1's stale chain and player 2's chain
        // for the departed player.
        Patches.OnChannelCreated.exit((short) 4, 7L);
        assertEquals(List.of(), javafmodJNI.on(11));
        assertEquals(List.of(), javafmodJNI.on(21));
        assertTrue(javafmodJNI.DSPS.values().stream().allMatch(d -> d.channel == 41));
    }
}
