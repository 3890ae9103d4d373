// Stand-in for Project Zomboid's zombie.core.raknet.VoiceManagerData, only what the mod uses.
// Compiled with the mod so it builds here; never shipped: in the game Project Zomboid provides it.
package zombie.core.raknet;

import java.util.ArrayList;

/** One voice player's state. */
public class VoiceManagerData {

    /** Every voice player's entry, indexed by user id. */
    public static ArrayList<VoiceManagerData> data = new ArrayList<>();

    /** The FMOD channel that plays this player's voice; 0 while none. */
    public long userplaychannel;

    /** That id's entry of data, or null when it has none. */
    public static VoiceManagerData get(short id) {
        return id >= 0 && id < data.size() ? data.get(id) : null;
    }
}
