// Stand-in for the host's Minecraft class (not served here): a connected player and the state the mod reads.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu(0);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    private final GameProfile profile;
    private final ServerLevel level;
    private final Abilities abilities = new Abilities();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health = 20.0f;
    private ItemStack mainHand = new ItemStack(new Item("minecraft:air"));
    private boolean onGround = true;
    private boolean shiftKeyDown, sprinting, swimming, usingItem, fallFlying, blocking;
    private Entity vehicle;
    private Entity camera = this;
    private int permissionLevel;

    public ServerPlayer(int id, GameProfile profile, ServerLevel level, double x, double y, double z) {
        super(id, x, y, z, 0.6f, 1.8f);
        this.profile = profile;
        this.level = level;
    }

    public UUID getUUID() { return profile.getId(); }
    public GameProfile getGameProfile() { return profile; }
    public Component getName() { return Component.literal(profile.getName()); }
    public ServerLevel level() { return level; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float getHealth() { return health; }
    public ItemStack getMainHandItem() { return mainHand; }
    public Abilities getAbilities() { return abilities; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public boolean isSwimming() { return swimming; }
    public boolean isUsingItem() { return usingItem; }
    public boolean isFallFlying() { return fallFlying; }
    public boolean isBlocking() { return blocking; }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }

    /** Judged from the block at the player's feet. */
    public boolean isInWater() {
        // Minecraft counts water touching the player's box, waterlogged blocks included, and
        // updates that each tick; here only a water block at the feet counts.
        return "water".equals(feetBlock());
    }

    public boolean onClimbable() {
        String block = feetBlock();
        // Minecraft uses the climbable block tag, which also holds scaffolding; here only ladder
        // and names ending in vine or vines count.
        return block.equals("ladder") || block.endsWith("vine") || block.endsWith("vines");
    }

    private String feetBlock() {
        BlockPos feet = new BlockPos((int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ()));
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(feet).getBlock()).getPath();
    }

    /** Operators have a level from 1 to 4 (set with the console's op); everyone else has 0. */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /**
     * Minecraft's teleport also sends the new position to the client; here the player only moves,
     * the move is printed, and the level's chunks are reloaded around players.
     */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        MinecraftServer.show("[teleport " + profile.getName() + "] " + x + " " + y + " " + z);
        level.updateChunks();
    }

    public void sendSystemMessage(Component message) {
        MinecraftServer.show("[to " + profile.getName() + "] " + message.getString());
    }

    /** Null points the camera back at the player. */
    public void setCamera(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    /** The console's "set NAME FIELD VALUE...". */
    public void set(String field, String[] values) {
        String value = values[0];
        switch (field) {
            case "gamemode" -> gameMode.gameType = GameType.valueOf(value.toUpperCase());
            case "mayfly" -> abilities.mayfly = Boolean.parseBoolean(value);
            case "flying" -> abilities.flying = Boolean.parseBoolean(value);
            case "effect" -> {
                MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(value);
                int amplifier = Integer.parseInt(values[1]);
                if (amplifier < 0) effects.remove(effect);
                else effects.put(effect, new MobEffectInstance(effect, amplifier));
            }
            case "health" -> health = Float.parseFloat(value);
            case "mainhand" -> mainHand = new ItemStack(value.endsWith("fishing_rod") ? Items.FISHING_ROD : new Item(value));
            case "sneaking" -> shiftKeyDown = Boolean.parseBoolean(value);
            case "sprinting" -> sprinting = Boolean.parseBoolean(value);
            case "swimming" -> swimming = Boolean.parseBoolean(value);
            case "using" -> usingItem = Boolean.parseBoolean(value);
            case "blocking" -> blocking = Boolean.parseBoolean(value);
            case "elytra" -> fallFlying = Boolean.parseBoolean(value);
            case "falldistance" -> fallDistance = Double.parseDouble(value);
            case "vehicle" -> vehicle = value.equals("none") ? null : new Boat(-getId(), getX(), getY(), getZ());
            case "container" -> containerMenu = new AbstractContainerMenu(Integer.parseInt(value));
            default -> throw new IllegalArgumentException("unknown field " + field);
        }
    }
}
