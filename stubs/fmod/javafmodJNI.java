// Stand-in for FMOD's Java binding in Project Zomboid (fmod.javafmodJNI), only the calls DspChain makes.
// It keeps each DSP in memory instead of calling FMOD, so that what DspChain sets can be read back.
// Compiled with the mod so it builds here; never shipped: in the game Project Zomboid provides it.
package fmod;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class javafmodJNI {

    /** FMOD_OK, and the error answered for a zero, unknown or released handle. */
    private static final int OK = 0, ERR_INVALID_HANDLE = 30;

    /** One DSP: its FMOD_DSP_TYPE, its parameters by index, its wet/dry mix and its channel (0: none). */
    public static final class Dsp {
        public final int type;
        public final Map<Integer, Number> params = new ConcurrentHashMap<>();
        public float prewet = 1f, postwet = 1f, dry = 0f;
        public long channel;

        Dsp(int type) {
            this.type = type;
        }
    }

    /** The live DSPs by handle. */
    public static final Map<Long, Dsp> DSPS = new ConcurrentHashMap<>();

    private static final AtomicLong LAST_HANDLE = new AtomicLong();

    private javafmodJNI() {
    }

    /** The live DSPs on this channel. */
    public static List<Dsp> on(long channel) {
        return DSPS.values().stream().filter(d -> d.channel == channel).collect(Collectors.toList());
    }

    public static long FMOD_System_CreateDSPByType(int type) {
        long dsp = LAST_HANDLE.incrementAndGet();
        DSPS.put(dsp, new Dsp(type));
        return dsp;
    }

    public static int FMOD_DSP_SetParameterFloat(long dsp, int index, float value) {
        return setParameter(dsp, index, value);
    }

    public static int FMOD_DSP_SetParameterInt(long dsp, int index, int value) {
        return setParameter(dsp, index, value);
    }

    /**
     * This stores any index and value, whereas FMOD rejects an index that the DSP's type lacks.
     */
    private static int setParameter(long dsp, int index, Number value) {
        Dsp d = DSPS.get(dsp);
        if (d == null) {
            return ERR_INVALID_HANDLE;
        }
        d.params.put(index, value);
        return OK;
    }

    public static int FMOD_DSP_SetWetDryMix(long dsp, float prewet, float postwet, float dry) {
        Dsp d = DSPS.get(dsp);
        if (d == null) {
            return ERR_INVALID_HANDLE;
        }
        d.prewet = prewet;
        d.postwet = postwet;
        d.dry = dry;
        return OK;
    }

    /**
     * The index is ignored here, unlike FMOD, which inserts the DSP at that position in the
     * channel's chain.
     */
    public static int FMOD_Channel_AddDSP(long channel, int index, long dsp) {
        Dsp d = DSPS.get(dsp);
        if (d == null || channel == 0L) {
            return ERR_INVALID_HANDLE;
        }
        d.channel = channel;
        return OK;
    }

    public static int FMOD_ChannelGroup_AddDSP(long channelGroup, int index, long dsp) {
        return FMOD_Channel_AddDSP(channelGroup, index, dsp);
    }

    public static int FMOD_Channel_RemoveDSP(long channel, long dsp) {
        Dsp d = DSPS.get(dsp);
        if (d == null || channel == 0L || d.channel != channel) {
            return ERR_INVALID_HANDLE;
        }
        d.channel = 0L;
        return OK;
    }

    public static int FMOD_DSP_Release(long dsp) {
        return DSPS.remove(dsp) == null ? ERR_INVALID_HANDLE : OK;
    }
}
