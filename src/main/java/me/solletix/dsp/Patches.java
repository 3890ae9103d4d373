package me.solletix.dsp;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * The three VoiceManager hook classes. Each body only delegates to
 * {@link Hooks}, wrapped once more in its own try/catch.
 */
public final class Patches {

    private Patches() {
    }

    /** After {@code getUserPlaySound}: builds the chain for the user's channel. */
    @Patch(className = "zombie.core.raknet.VoiceManager", methodName = "getUserPlaySound")
    public static final class OnChannelCreated {

        @Patch.OnExit
        public static void exit(@Patch.Argument(0) short id, @Patch.Return long sound) {
            // This catch also covers errors that Hooks' own catch cannot, such as a failure while
            // loading the Hooks class. Nothing thrown here reaches getUserPlaySound.
            try {
                Hooks.onChannelCreated(id, sound);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Before {@code setUserPlaySound}: pushes the current quality into the chain. */
    @Patch(className = "zombie.core.raknet.VoiceManager", methodName = "setUserPlaySound")
    public static final class OnVoiceTick {

        /**
         * The hook runs on entry, so the filter state is updated before setUserPlaySound's own
         * body runs.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) long channel) {
            try {
                // As with the other hooks, no Throwable escapes into setUserPlaySound.
                Hooks.onVoiceTick(channel);
            } catch (Throwable ignored) {
            }
        }
    }

    /** After {@code DeinitVMClient}: releases all chains. */
    @Patch(className = "zombie.core.raknet.VoiceManager", methodName = "DeinitVMClient")
    public static final class OnDeinit {

        @Patch.OnExit
        public static void exit() {
            try {
                Hooks.onDeinit();
            } catch (Throwable ignored) {
            }
        }
    }
}
