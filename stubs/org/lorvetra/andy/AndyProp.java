/*
 * Stand-in for the host property service of the machine that hosts the device, which is not to be
 * had here. It reads the named host property from Java system properties (a run passes it as -D).
 */
package org.lorvetra.andy;

public final class AndyProp {

    /** Returns the host property's value, or "" when it is unset, as Android's getters do. */
    public static String get(String name) {
        return System.getProperty(name, "");
    }
}
