package me.solletix.dsp;

import fmod.javafmodJNI;

/**
 * One player's per-voice-channel FMOD DSP filter: distortion, compressor and
 * three-band EQ.
 *
 * lastQuality/lastTier hold the quality and tier already applied, so the
 * per-tick setQuality only touches FMOD on an actual change.
 */
final class DspChain {

    // ── FMOD_DSP_TYPE ids ────────────────────────────────────────────────────
    private static final int DSP_TYPE_DISTORTION = 9;
    private static final int DSP_TYPE_COMPRESSOR = 16;
    private static final int DSP_TYPE_THREE_EQ = 25;

    // ── param indices per type ───────────────────────────────────────────────
    private static final int EQ_LOWGAIN = 0, EQ_MIDGAIN = 1, EQ_HIGHGAIN = 2,
            EQ_LOWCROSSOVER = 3, EQ_HIGHCROSSOVER = 4, EQ_SLOPE = 5;
    private static final int DISTORTION_LEVEL = 0;
    private static final int COMPRESSOR_THRESHOLD = 0, COMPRESSOR_RATIO = 1,
            COMPRESSOR_ATTACK = 2;

    /** EQ gain for the dropped low/high bands (-80 dB). */
    private static final float MIN_DB = -80f;

    // ── Per-tier tables ──────────────────────────────────────────────────────
    // Each row is {lowCrossover Hz CLOSE, highCrossover Hz CLOSE, lowCrossover
    // Hz FAR, highCrossover Hz FAR, distortion CLOSE}.
    // quality == 1 applies the CLOSE values, quality == 0 the FAR values.
    private static final float[][] TIER = {
            // {lowC, highC, lowF, highF, distClose}
            {450f, 2400f, 600f, 1000f, 0.35f},  // tier 1
            {420f, 2700f, 580f, 1050f, 0.30f},
            {395f, 2850f, 550f, 1100f, 0.28f},
            {370f, 2950f, 520f, 1150f, 0.25f},
    };

    /**
     * Every tier uses this distortion at quality 0. Only the close level comes from the tier row.
     */
    private static final float DISTORTION_WORST = 1.0f;  // quality=0 (FAR extreme)
    // Compressor threshold at quality=1 and quality=0, shared across all tiers.
    private static final float COMP_THRESHOLD_BEST = 0f;
    private static final float COMP_THRESHOLD_WORST = -12f;
    private static final float COMP_RATIO = 20f;
    private static final float COMP_ATTACK_MS = 5f;

    private final long channel;

    /**
     * A zero handle means the DSP was never created or is already released. removeAndRelease skips
     * zero handles.
     */
    private long eq;
    private long distortion;
    private long compressor;

    /** Was the chain actually built (all 3 DSPs created and added)? A failure
     * leaves the handles zero and the chain is never switched on. */
    private boolean built;

    /** Whether the filter is currently mixed in (wet). */
    private boolean active;

    /** Last applied quality + tier (NaN sentinel forces the first apply). */
    private float lastQuality = Float.NaN;
    /**
     * -1 never equals a clamped tier in 1..TIER.length, so together with the NaN quality it forces
     * the first setQuality to apply.
     */
    private int lastTier = -1;

    DspChain(long channel) {
        this.channel = channel;
    }

    /**
     * Create the 3-DSP chain, add it to the channel and leave the filter
     * mixed out (dry). Idempotent.
     */
    void build() {
        if (built) {
            return;
        }

        this.eq = javafmodJNI.FMOD_System_CreateDSPByType(DSP_TYPE_THREE_EQ);
        this.distortion = javafmodJNI.FMOD_System_CreateDSPByType(DSP_TYPE_DISTORTION);
        this.compressor = javafmodJNI.FMOD_System_CreateDSPByType(DSP_TYPE_COMPRESSOR);

        // release() frees only the nonzero handles, so a partly successful creation is cleaned up
        // without touching the failed ones.
        if (eq == 0 || distortion == 0 || compressor == 0) {
            // Don't leak the half-built chain.
            System.out.println("[CYCDSP] DSP creation FAILED ch=" + channel
                    + " eq=" + eq + " dist=" + distortion + " comp=" + compressor);
            release();
            return;
        }

        // Initial values come from the tier 3 row.
        float[] tier = TIER[2];
        // Mute both outer bands
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_LOWGAIN, MIN_DB);
        // These tier 3 values are never recorded in lastQuality or lastTier, so the first
        // setQuality always overwrites the crossovers, distortion and threshold.
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_HIGHGAIN, MIN_DB);
        // Mid band at 0 dB
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_MIDGAIN, 0f);
        // Close-range band placement
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_LOWCROSSOVER, tier[0]);
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_HIGHCROSSOVER, tier[1]);
        // Steeper skirts
        javafmodJNI.FMOD_DSP_SetParameterInt(eq, EQ_SLOPE, 2);

        // Close-range distortion level
        javafmodJNI.FMOD_DSP_SetParameterFloat(distortion, DISTORTION_LEVEL, tier[4]);

        // 20:1 at a 0 dB threshold
        javafmodJNI.FMOD_DSP_SetParameterFloat(compressor, COMPRESSOR_THRESHOLD, COMP_THRESHOLD_BEST);
        javafmodJNI.FMOD_DSP_SetParameterFloat(compressor, COMPRESSOR_RATIO, COMP_RATIO);
        javafmodJNI.FMOD_DSP_SetParameterFloat(compressor, COMPRESSOR_ATTACK, COMP_ATTACK_MS);

        // Adding the filter to the channel
        int rc0 = addDsp(distortion);
        int rc1 = addDsp(compressor);
        int rc2 = addDsp(eq);

        System.out.println("[CYCDSP] chain built ch=" + channel
                + " addDsp results=" + rc0 + "," + rc1 + "," + rc2
                + " (0=OK)");

        // release() also removes any DSP that was already added before the failing call.
        if (rc0 != 0 || rc1 != 0 || rc2 != 0) {
            release();
            return;
        }

        // Dry mix until the filter is actually needed
        setMix(false);

        this.built = true;
        this.active = false;
    }

    /**
     * FMOD_DSP_SetWetDryMix on the three DSPs: fully wet when on, fully dry
     * when off.
     */
    private void setMix(boolean on) {
        // When off, the DSPs stay attached but pass the signal fully dry. Switching on or off
        // never rebuilds the chain.
        float wet = on ? 1f : 0f;
        float dry = on ? 0f : 1f;

        int r0 = javafmodJNI.FMOD_DSP_SetWetDryMix(eq, wet, wet, dry);
        int r1 = javafmodJNI.FMOD_DSP_SetWetDryMix(distortion, wet, wet, dry);
        int r2 = javafmodJNI.FMOD_DSP_SetWetDryMix(compressor, wet, wet, dry);

        if (r0 != 0 || r1 != 0 || r2 != 0) {
            System.out.println("[CYCDSP] SetWetDryMix results=" + r0 + "," + r1 + "," + r2
                    + " ch=" + channel + " processing=" + on);
        }
    }

    /**
     * Add this dsp to the channel, falling back to the channel-group call.
     *
     * @return the FMOD result of the call that was used
     */
    private int addDsp(long dsp) {
        // The index argument 1 places the DSP right after index 0.
        int rc = javafmodJNI.FMOD_Channel_AddDSP(channel, 1, dsp);
        if (rc != 0) {
            // Fallback: add through the channel-group call instead.
            int rc1 = javafmodJNI.FMOD_ChannelGroup_AddDSP(channel, 1, dsp);
            System.out.println("[CYCDSP] Channel_AddDSP=" + rc + " fallback ChannelGroup_AddDSP=" + rc1 + " ch=" + channel);
            return rc1;
        }

        return rc;
    }

    /**
     * Switch the filter in or out, logged only on a real change
     */
    void setActive(boolean on) {
        // On an unbuilt chain the handles are zero, so this returns without touching FMOD.
        if (!built) {
            return;
        }
        if (on == active) {
            return;
        }
        setMix(on);
        active = on;
        System.out.println("[CYCDSP] filter " + (on ? "ON " : "OFF") + " ch=" + channel);
    }

    /**
     * Change the player's voice quality if changed from before
     */
    void setQuality(float quality, int tier) {
        if (!built) {
            return;
        }
        // The tier is clamped again here, so a row index outside TIER is never used, whatever the
        // caller passes.
        if (tier < 1) {
            tier = 1;
        }
        if (tier > TIER.length) {
            tier = TIER.length;
        }
        // This is exact float equality. Only an identical quality and tier skip the update, and
        // the initial NaN never matches.
        if (quality == lastQuality && tier == lastTier) {
            return; // nothing changed, skip the FMOD calls
        }
        lastQuality = quality;
        lastTier = tier;

        // Example for tier 1 at quality 0.5: low crossover lerp(600,450) = 525 Hz, high crossover
        // lerp(1000,2400) = 1700 Hz, distortion lerp(1.0,0.35) = 0.675, threshold lerp(-12,0) = -6
        // dB.
        float[] row = TIER[tier - 1];

        // EQ crossovers
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_LOWCROSSOVER,
                lerp(row[2], row[0], quality));
        javafmodJNI.FMOD_DSP_SetParameterFloat(eq, EQ_HIGHCROSSOVER,
                lerp(row[3], row[1], quality));

        // full distortion when far, the tier's level when close
        javafmodJNI.FMOD_DSP_SetParameterFloat(distortion, DISTORTION_LEVEL,
                lerp(DISTORTION_WORST, row[4], quality));

        // Compression threshold param
        javafmodJNI.FMOD_DSP_SetParameterFloat(compressor, COMPRESSOR_THRESHOLD,
                lerp(COMP_THRESHOLD_WORST, COMP_THRESHOLD_BEST, quality));
    }

    /**
     * Remove every dsp from the channel and release it.
     */
    void release() {
        // Each handle is zeroed after release, so calling release() a second time is a no-op.
        removeAndRelease(eq);
        eq = 0;
        removeAndRelease(distortion);
        distortion = 0;
        removeAndRelease(compressor);
        compressor = 0;

        // After this, setActive and setQuality do nothing until build() succeeds again.
        built = false;
        active = false;
    }

    /**
     * Remove the dsp from the channel, then release it
     */
    private void removeAndRelease(long dsp) {
        if (dsp == 0) {
            return;
        }
        // The DSP is detached from the channel before it is released. The remove result is not
        // checked.
        javafmodJNI.FMOD_Channel_RemoveDSP(channel, dsp);

        int r = javafmodJNI.FMOD_DSP_Release(dsp);
        if (r != 0) {
            System.out.println("[CYCDSP] DSP_Release=" + r + " ch=" + channel + " dsp=" + dsp);
        }
    }

    boolean isActive() {
        return active;
    }

    /**
     * At t = 0 the result is a, and at t = 1 it is b. The callers pass the FAR value as a and the
     * CLOSE value as b.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
