// Stand-in for the host's Minecraft class (not served here): stores the ban entries added to it. Logins
// are not checked against it here.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class UserBanList {
    private final List<UserBanListEntry> entries = new ArrayList<>();

    public void add(UserBanListEntry entry) {
        entries.add(entry);
        MinecraftServer.show("[ban list] added " + entry.user().getName() + " by " + entry.source()
            + (entry.expires() == null ? "" : " until " + entry.expires().toInstant()));
    }
}
