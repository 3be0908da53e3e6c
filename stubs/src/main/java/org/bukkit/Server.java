// Stand-in for the Bukkit server, the game's server that is not rebuilt here: it loads the
// plug-in named by plugin.yml on the class path, enables it and runs console lines:
//   join <name> [<permission> ...]   a player comes online
//   chat <name> <message>            that player chats
//   cmd <name> <command> [<args>]    that player types /<command> <args>
//   stop                             ends the server; any other line is a console command
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE");
    private JavaPlugin plugin;
    private Map<?, ?> commands;

    public Server(File folder)
    {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception
    {
        new Server(new File(args[0])).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void run(BufferedReader input) throws Exception
    {
        Bukkit.setServer(this);
        Map<?, ?> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<?, ?>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();

        for (String line; (line = input.readLine()) != null && !line.equals("stop"); )
        {
            String[] words = line.split(" ", 3);
            if (words[0].equals("join") && words.length > 1)
            {
                List<String> permissions = Arrays.asList(line.split(" "));
                players.put(words[1].toLowerCase(), new Player(words[1], permissions.subList(2, permissions.size())));
            }
            else if ((words[0].equals("chat") || words[0].equals("cmd")) && words.length == 3)
            {
                Player player = getPlayerExact(words[1]);
                if (player == null)
                {
                    console.sendMessage("No such player online: " + words[1]);
                }
                else if (words[0].equals("chat"))
                {
                    chat(player, words[2]);
                }
                else
                {
                    dispatchCommand(player, words[2]);
                }
            }
            else
            {
                dispatchCommand(console, line);
            }
        }
    }

    // As on Bukkit: the listeners may change the format, which is then rendered with the display
    // name and the message and sent to every online player.
    public void chat(Player player, String message) throws ReflectiveOperationException
    {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        for (Player online : players.values())
        {
            online.sendMessage(line);
        }
    }

    // A command declared in plugin.yml goes to the plug-in's onCommand, the words after it as args
    public void dispatchCommand(CommandSender sender, String commandLine)
    {
        String[] words = commandLine.trim().split(" +");
        String name = words[0].toLowerCase();
        if (commands != null && commands.containsKey(name))
        {
            plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        else
        {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    public File getWorldContainer()
    {
        return folder;
    }

    public Player getPlayerExact(String name)
    {
        return players.get(name.toLowerCase());
    }
}
