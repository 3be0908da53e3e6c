// Stand-in for the Bukkit API: the static access to the running stand-in server.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    public static Server getServer()
    {
        return server;
    }

    public static void setServer(Server value)
    {
        server = value;
    }

    public static Player getPlayerExact(String name)
    {
        return server.getPlayerExact(name);
    }
}
