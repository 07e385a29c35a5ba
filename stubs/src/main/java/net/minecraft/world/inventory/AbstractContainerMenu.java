// Stand-in for the host's Minecraft class (not served here): an open menu; id 0 is the player's own inventory.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public final int containerId;

    public AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
