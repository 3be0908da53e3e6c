// Stand-in for the Bukkit API: an online player, holding only the permissions it joined with.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final List<String> permissions;

    public Player(String name, List<String> permissions)
    {
        super(name);
        this.permissions = permissions;
    }

    public String getDisplayName()
    {
        return getName();
    }

    public boolean hasPermission(String node)
    {
        return permissions.contains(node);
    }
}
