// Stand-in for ZombieBuddy's @Patch annotation (me.zed_0xff.zombie_buddy.Patch), only what the mod uses.
// Compiled with the mod so it builds here; never shipped: in the game ZombieBuddy provides it.
package me.zed_0xff.zombie_buddy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose advice ZombieBuddy weaves into className.methodName. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Patch {

    String className();

    String methodName();

    /** Advice run when the patched method is entered. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnEnter {
    }

    /** Advice run when the patched method returns. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface OnExit {
    }

    /** Binds the patched method's argument at this index. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Argument {
        int value();
    }

    /** Binds the patched method's return value. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface Return {
    }
}
