// Stand-in for the host's Minecraft class (not served here): one entry of the ban list.
package net.minecraft.server.players;

import java.util.Date;

import com.mojang.authlib.GameProfile;

public record UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {}
