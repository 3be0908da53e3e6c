// Stand-in for PermissionsEx: reads plugins/PermissionsEx/permissions.yml in the server folder,
// users.<name>.prefix and .suffix, else those of groups.<users.<name>.group>.
package ru.tehkode.permissions.bukkit;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import ru.tehkode.permissions.PermissionUser;

public class PermissionsEx {
    public static PermissionUser getUser(Player player)
    {
        return getUser(player.getName());
    }

    public static PermissionUser getUser(String name)
    {
        FileConfiguration permissions = FileConfiguration.loadConfiguration(
                new File(Bukkit.getServer().getWorldContainer(), "plugins/PermissionsEx/permissions.yml"));
        String group = permissions.getString("users." + name + ".group");
        return new PermissionUser(option(permissions, name, group, "prefix"), option(permissions, name, group, "suffix"));
    }

    private static String option(FileConfiguration permissions, String name, String group, String option)
    {
        String value = permissions.getString("users." + name + "." + option);
        if ((value == null || value.isEmpty()) && group != null)
        {
            // Only the named group's own option is read, unlike PermissionsEx, where groups also
            // inherit options from parent groups.
            value = permissions.getString("groups." + group + "." + option);
        }
        return value == null ? "" : value;
    }
}
