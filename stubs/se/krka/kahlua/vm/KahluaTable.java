// Stand-in for Kahlua's table interface (se.krka.kahlua.vm.KahluaTable), only what the mod uses.
// Compiled with the mod so it builds here; never shipped: in the game Project Zomboid provides it.
package se.krka.kahlua.vm;

/** A Lua table; Lua numbers are Doubles. */
public interface KahluaTable {

    /** The value under key, or null; no metatable lookup. */
    Object rawget(Object key);
}
