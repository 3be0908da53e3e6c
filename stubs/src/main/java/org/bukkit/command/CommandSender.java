// Stand-in for the Bukkit API: whoever runs a command. Messages it receives are printed as
// "[<name>] <text>".
package org.bukkit.command;

public class CommandSender {
    private final String name;

    public CommandSender(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void sendMessage(String message)
    {
        System.out.println("[" + name + "] " + message);
    }
}
