/*
 * A static slot through which the mixin hooks reach the PacketListener; get returns null until set
 * is called.
 */
package net.cynono.fabric.listener;

public class PacketListenerHolder {
    private static PacketListener instance;

    public static void set(PacketListener listener) {
        instance = listener;
    }

    public static PacketListener get() {
        return instance;
    }
}
