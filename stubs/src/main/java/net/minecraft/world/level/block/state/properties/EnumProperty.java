// Stand-in for the host's Minecraft class (not served here): a block state property with enum values.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> {
    private final String name;
    private final Class<T> valueClass;

    public EnumProperty(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }
}
