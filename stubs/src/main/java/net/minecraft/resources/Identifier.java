// Stand-in for the host's Minecraft class (not served here): a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public record Identifier(String getNamespace, String getPath) {
    /** "stone" and "minecraft:stone" give the same id. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }
}
