/*
 * Holds the per-player state that other code reads and updates while watching one player's
 * packets: positions and rotations, recent attacks, block placements and breaks, item use, health,
 * effect and enchantment levels, per-check buffers and violation totals. Event methods such as
 * recordAttack, recordBlockPlace, setLastPosition and updateHealth write the latest values and
 * append to bounded histories, dropping the oldest entry once a cap is passed. tickAll is the
 * per-tick step: it reads lastOnGround and the last two Y positions to update the ground, air and
 * fall counters, advances the ticks-since counters, and zeroes the per-tick counts, so a tick's
 * event calls belong before it. Several getters hand out the live collection or array rather than
 * a copy, so callers share and can change this object's state.
 */
package net.cynono.common.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.cynono.common.prediction.MovementInput;

public class PlayerData {

    private final UUID uuid;
    /**
     * Violation totals keyed by check name; being a concurrent map, each merge or computeIfPresent
     * on an entry is applied atomically.
     */
    private final Map<String, Double> violationLevels = new ConcurrentHashMap<>();

    /**
     * Holds -1 until setProtocolVersion is called, and cleanup does not put it back.
     */
    private int protocolVersion = -1;
    private boolean isBedrock = false;
    private boolean frozen = false;
    private boolean alertsEnabled = true;

    /**
     * Set once in the constructor and never changed afterwards; it is the base for the rotation
     * history's time values.
     */
    private long createdAt;

    /**
     * Newest reported position; setLastPosition shifts it into the lastLast fields before
     * overwriting, and tickAll's fall distance uses lastY minus lastLastY.
     */
    private double lastX, lastY, lastZ;
    /** Server-confirmed position. */
    private double lastServerX, lastServerY, lastServerZ;
    private float lastYaw, lastPitch;
    private double lastMotionX, lastMotionY, lastMotionZ;
    private boolean lastOnGround;
    /**
     * Position from one setLastPosition call earlier.
     */
    private double lastLastX, lastLastY, lastLastZ;
    /**
     * Each ticksSinceLast counter goes up by one in tickAll and goes back to zero on its event;
     * recordAttack and recordBlockPlace reset theirs themselves.
     */
    private int ticksSinceLastMovement;
    private int ticksSinceLastAttack;
    private int ticksSinceLastBlockPlace;
    private int ticksSinceLastBlockBreak;
    private int ticksSinceLastTeleport;
    private boolean teleporting;
    private int teleportConfirmId;
    /**
     * Default hitbox size used until setPlayerWidth or setPlayerHeight change it; cleanup leaves
     * both as they are.
     */
    private double playerWidth = 0.6;
    private double playerHeight = 1.8;
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private boolean gliding;
    private boolean usingItem;
    private boolean elytraFlying;
    /**
     * Counts down by one per tickAll until zero; boostElytra sets it to 40.
     */
    private int elytraFireworkTicks = 0;
    private boolean inVehicle;
    private String vehicleType = "";
    private boolean horizontalCollision;
    private int climbTicks = 0;
    private long lastMovementPacketTime;
    /**
     * Starts at MovementInput.ZERO, so it reads as a value before the first setLastInput call.
     */
    private MovementInput lastInput = MovementInput.ZERO;
    private long ping = 0;
    private long lastTransactionId = 0;
    /**
     * Send time in milliseconds per transaction id; an entry is removed only when its matching
     * reply arrives, so ids that never get a reply stay until cleanup.
     */
    private final Map<Long, Long> transactionPing = new ConcurrentHashMap<>();
    private double lastTargetX, lastTargetY, lastTargetZ;
    private double lastTargetWidth = 0.6, lastTargetHeight = 1.8;
    private float lastAttackYaw, lastAttackPitch;
    private double lastAttackDistance;
    private long lastAttackTime;
    private boolean blocking;
    private boolean lastAttackCritical;
    /**
     * Newest last; recordAttack keeps it at MAX_ATTACK_RECORDS entries at most.
     */
    private final List<AttackRecord> attackRecords = new ArrayList<>();
    private static final int MAX_ATTACK_RECORDS = 50;
    /**
     * Each entry is {yaw, pitch, ms since creation}, newest last.
     */
    private final List<float[]> rotationHistory = new ArrayList<>();
    private static final int MAX_ROTATION_HISTORY = 100;

    public double getLastTargetX() { return lastTargetX; }
    public double getLastTargetY() { return lastTargetY; }
    public double getLastTargetZ() { return lastTargetZ; }
    public double getLastTargetWidth() { return lastTargetWidth; }
    public double getLastTargetHeight() { return lastTargetHeight; }
    public float getLastAttackYaw() { return lastAttackYaw; }
    public float getLastAttackPitch() { return lastAttackPitch; }
    public double getLastAttackDistance() { return lastAttackDistance; }
    public long getLastAttackTime() { return lastAttackTime; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public boolean isLastAttackCritical() { return lastAttackCritical; }

    /**
     * Read-only view of the live list, so it shows later records too rather than a snapshot.
     */
    public List<AttackRecord> getAttackRecords() { return Collections.unmodifiableList(attackRecords); }

    /**
     * Updates the last-attack fields and appends a record with the current lastYaw and lastPitch,
     * so setLastRotation should run first for the attack to carry this tick's rotation. When the
     * 51st record is added the first is removed, keeping the 50 most recent. It also zeroes
     * ticksSinceLastAttack, but leaves totalAttacks and criticalAttacks to their own increment
     * methods.
     */
    public void recordAttack(double targetX, double targetY, double targetZ,
                             double targetWidth, double targetHeight,
                             boolean critical, double distance) {
        lastTargetX = targetX;
        lastTargetY = targetY;
        lastTargetZ = targetZ;
        lastTargetWidth = targetWidth;
        lastTargetHeight = targetHeight;
        lastAttackDistance = distance;
        lastAttackTime = System.currentTimeMillis();
        lastAttackCritical = critical;
        lastAttackYaw = lastYaw;
        lastAttackPitch = lastPitch;
        resetAttackTicks();

        attackRecords.add(new AttackRecord(System.currentTimeMillis(),
                targetX, targetY, targetZ, distance, lastYaw, lastPitch, critical));
        if (attackRecords.size() > MAX_ATTACK_RECORDS) {
            attackRecords.remove(0);
        }
    }

    /**
     * Records the current rotation to the rotation history.
     */
    public void recordRotationSnapshot() {
        // Stores the current yaw and pitch with the milliseconds since this data was created; a
        // float cannot hold the wall-clock time to the millisecond. At most 100 entries are kept,
        // and the oldest is dropped first.
        rotationHistory.add(new float[]{lastYaw, lastPitch, System.currentTimeMillis() - createdAt});
        if (rotationHistory.size() > MAX_ROTATION_HISTORY) {
            rotationHistory.remove(0);
        }
    }

    /**
     * Returns the rotation history — list of {yaw, pitch, ms since creation} entries.
     * @return Unmodifiable list of rotation records
     */
    public List<float[]> getRotationHistory() {
        return Collections.unmodifiableList(rotationHistory);
    }

    /**
     * Clears the rotation history.
     */
    public void clearRotationHistory() {
        rotationHistory.clear();
    }

    /**
     * Immutable snapshot of one attack; timestamp is wall-clock milliseconds.
     */
    public record AttackRecord(long timestamp, double targetX, double targetY, double targetZ,
                               double distance, float yaw, float pitch, boolean critical) {}

    private float lastPlacePitch;
    /**
     * Per-tick placement count: recordBlockPlace adds one and tickPlaceTick moves it into
     * blocksPlacedLastTick before zeroing it.
     */
    private int blocksPlacedThisTick;
    private int blocksPlacedLastTick;
    private final List<BlockPlaceRecord> blockPlaceRecords = new ArrayList<>();
    private static final int MAX_BLOCK_PLACE_RECORDS = 30;

    public float getLastPlacePitch() { return lastPlacePitch; }
    public int getBlocksPlacedThisTick() { return blocksPlacedThisTick; }
    public int getBlocksPlacedLastTick() { return blocksPlacedLastTick; }

    public List<BlockPlaceRecord> getBlockPlaceRecords() { return Collections.unmodifiableList(blockPlaceRecords); }

    /**
     * Sets lastPlacePitch from the pitch argument rather than from lastPitch, then appends a
     * record and keeps the 30 most recent. Example: three calls between two tickAll runs leave
     * blocksPlacedThisTick at 3, and the next tickAll makes blocksPlacedLastTick 3 and this tick's
     * count 0.
     */
    public void recordBlockPlace(double placedX, double placedY, double placedZ,
                                  double playerX, double playerY, double playerZ,
                                  float yaw, float pitch) {
        lastPlacePitch = pitch;
        blocksPlacedThisTick++;
        blockPlaceRecords.add(new BlockPlaceRecord(placedX, placedY, placedZ,
                playerX, playerY, playerZ, yaw, pitch, System.currentTimeMillis()));
        if (blockPlaceRecords.size() > MAX_BLOCK_PLACE_RECORDS) {
            blockPlaceRecords.remove(0);
        }
        resetBlockPlaceTicks();
    }

    /**
     * The copy has to come before the reset, otherwise the last tick's count would always read
     * zero.
     */
    public void tickPlaceTick() {
        blocksPlacedLastTick = blocksPlacedThisTick;
        blocksPlacedThisTick = 0;
    }

    public record BlockPlaceRecord(double placedX, double placedY, double placedZ,
                                    double playerX, double playerY, double playerZ,
                                    float yaw, float pitch, long timestamp) {}

    /**
     * Arrival times, oldest first; recordMovementPacket keeps at most 100, but the getter returns
     * this deque itself, so entries added through it are outside that cap.
     */
    private final Deque<Long> movementPacketTimes = new ArrayDeque<>();
    private double timerBalance;
    private int packetsThisSecond;
    private long secondStartTime;
    private int expectedPackets;
    private long timerBalanceNanos = 0L;
    private long timerLastBalanceTime = 0L;
    private int timerPacketBalance = 0;

    /**
     * A start time of 0 means no item is in use; isUsingItemNow reads only this value, apart from
     * the usingItem flag.
     */
    private long itemUseStartTime;
    private int itemUseExpectedTicks;

    /**
     * Zero while no break is running; endBlockBreak reads it to compute
     * lastCompletedBreakDuration.
     */
    private long blockBreakStartTime;
    private int blockBreakTargetX, blockBreakTargetY, blockBreakTargetZ;
    private boolean isBreakingBlock;
    private long lastCompletedBreakDuration;

    private double interactBlockX, interactBlockY, interactBlockZ;
    private boolean hasBlockInteraction;

    private double expectedMotX, expectedMotY, expectedMotZ;
    private int velocityPendingTicks;

    private int blocksBrokenThisTick;
    private int blockBreakOreCount;
    private int blockBreakTotalCount;

    private long fishingStartTime;
    private int fishingCastCount;
    private final Deque<Long> fishingReelTimes = new ArrayDeque<>();
    private static final int MAX_FISHING_RECORDS = 20;

    private int entitiesAttackedThisTick;

    private float lastHealth = 20.0f;
    private float currentHealth = 20.0f;
    private long lastHealthUpdateTime = System.currentTimeMillis();
    private double healthGainThisTick;
    private boolean healthChangedThisTick;

    private boolean inventoryOpen;
    private boolean clickedContainerThisTick;

    private int gameMode = 0;
    private boolean allowFlying;
    private boolean isFlying;
    private int speedAmplifier = -1;
    private int jumpAmplifier = -1;
    private int levitationAmplifier = -1;
    private int slowFallingAmplifier = -1;
    private int dolphinsGraceAmplifier = -1;
    private int slownessAmplifier = -1;
    private int depthStriderLevel = 0;
    private int soulSpeedLevel = 0;
    private int swiftSneakLevel = 0;

    private int currentDimension = 0;
    private int dimOreCount;
    private int dimTotalCount;
    private final Map<String, Integer> oreTypeCounts = new HashMap<>();

    private int consecutiveBelowPlaces;
    private int consecutivePitchPlaces;
    private final Deque<Long> attackReactionTimes = new ArrayDeque<>();

    public Deque<Long> getMovementPacketTimes() { return movementPacketTimes; }
    public double getTimerBalance() { return timerBalance; }
    public void setTimerBalance(double balance) { this.timerBalance = balance; }
    public int getPacketsThisSecond() { return packetsThisSecond; }
    public void setPacketsThisSecond(int count) { this.packetsThisSecond = count; }
    public long getSecondStartTime() { return secondStartTime; }
    public void setSecondStartTime(long time) { this.secondStartTime = time; }
    public int getExpectedPackets() { return expectedPackets; }
    public void setExpectedPackets(int count) { this.expectedPackets = count; }

    /**
     * Appends at the tail and drops from the head, so the 101st call removes the first recorded
     * time.
     */
    public void recordMovementPacket(long time) {
        movementPacketTimes.addLast(time);
        if (movementPacketTimes.size() > 100) movementPacketTimes.removeFirst();
    }

    public long getItemUseStartTime() { return itemUseStartTime; }
    public int getItemUseExpectedTicks() { return itemUseExpectedTicks; }
    /**
     * Passing time 0 leaves isUsingItemNow false, because that check needs a start time above
     * zero.
     */
    public void startItemUse(long time, int expectedTicks) {
        this.itemUseStartTime = time;
        this.itemUseExpectedTicks = expectedTicks;
    }
    public void endItemUse() {
        itemUseStartTime = 0;
        itemUseExpectedTicks = 0;
    }
    public boolean isUsingItemNow() { return itemUseStartTime > 0; }

    public long getBlockBreakStartTime() { return blockBreakStartTime; }
    public int getBlockBreakTargetX() { return blockBreakTargetX; }
    public int getBlockBreakTargetY() { return blockBreakTargetY; }
    public int getBlockBreakTargetZ() { return blockBreakTargetZ; }
    public boolean isBreakingBlock() { return isBreakingBlock; }
    public void startBlockBreak(int x, int y, int z, long time) {
        this.blockBreakTargetX = x;
        this.blockBreakTargetY = y;
        this.blockBreakTargetZ = z;
        this.blockBreakStartTime = time;
        this.isBreakingBlock = true;
    }
    /**
     * Returns the duration of the last completed block break in milliseconds.
     * Set when endBlockBreak() is called.
     * Reset to 0 by clearLastCompletedBreakDuration().
     */
    public long getLastCompletedBreakDuration() { return lastCompletedBreakDuration; }
    /** Resets the completed break duration. */
    public void clearLastCompletedBreakDuration() { this.lastCompletedBreakDuration = 0; }
    /** Test-only: sets the completed break duration for testing purposes. */
    public void setLastCompletedBreakDurationForTest(long duration) { this.lastCompletedBreakDuration = duration; }
    /**
     * Only a break with a nonzero start time produces a duration; a call with no earlier
     * startBlockBreak keeps the previous duration. Example: start at 1000 ms and end at 1450 ms
     * gives 450. The start time and flag are cleared either way.
     */
    public void endBlockBreak() {
        if (blockBreakStartTime > 0) {
            lastCompletedBreakDuration = System.currentTimeMillis() - blockBreakStartTime;
        }
        this.isBreakingBlock = false;
        this.blockBreakStartTime = 0;
    }

    public double getInteractBlockX() { return interactBlockX; }
    public double getInteractBlockY() { return interactBlockY; }
    public double getInteractBlockZ() { return interactBlockZ; }
    public boolean hasBlockInteraction() { return hasBlockInteraction; }
    /**
     * The flag stays set until clearBlockInteraction; a newer call just overwrites the
     * coordinates.
     */
    public void recordBlockInteraction(double x, double y, double z) {
        this.interactBlockX = x;
        this.interactBlockY = y;
        this.interactBlockZ = z;
        this.hasBlockInteraction = true;
    }
    public void clearBlockInteraction() { this.hasBlockInteraction = false; }

    public double getExpectedMotX() { return expectedMotX; }
    public double getExpectedMotY() { return expectedMotY; }
    public double getExpectedMotZ() { return expectedMotZ; }
    public int getVelocityPendingTicks() { return velocityPendingTicks; }
    /**
     * Also sets velocityPendingTicks to 5, which tickVelocity lowers by one per tickAll; the
     * expected motion values stay until the next call or cleanup.
     */
    public void setExpectedVelocity(double x, double y, double z) {
        this.expectedMotX = x;
        this.expectedMotY = y;
        this.expectedMotZ = z;
        this.velocityPendingTicks = 5;
    }
    public void tickVelocity() {
        // Stops at zero instead of going negative.
        if (velocityPendingTicks > 0) velocityPendingTicks--;
    }

    public int getBlocksBrokenThisTick() { return blocksBrokenThisTick; }
    public void setBlocksBrokenThisTick(int count) { this.blocksBrokenThisTick = count; }
    public void incrementBlocksBroken() { blocksBrokenThisTick++; }
    public int getBlockBreakOreCount() { return blockBreakOreCount; }
    public int getBlockBreakTotalCount() { return blockBreakTotalCount; }
    /**
     * An ore break counts toward both totals, so with only these two methods and cleanup changing
     * them, the ore count cannot exceed the total.
     */
    public void recordOreBreak() { blockBreakOreCount++; blockBreakTotalCount++; }
    public void recordNonOreBreak() { blockBreakTotalCount++; }

    public long getFishingStartTime() { return fishingStartTime; }
    public int getFishingCastCount() { return fishingCastCount; }
    public Deque<Long> getFishingReelTimes() { return fishingReelTimes; }
    /**
     * Each cast adds one to fishingCastCount, which only cleanup resets.
     */
    public void castFishingRod(long time) {
        this.fishingStartTime = time;
        this.fishingCastCount++;
    }
    /**
     * Clears the start time and appends the reel time, keeping the 20 most recent.
     */
    public void reelFishingRod(long time) {
        this.fishingStartTime = 0;
        fishingReelTimes.addLast(time);
        if (fishingReelTimes.size() > MAX_FISHING_RECORDS) {
            fishingReelTimes.removeFirst();
        }
    }

    public int getEntitiesAttackedThisTick() { return entitiesAttackedThisTick; }
    public void setEntitiesAttackedThisTick(int count) { this.entitiesAttackedThisTick = count; }
    public void incrementAttackedEntities() { entitiesAttackedThisTick++; }

    public float getLastHealth() { return lastHealth; }
    public float getCurrentHealth() { return currentHealth; }
    public long getLastHealthUpdateTime() { return lastHealthUpdateTime; }
    public double getHealthGainThisTick() { return healthGainThisTick; }
    public boolean isHealthChangedThisTick() { return healthChangedThisTick; }
    /**
     * Shifts currentHealth into lastHealth before storing the new value. Example: 18 then 20 gives
     * a gain of 2; 20 then 15 gives a gain of 0 but healthChangedThisTick true. A second call in
     * the same tick replaces the gain rather than adding to it, and tickAll clears both per-tick
     * values.
     */
    public void updateHealth(float health) {
        this.lastHealth = this.currentHealth;
        this.currentHealth = health;
        this.lastHealthUpdateTime = System.currentTimeMillis();
        this.healthGainThisTick = Math.max(0, currentHealth - lastHealth);
        this.healthChangedThisTick = lastHealth != currentHealth;
    }

    public boolean isInventoryOpen() { return inventoryOpen; }
    public void setInventoryOpen(boolean open) { this.inventoryOpen = open; }
    public boolean isClickedContainerThisTick() { return clickedContainerThisTick; }
    public void setClickedContainerThisTick(boolean clicked) { this.clickedContainerThisTick = clicked; }

    public int getGameMode() { return gameMode; }
    public void setGameMode(int gameMode) { this.gameMode = gameMode; }
    public boolean isAllowFlying() { return allowFlying; }
    public void setAllowFlying(boolean allowFlying) { this.allowFlying = allowFlying; }
    public boolean isFlying() { return isFlying; }
    public void setFlying(boolean flying) { this.isFlying = flying; }

    public int getSpeedAmplifier() { return speedAmplifier; }
    public void setSpeedAmplifier(int amp) { this.speedAmplifier = amp; }
    public int getJumpAmplifier() { return jumpAmplifier; }
    public void setJumpAmplifier(int amp) { this.jumpAmplifier = amp; }
    public int getLevitationAmplifier() { return levitationAmplifier; }
    public void setLevitationAmplifier(int amp) { this.levitationAmplifier = amp; }
    public int getSlowFallingAmplifier() { return slowFallingAmplifier; }
    public void setSlowFallingAmplifier(int amp) { this.slowFallingAmplifier = amp; }
    public int getSlownessAmplifier() { return slownessAmplifier; }
    public void setSlownessAmplifier(int amp) { this.slownessAmplifier = amp; }
    public int getDolphinsGraceAmplifier() { return dolphinsGraceAmplifier; }
    public void setDolphinsGraceAmplifier(int amp) { this.dolphinsGraceAmplifier = amp; }
    public int getDepthStriderLevel() { return depthStriderLevel; }
    public void setDepthStriderLevel(int level) { this.depthStriderLevel = level; }
    public int getSoulSpeedLevel() { return soulSpeedLevel; }
    public void setSoulSpeedLevel(int level) { this.soulSpeedLevel = level; }
    public int getSwiftSneakLevel() { return swiftSneakLevel; }
    public void setSwiftSneakLevel(int level) { this.swiftSneakLevel = level; }

    public int getCurrentDimension() { return currentDimension; }
    public void setCurrentDimension(int dim) { this.currentDimension = dim; }
    public int getDimOreCount() { return dimOreCount; }
    public int getDimTotalCount() { return dimTotalCount; }
    /**
     * The total grows on every call; the ore count only when ore is true.
     */
    public void recordDimBreak(boolean ore) {
        dimTotalCount++;
        if (ore) dimOreCount++;
    }
    public Map<String, Integer> getOreTypeCounts() { return oreTypeCounts; }
    /**
     * Starts a new ore type at 1 and adds 1 to an existing one.
     */
    public void recordOreTypeBreak(String oreType) { oreTypeCounts.merge(oreType, 1, Integer::sum); }
    public void resetDimensionCounts() { dimOreCount = 0; dimTotalCount = 0; oreTypeCounts.clear(); }

    public int getConsecutiveBelowPlaces() { return consecutiveBelowPlaces; }
    public void setConsecutiveBelowPlaces(int count) { this.consecutiveBelowPlaces = count; }
    public int getConsecutivePitchPlaces() { return consecutivePitchPlaces; }
    public void setConsecutivePitchPlaces(int count) { this.consecutivePitchPlaces = count; }
    public Deque<Long> getAttackReactionTimes() { return attackReactionTimes; }

    private String suspectedExploit = "";
    public String getSuspectedExploit() { return suspectedExploit; }
    /**
     * An empty string stands for no suspicion; tickAll and clearSuspectedExploit set it back to
     * empty.
     */
    public boolean hasSuspectedExploit() { return !suspectedExploit.isEmpty(); }
    public void setSuspectedExploit(String exploit) { this.suspectedExploit = exploit; }
    public void clearSuspectedExploit() { this.suspectedExploit = ""; }

    /**
     * Entries are {x, y, z, wall-clock ms} as doubles, newest last; addPositionSnapshot enforces
     * MAX_HISTORY.
     */
    private List<double[]> positionHistory = new ArrayList<>();
    private static final int MAX_HISTORY = 600;

    /**
     * Stamps createdAt with the current time; every other field starts at its declared default.
     */
    public PlayerData(UUID uuid) {
        this.uuid = uuid;
        this.createdAt = System.currentTimeMillis();
    }

    public UUID getUuid() { return uuid; }

    public int getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(int protocolVersion) { this.protocolVersion = protocolVersion; }

    public boolean isBedrock() { return isBedrock; }
    public void setBedrock(boolean bedrock) { this.isBedrock = bedrock; }

    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }

    public boolean areAlertsEnabled() { return alertsEnabled; }
    public void setAlertsEnabled(boolean alertsEnabled) { this.alertsEnabled = alertsEnabled; }

    public long getCreatedAt() { return createdAt; }

    public double getLastX() { return lastX; }
    public double getLastY() { return lastY; }
    public double getLastZ() { return lastZ; }
    /** Returns the server-confirmed X. */
    public double getLastServerX() { return lastServerX; }
    /** Returns the server-confirmed Y. */
    public double getLastServerY() { return lastServerY; }
    /** Returns the server-confirmed Z. */
    public double getLastServerZ() { return lastServerZ; }
    /**
     * Kept apart from lastX, lastY and lastZ; setLastPosition does not touch it.
     */
    public void setLastServerPosition(double x, double y, double z) {
        this.lastServerX = x; this.lastServerY = y; this.lastServerZ = z;
    }
    public double getLastLastX() { return lastLastX; }
    public double getLastLastY() { return lastLastY; }
    public double getLastLastZ() { return lastLastZ; }
    /**
     * Shifts the history one step, oldest first so no value is overwritten before it is copied.
     * Example: with last (1, 64, 1) and lastLast (0, 64, 0), setLastPosition(2, 63, 2) leaves
     * lastLastLast (0, 64, 0), lastLast (1, 64, 1) and last (2, 63, 2).
     */
    public void setLastPosition(double x, double y, double z) {
        this.lastLastLastX = lastLastX; this.lastLastLastY = lastLastY; this.lastLastLastZ = lastLastZ;
        this.lastLastX = lastX; this.lastLastY = lastY; this.lastLastZ = lastZ;
        this.lastX = x; this.lastY = y; this.lastZ = z;
    }

    public float getLastYaw() { return lastYaw; }
    public float getLastPitch() { return lastPitch; }
    /**
     * recordAttack and recordRotationSnapshot copy these values, so update them before those
     * calls.
     */
    public void setLastRotation(float yaw, float pitch) { this.lastYaw = yaw; this.lastPitch = pitch; }

    public double getLastMotionX() { return lastMotionX; }
    public double getLastMotionY() { return lastMotionY; }
    public double getLastMotionZ() { return lastMotionZ; }
    public void setLastMotion(double x, double y, double z) {
        this.lastMotionX = x; this.lastMotionY = y; this.lastMotionZ = z;
    }

    public boolean isLastOnGround() { return lastOnGround; }
    public void setLastOnGround(boolean onGround) { this.lastOnGround = onGround; }

    /**
     * Only setLastPosition writes these.
     */
    private double lastLastLastX, lastLastLastY, lastLastLastZ;
    public double getLastLastLastX() { return lastLastLastX; }
    public double getLastLastLastY() { return lastLastLastY; }
    public double getLastLastLastZ() { return lastLastLastZ; }

    private int airTicks = 0;
    /**
     * tickAll copies lastOnGround into it at the end of each tick, so it holds the ground state as
     * of the last tickAll.
     */
    private boolean wasOnGround = true;
    private int antiKickCount = 0;

    public int getAirTicks() { return airTicks; }
    public void setAirTicks(int ticks) { this.airTicks = ticks; }
    public void incrementAirTicks() { this.airTicks++; }
    public void resetAirTicks() { this.airTicks = 0; }

    public int getAntiKickCount() { return antiKickCount; }
    public void setAntiKickCount(int count) { this.antiKickCount = count; }

    private int consecutiveStaticYTicks = 0;
    public int getConsecutiveStaticYTicks() { return consecutiveStaticYTicks; }
    public void incrementStaticYTicks() { consecutiveStaticYTicks++; }
    public void resetStaticYTicks() { consecutiveStaticYTicks = 0; }

    /**
     * Ring of 80 slots; the head is the next slot to write, so once the count reaches 80 the
     * oldest value sits at the head.
     */
    private final double[] yVelocityHistory = new double[80];
    private int yVelocityHistoryHead = 0;
    private int yVelocityHistoryCount = 0;

    public double[] getYVelocityHistory() { return yVelocityHistory; }
    public int getYVelocityHistoryCount() { return yVelocityHistoryCount; }
    /**
     * Writes at the head and advances it with wrap-around, and the count stops at 80. Example:
     * after 85 calls the head is 5, the count is 80, the newest value is at index 4 and the oldest
     * at index 5, so index 0 of the returned array is not always the oldest.
     */
    public void recordYVelocity(double vy) {
        yVelocityHistory[yVelocityHistoryHead] = vy;
        yVelocityHistoryHead = (yVelocityHistoryHead + 1) % yVelocityHistory.length;
        if (yVelocityHistoryCount < yVelocityHistory.length) yVelocityHistoryCount++;
    }

    private long lastGroundedTick = 0;
    public long getLastGroundedTick() { return lastGroundedTick; }
    public void setLastGroundedTick(long tick) { this.lastGroundedTick = tick; }

    private int packetsThisTick = 0;
    private int positionPacketsThisTick = 0;
    public int getPacketsThisTick() { return packetsThisTick; }
    public void incrementPacketsThisTick() { this.packetsThisTick++; }
    public void resetPacketsThisTick() { this.packetsThisTick = 0; }
    public int getPositionPacketsThisTick() { return positionPacketsThisTick; }
    public void incrementPositionPacketsThisTick() { this.positionPacketsThisTick++; }
    public void resetPositionPacketsThisTick() { this.positionPacketsThisTick = 0; }

    private int lastPacketOnGroundCount = 0;
    public int getLastPacketOnGroundCount() { return lastPacketOnGroundCount; }
    public void setLastPacketOnGroundCount(int count) { this.lastPacketOnGroundCount = count; }

    private double lastYVelocity = 0.0;
    public double getLastYVelocity() { return lastYVelocity; }
    public void setLastYVelocity(double vy) { this.lastYVelocity = vy; }

    private double lastSafeX, lastSafeY, lastSafeZ;
    public double getLastSafeX() { return lastSafeX; }
    public double getLastSafeY() { return lastSafeY; }
    public double getLastSafeZ() { return lastSafeZ; }
    public void setLastSafePosition(double x, double y, double z) {
        this.lastSafeX = x; this.lastSafeY = y; this.lastSafeZ = z;
    }

    /**
     * No method here adds to it; callers fill it through the list the getter returns, and only
     * cleanup clears it.
     */
    private final List<Double> microYPattern = new ArrayList<>();
    public List<Double> getMicroYPattern() { return microYPattern; }

    private int consecutiveStillTicks = 0;
    public int getConsecutiveStillTicks() { return consecutiveStillTicks; }
    public void incrementConsecutiveStillTicks() { consecutiveStillTicks++; }
    public void resetConsecutiveStillTicks() { consecutiveStillTicks = 0; }

    private int groundTicks = 0;
    public int getGroundTicks() { return groundTicks; }
    public void setGroundTicks(int ticks) { this.groundTicks = ticks; }
    public void incrementGroundTicks() { this.groundTicks++; }
    public void resetGroundTicks() { this.groundTicks = 0; }

    private double serverFallDistance = 0.0;
    private double[] velocityHistoryX = new double[12];
    private double[] velocityHistoryZ = new double[12];
    private int velocityHistoryCount = 0;

    public boolean isWasOnGround() { return wasOnGround; }
    public void setWasOnGround(boolean onGround) { this.wasOnGround = onGround; }

    /**
     * Per-check buffers keyed by check name, kept apart from violationLevels.
     */
    private final Map<String, Double> checkBuffers = new ConcurrentHashMap<>();

    /**
     * A check that never stored a buffer reads as 0.
     */
    public double getBuffer(String checkName) {
        return checkBuffers.getOrDefault(checkName, 0.0);
    }

    /**
     * Negative values are stored as 0.
     */
    public void setBuffer(String checkName, double value) {
        checkBuffers.put(checkName, Math.max(0, value));
    }

    /**
     * Starts a missing buffer at the given amount and returns the new total; unlike setBuffer and
     * multiplyBuffer it does not clamp, so a negative amount can leave the buffer below zero.
     */
    public double addBuffer(String checkName, double amount) {
        return checkBuffers.merge(checkName, amount, Double::sum);
    }

    /**
     * Example: a buffer of 4.0 times 0.5 stores and returns 2.0. A missing buffer becomes 0, and a
     * negative product is raised to 0.
     */
    public double multiplyBuffer(String checkName, double multiplier) {
        double current = checkBuffers.getOrDefault(checkName, 0.0);
        double newVal = Math.max(0, current * multiplier);
        checkBuffers.put(checkName, newVal);
        return newVal;
    }

    /**
     * Removes the entry, after which getBuffer reads 0 again.
     */
    public void resetBuffer(String checkName) {
        checkBuffers.remove(checkName);
    }

    /**
     * tickAll adds each drop while airborne and zeroes it on the ground.
     */
    private double fallDistance = 0;
    public double getFallDistance() { return fallDistance; }
    public void setFallDistance(double fd) { this.fallDistance = fd; }
    public void addFallDistance(double delta) { this.fallDistance += delta; }
    public void resetFallDistance() { this.fallDistance = 0; }

    private double rotationGcd = 0.0;
    private float lastRotationGcd = -1.0f;
    public double getRotationGcd() { return rotationGcd; }
    public void setRotationGcd(double gcd) { this.rotationGcd = gcd; }

    /**
     * Holds the three latest values with the newest at index 0.
     */
    private final double[] preAttackYVelocity = new double[3];
    private int preAttackYVelocityCount = 0;
    public double[] getPreAttackYVelocity() { return preAttackYVelocity; }
    public int getPreAttackYVelocityCount() { return preAttackYVelocityCount; }
    /**
     * Shifts the entries one slot right before writing index 0, so the oldest falls off the end.
     * Example: [a, b, c] becomes [v, a, b] after recording v, and the count stops at 3.
     */
    public void recordPreAttackYVelocity(double vy) {
        System.arraycopy(preAttackYVelocity, 0, preAttackYVelocity, 1, preAttackYVelocity.length - 1);
        preAttackYVelocity[0] = vy;
        if (preAttackYVelocityCount < preAttackYVelocity.length) preAttackYVelocityCount++;
    }
    public void resetPreAttackYVelocity() {
        preAttackYVelocityCount = 0;
        Arrays.fill(preAttackYVelocity, 0);
    }

    private int zeroMovementClicks = 0;
    private int totalClicksWithMovement = 0;
    private int clicksWithoutMovement = 0;
    private int totalClicksCorrelated = 0;
    public int getZeroMovementClicks() { return zeroMovementClicks; }
    public void incrementZeroMovementClicks() { zeroMovementClicks++; }
    public int getTotalClicksWithMovement() { return totalClicksWithMovement; }
    public void incrementTotalClicksWithMovement() { totalClicksWithMovement++; }

    /**
     * Ring of 30 slots using the same head-and-count scheme as the Y velocity history.
     */
    private final double[] recentReachDistances = new double[30];
    private int reachDistanceCount = 0;
    private int reachDistanceHead = 0;
    /**
     * Once 30 distances are stored each new one overwrites the oldest; readers rely on
     * getRecentReachCount for how many slots are valid, since cleanup resets the count and head
     * but not the array contents.
     */
    public void recordReachDistance(double distance) {
        recentReachDistances[reachDistanceHead] = distance;
        reachDistanceHead = (reachDistanceHead + 1) % recentReachDistances.length;
        if (reachDistanceCount < recentReachDistances.length) reachDistanceCount++;
    }
    public double[] getRecentReachDistances() { return recentReachDistances; }
    public int getRecentReachCount() { return reachDistanceCount; }

    private int criticalAttacks = 0;
    private int totalAttacks = 0;
    public int getTotalCriticalHits() { return criticalAttacks; }
    public void incrementTotalCriticalHits() { criticalAttacks++; }
    public int getTotalAttacks() { return totalAttacks; }
    public void incrementTotalAttacks() { totalAttacks++; }
    public void resetCriticalStats() { criticalAttacks = 0; totalAttacks = 0; }

    /**
     * Ring of 20 placement times; as with the reach ring, cleanup resets only the count and head,
     * so slots past the count can hold earlier values.
     */
    private final long[] placementTimestamps = new long[20];
    private int placementTimestampCount = 0;
    private int placementTimestampHead = 0;
    public void recordPlacementTimestamp(long time) {
        placementTimestamps[placementTimestampHead] = time;
        placementTimestampHead = (placementTimestampHead + 1) % placementTimestamps.length;
        if (placementTimestampCount < placementTimestamps.length) placementTimestampCount++;
    }
    public long[] getPlacementTimestamps() { return placementTimestamps; }
    public int getPlacementTimestampCount() { return placementTimestampCount; }

    public int getTicksSinceLastMovement() { return ticksSinceLastMovement; }
    /**
     * Called once per tickAll; the other tick counters below follow the same pattern.
     */
    public void tickMovement() { ticksSinceLastMovement++; }
    public void resetMovementTicks() { ticksSinceLastMovement = 0; }

    public int getTicksSinceLastAttack() { return ticksSinceLastAttack; }
    public void tickAttack() { ticksSinceLastAttack++; }
    public void resetAttackTicks() { ticksSinceLastAttack = 0; }

    public int getTicksSinceLastBlockPlace() { return ticksSinceLastBlockPlace; }
    public void tickBlockPlace() { ticksSinceLastBlockPlace++; }
    public void resetBlockPlaceTicks() { ticksSinceLastBlockPlace = 0; }

    public int getTicksSinceLastBlockBreak() { return ticksSinceLastBlockBreak; }
    public void tickBlockBreak() { ticksSinceLastBlockBreak++; }
    public void resetBlockBreakTicks() { ticksSinceLastBlockBreak = 0; }

    public int getTicksSinceLastTeleport() { return ticksSinceLastTeleport; }
    public void resetTeleportTicks() { ticksSinceLastTeleport = 0; }
    public void tickTeleport() { ticksSinceLastTeleport++; }
    public boolean isTeleporting() { return teleporting; }
    public void setTeleporting(boolean teleporting) { this.teleporting = teleporting; }
    public int getTeleportConfirmId() { return teleportConfirmId; }
    public void setTeleportConfirmId(int id) { this.teleportConfirmId = id; }

    public double getPlayerWidth() { return playerWidth; }
    public void setPlayerWidth(double width) { this.playerWidth = width; }
    public double getPlayerHeight() { return playerHeight; }
    public void setPlayerHeight(double height) { this.playerHeight = height; }

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isUsingItem() { return usingItem; }
    public void setUsingItem(boolean usingItem) { this.usingItem = usingItem; }

    public boolean isElytraFlying() { return elytraFlying; }
    public void setElytraFlying(boolean flying) { this.elytraFlying = flying; }
    public int getElytraFireworkTicks() { return elytraFireworkTicks; }
    public void setElytraFireworkTicks(int ticks) { this.elytraFireworkTicks = ticks; }
    /**
     * Does nothing at zero.
     */
    public void tickElytraFirework() { if (elytraFireworkTicks > 0) elytraFireworkTicks--; }
    public void boostElytra() { this.elytraFireworkTicks = 40; }

    public boolean isInVehicle() { return inVehicle; }
    public void setInVehicle(boolean inVehicle) { this.inVehicle = inVehicle; }
    public String getVehicleType() { return vehicleType; }
    public void setVehicleType(String type) { this.vehicleType = type; }

    public boolean isHorizontalCollision() { return horizontalCollision; }
    public void setHorizontalCollision(boolean collision) { this.horizontalCollision = collision; }

    public int getClimbTicks() { return climbTicks; }
    public void setClimbTicks(int ticks) { this.climbTicks = ticks; }
    public void tickClimb() { this.climbTicks++; }
    public void resetClimbTicks() { this.climbTicks = 0; }

    public long getLastMovementPacketTime() { return lastMovementPacketTime; }
    public void setLastMovementPacketTime(long time) { this.lastMovementPacketTime = time; }

    public MovementInput getLastInput() { return lastInput; }
    public void setLastInput(MovementInput input) { this.lastInput = input; }

    public long getPing() { return ping; }
    public void setPing(long ping) { this.ping = ping; }
    public long getLastTransactionId() { return lastTransactionId; }
    public void setLastTransactionId(long id) { this.lastTransactionId = id; }

    /**
     * The id is the key, so sending the same id again replaces its earlier send time.
     */
    public void recordTransactionSent(long id) {
        transactionPing.put(id, System.currentTimeMillis());
    }

    /**
     * Unknown ids, or ones already answered, read as 0 and are ignored, leaving ping unchanged.
     * Example: sent at 1000 ms and received at 1085 ms sets ping to 85 and removes the entry.
     */
    public void recordTransactionReceived(long id) {
        long sent = transactionPing.getOrDefault(id, 0L);
        if (sent > 0) {
            this.ping = System.currentTimeMillis() - sent;
            transactionPing.remove(id);
        }
    }

    public double getViolationLevel(String checkName) {
        return violationLevels.getOrDefault(checkName, 0.0);
    }

    /**
     * Adds to the check's total, starting a new check at the given amount; no floor applies here.
     */
    public void addViolationByName(String checkName, double amount) {
        violationLevels.merge(checkName, amount, Double::sum);
    }

    /**
     * Affects only checks already present and never goes below 0. Example: 3.0 decayed by 5.0
     * becomes 0.0, and the entry stays in the map.
     */
    public void decayViolation(String checkName, double amount) {
        violationLevels.computeIfPresent(checkName, (k, v) -> Math.max(0, v - amount));
    }

    /**
     * Returns the live concurrent map, not a copy.
     */
    public Map<String, Double> getViolationLevels() {
        return violationLevels;
    }

    /**
     * Sums every check's level; with no entries the result is 0.
     */
    public double getTotalViolations() {
        return violationLevels.values().stream().mapToDouble(Double::doubleValue).sum();
    }

    /**
     * When the list reaches 601 entries the oldest 100 are dropped into a new list of 501, so once
     * full its size runs between 501 and 600. The field then points to that new list, so a list
     * obtained earlier from getPositionHistory stops receiving snapshots.
     */
    public void addPositionSnapshot(double x, double y, double z) {
        positionHistory.add(new double[]{x, y, z, System.currentTimeMillis()});
        if (positionHistory.size() > MAX_HISTORY) {
            positionHistory = new ArrayList<>(positionHistory.subList(100, positionHistory.size()));
        }
    }

    public List<double[]> getPositionHistory() {
        return positionHistory;
    }

    /**
     * Clears every map, list and deque and puts most state fields back to their defaults, but
     * keeps the UUID, creation time, protocol version, positions, rotation, motion, ping and
     * ticks-since counters. The Y velocity ring keeps its values and count, while the reach and
     * placement rings lose only their count and head.
     */
    public void cleanup() {
        violationLevels.clear();
        checkBuffers.clear();
        positionHistory.clear();
        transactionPing.clear();
        attackRecords.clear();
        rotationHistory.clear();
        blockPlaceRecords.clear();
        movementPacketTimes.clear();
        fishingReelTimes.clear();
        elytraFlying = false;
        inVehicle = false;
        vehicleType = "";
        climbTicks = 0;
        elytraFireworkTicks = 0;
        horizontalCollision = false;
        expectedMotX = 0; expectedMotY = 0; expectedMotZ = 0;
        velocityPendingTicks = 0;
        blocksBrokenThisTick = 0;
        blockBreakOreCount = 0; blockBreakTotalCount = 0;
        fishingStartTime = 0; fishingCastCount = 0;
        entitiesAttackedThisTick = 0;
        lastHealth = 20.0f; currentHealth = 20.0f;
        healthGainThisTick = 0; healthChangedThisTick = false;
        inventoryOpen = false; clickedContainerThisTick = false;
        suspectedExploit = "";
        gameMode = 0; allowFlying = false; isFlying = false;
        speedAmplifier = -1; jumpAmplifier = -1; levitationAmplifier = -1;
        slowFallingAmplifier = -1; slownessAmplifier = -1;
        dolphinsGraceAmplifier = -1; depthStriderLevel = 0;
        soulSpeedLevel = 0; swiftSneakLevel = 0;
        groundTicks = 0; wasOnGround = true;
        dimOreCount = 0; dimTotalCount = 0; oreTypeCounts.clear();
        consecutiveBelowPlaces = 0; consecutivePitchPlaces = 0;
        attackReactionTimes.clear();
        airTicks = 0; antiKickCount = 0;
        consecutiveStaticYTicks = 0; lastYVelocity = 0;
        consecutiveStillTicks = 0;
        packetsThisTick = 0; positionPacketsThisTick = 0;
        microYPattern.clear();
        antiKickCount = 0; consecutiveStaticYTicks = 0;
        fallDistance = 0;
        rotationGcd = 0;
        preAttackYVelocityCount = 0; Arrays.fill(preAttackYVelocity, 0);
        zeroMovementClicks = 0; totalClicksWithMovement = 0;
        reachDistanceCount = 0; reachDistanceHead = 0;
        criticalAttacks = 0; totalAttacks = 0;
        placementTimestampCount = 0; placementTimestampHead = 0;
        groundTicks = 0; wasOnGround = true;
    }

    /**
     * Belongs after the tick's setLastOnGround and setLastPosition calls, since it reads
     * lastOnGround and the gap between lastY and lastLastY.
     */
    public void tickAll() {
        // On the ground, air time and fall distance go back to zero and lastGroundedTick takes the
        // current wall-clock time in milliseconds, not a tick number.
        if (lastOnGround) {
            groundTicks++;
            airTicks = 0;
            lastGroundedTick = System.currentTimeMillis();
            fallDistance = 0;
        } else {
            airTicks++;
            groundTicks = 0;
            // Only downward movement adds to fall distance. Example: lastLastY 70.0 and lastY 69.5
            // give dy -0.5, so 0.5 is added; a rise adds nothing and does not reset it.
            double dy = lastY - lastLastY;
            if (dy < 0) fallDistance += -dy;
        }
        // Copied after the ground and air updates, so the next tick can compare against this
        // tick's state.
        wasOnGround = lastOnGround;
        tickMovement();
        tickAttack();
        tickBlockPlace();
        tickBlockBreak();
        tickTeleport();
        // Rolls this tick's placement count into blocksPlacedLastTick before zeroing it.
        tickPlaceTick();
        tickElytraFirework();
        tickVelocity();
        // The per-tick counts and flags are zeroed last, so readers see a tick's totals only
        // between its events and this call.
        blocksBrokenThisTick = 0;
        entitiesAttackedThisTick = 0;
        healthGainThisTick = 0; healthChangedThisTick = false;
        clickedContainerThisTick = false;
        // A suspicion set during a tick does not carry into the next one.
        suspectedExploit = "";
        positionPacketsThisTick = 0;
        packetsThisTick = 0;
    }
}
