// Stand-in for Project Zomboid's zombie.Lua.LuaManager, only what the mod uses.
// Compiled with the mod so it builds here; never shipped: in the game Project Zomboid provides it.
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;

public final class LuaManager {

    /** The Lua globals; null until Lua has started. */
    public static KahluaTable env;

    private LuaManager() {
    }
}
