// Plays the host's part around the mod's three patches, as Project Zomboid, ZombieBuddy and the mod's
// Lua side would, against the stand-ins in stubs/; never shipped in the mod's jar. Players come as
// id:quality[:tier]: mvn -q compile exec:java -Dexec.args="1:0.8:2 2:0.2 3:-1 4:loud"

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import fmod.javafmodJNI;
import me.solletix.dsp.Patches;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;
import zombie.core.raknet.VoiceManagerData;

public final class HostExample {

    // FMOD_DSP_TYPE ids of the chain's DSPs, and the parameter indices printed.
    private static final int THREE_EQ = 25, DISTORTION = 9, COMPRESSOR = 16;
    private static final int EQ_LOWCROSSOVER = 3, EQ_HIGHCROSSOVER = 4, DISTORTION_LEVEL = 0,
            COMPRESSOR_THRESHOLD = 0;

    private HostExample() {
    }

    public static void main(String[] args) {
        // The Lua side's tables SolleTixDSP and SolleTixDSPTier, keyed by the id as a double.
        Map<Object, Object> quality = new HashMap<>(), tier = new HashMap<>();
        // KahluaTable has the single method rawget, so a map's get can serve as a table. A missing
        // id then reads as null.
        Map<Object, Object> globals = Map.of("SolleTixDSP", (KahluaTable) quality::get,
                "SolleTixDSPTier", (KahluaTable) tier::get);
        // The patches read these tables through LuaManager.env, so it must be set before any patch
        // runs.
        LuaManager.env = globals::get;

        List<Short> ids = new ArrayList<>();
        for (String arg : args) {
            // An argument without a colon throws ArrayIndexOutOfBoundsException at part[1]. An id
            // that is not a short throws NumberFormatException.
            String[] part = arg.split(":");
            short id = Short.parseShort(part[0]);
            // The key is a Double because a Short key never equals a Double key in a HashMap.
            quality.put((double) id, luaValue(part[1]));
            if (part.length > 2) {
                tier.put((double) id, luaValue(part[2]));
            }
            // The game's entry for a talking player, with a play channel of its own.
            while (VoiceManagerData.data.size() <= id) {
                VoiceManagerData.data.add(null);
            }
            VoiceManagerData player = new VoiceManagerData();
            // This keeps every channel distinct and nonzero, since 0 means no channel. For
            // example, id 3 plays on channel 1003.
            player.userplaychannel = 1000L + id;
            VoiceManagerData.data.set(id, player);
            ids.add(id);
        }

        for (short id : ids) {
            // The second argument must be nonzero: PatchesTest shows that 0 builds no chain. So
            // 500 + id is used, which is 503 for id 3.
            Patches.OnChannelCreated.exit(id, 500L + id);
        }
        for (short id : ids) {
            long channel = VoiceManagerData.get(id).userplaychannel;
            Patches.OnVoiceTick.enter(channel);

            // toMap throws on a duplicate type, so this needs exactly one DSP of each type on the
            // channel.
            Map<Integer, javafmodJNI.Dsp> dsp = javafmodJNI.on(channel).stream()
                    .collect(Collectors.toMap(d -> d.type, d -> d));
            javafmodJNI.Dsp eq = dsp.get(THREE_EQ);
            System.out.println("player " + id + " ch=" + channel
                    + ": mix wet=" + eq.postwet + " dry=" + eq.dry
                    + ", low crossover " + eq.params.get(EQ_LOWCROSSOVER)
                    + ", high crossover " + eq.params.get(EQ_HIGHCROSSOVER)
                    + ", distortion " + dsp.get(DISTORTION).params.get(DISTORTION_LEVEL)
                    + ", compressor threshold " + dsp.get(COMPRESSOR).params.get(COMPRESSOR_THRESHOLD));
        }

        // PatchesTest expects DSPS to be empty after this, so the count printed should be 0.
        Patches.OnDeinit.exit();
        System.out.println("DSPs live after deinit: " + javafmodJNI.DSPS.size());
    }

    /** As the Lua side publishes a value: a number as a Double, anything else as the text itself. */
    private static Object luaValue(String text) {
        try {
            // Double.valueOf also accepts "NaN" and "Infinity" and ignores surrounding blanks, so
            // these arrive as numbers.
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
