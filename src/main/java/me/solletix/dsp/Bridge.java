package me.solletix.dsp;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;

/**
 * Reads the per-player voice quality and tier that the Lua side publishes
 * into global Kahlua tables, keyed by user id.
 *
 * qualityFor(id) is in [0,1] (1 = close/clear, 0 = far/muffled), or
 * {@link #NO_FILTER} when the filter must be off. Everything is guarded: a
 * missing table, a missing entry, or a wrong type all resolve to NO_FILTER
 * (filter off).
 */
public final class Bridge {

    /** Global Kahlua table holding the per-player quality values. */
    static final String TABLE_NAME = "SolleTixDSP";

    /**
     * Global Kahlua table holding the per-player tier (1..4).
     * A missing/invalid entry resolves to tier 1.
     */
    static final String TIER_TABLE_NAME = "SolleTixDSPTier";

    /** Sentinel: the filter must be off for this player. */
    public static final float NO_FILTER = -1f;

    private Bridge() {
    }

    /**
     * Per-player effect intensity in [0,1] (1 = close/clear, 0 = far),
     * or {@link #NO_FILTER} if the filter should be off for this player. Clamps
     * to [0,1]. Any problem (no table, no entry, wrong type, NaN) ⇒ filter off.
     */
    public static float qualityFor(short userId) {
        try {
            KahluaTable env = LuaManager.env;
            if (env == null) {
                return NO_FILTER;
            }
            Object tblObj = env.rawget(TABLE_NAME);
            if (!(tblObj instanceof KahluaTable)) {
                return NO_FILTER;
            }
            // Lua numbers are doubles on the Kahlua side, so the short id is widened to double to
            // match the table's numeric keys.
            Object v = ((KahluaTable) tblObj).rawget((double) userId);
            if (!(v instanceof Double)) {
                return NO_FILTER;
            }
            float q = ((Double) v).floatValue();
            // NaN has to be caught here, because it fails both q < 0 and q > 1 and would otherwise
            // be returned unclamped.
            if (Float.isNaN(q) || q < 0f) {
                return NO_FILTER; // negative == explicit "no filter" from Lua
            }
            return q > 1f ? 1f : q;
        } catch (Throwable t) {
            return NO_FILTER;
        }
    }

    /**
     * Per-player tier (1..4), rounded to the nearest integer and clamped.
     * Missing/invalid resolves to 1.
     */
    public static int tierFor(short userId) {
        try {
            KahluaTable env = LuaManager.env;
            if (env == null) {
                return 1;
            }
            Object tblObj = env.rawget(TIER_TABLE_NAME);
            if (!(tblObj instanceof KahluaTable)) {
                return 1;
            }
            Object v = ((KahluaTable) tblObj).rawget((double) userId);
            if (!(v instanceof Double)) {
                return 1;
            }
            // rint rounds half to even, so 2.5 gives 2 and 3.5 gives 4. NaN casts to 0 and becomes
            // tier 1, and huge values cast to Integer.MAX_VALUE and become tier 4.
            int t = (int) Math.rint(((Double) v).doubleValue());
            if (t < 1) {
                return 1;
            }
            return t > 4 ? 4 : t;
        } catch (Throwable th) {
            return 1;
        }
    }
}
