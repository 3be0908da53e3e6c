// Stand-in for the Bukkit API: the base of a plug-in, given its name, data folder and server by
// the stand-in server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder)
    {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable()
    {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }

    public Server getServer()
    {
        return server;
    }

    public Logger getLogger()
    {
        return Logger.getLogger(name);
    }

    // The data folder's config.yml, with the config.yml packaged with the plug-in as its defaults
    public FileConfiguration getConfig()
    {
        if (config == null)
        {
            config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            config.setDefaults(getClass().getClassLoader().getResourceAsStream("config.yml"));
        }
        return config;
    }

    public void saveConfig()
    {
        try
        {
            getConfig().save(new File(dataFolder, "config.yml"));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
