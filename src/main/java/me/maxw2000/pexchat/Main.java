/*
 * Formats public chat and private messages on a Bukkit server from templates in the plugin config,
 * filling in PermissionsEx prefixes and suffixes. onEnable must run first: it saves default config
 * values and caches every template string in public fields, which the chat listener and the /msg
 * command then read. Each chat event picks the in-group or not-in-group template by whether the
 * player has a prefix or suffix. The permissions pexchat.color, pexchat.symbols and pexchat.op
 * then decide which substitutions apply. Templates are filled by chained String.replaceAll calls,
 * so every placeholder, the color code and each emoticon token is matched as a regex pattern.
 */
package me.maxw2000.pexchat;

import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

/**
 * Acts as both the plugin and its own event listener, so onChat and onCommand share the cached
 * template fields without further wiring.
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Pattern read from settings.color-code and turned into the section sign. It is used as a
     * regex, so a value such as "&" matches literally, while characters like "." or "$" keep their
     * regex meaning.
     */
    public String colorcode;
    /**
     * Reply sent to a /msg sender when the named player is not online. Only the color code and the
     * emoticon tokens are substituted into it.
     */
    public String noplayer;

    /**
     * Chat templates for players with a prefix or suffix (yes) and for players with neither (no).
     * Each may hold %prefix%, %suffix%, %player%, %op% and %message%.
     */
    public String chatyes;
    /**
     * Text substituted for %op% in the matching chat template. It is inserted without
     * quoteReplacement or % doubling, so a "$" or "%" in the configured value keeps its regex and
     * formatter meaning.
     */
    public String opyes;

    public String chatno;
    public String opno;

    /**
     * Private message templates. The placeholders filled by onCommand are %prefix-s%, %suffix-s%,
     * %sender%, %prefix-t%, %suffix-t%, %target% and %message%.
     */
    public String msgyes;
    public String msgno;

    @Override
    public void onEnable()
    {
        // copyDefaults merges any default values into the loaded configuration, and saveConfig
        // writes the result. A missing key is therefore filled in before the fields below read it.
        getConfig().options().copyDefaults(true);
        saveConfig();

        // Registers this instance so that onChat receives chat events; without it no chat template
        // would ever be applied.
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Plugin loaded!");

        // Templates are read once here, so edits to the config file take effect only after the
        // plugin is enabled again.
        chatyes = getConfig().getString("in-group.chat-format");
        chatno = getConfig().getString("not-in-group.chat-format");

        opyes = getConfig().getString("in-group.op-color");
        opno = getConfig().getString("not-in-group.op-color");

        colorcode = getConfig().getString("settings.color-code");
        noplayer = getConfig().getString("settings.player-not-online");

        msgyes = getConfig().getString("in-group.MSG-format");
        msgno = getConfig().getString("not-in-group.MSG-format");
    }

    /**
     * Rewrites the event's format string rather than its message. Bukkit later runs String.format
     * on the format with the display name and message as arguments, which is why every inserted
     * value has its % doubled. Example: "100%" is inserted as "100%%" and shown as "100%". The
     * branch is chosen first by prefix/suffix presence, then by pexchat.color and pexchat.symbols,
     * giving four variants per template.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e)
    {
        Player p = e.getPlayer();
        // Prefix and suffix come from PermissionsEx for this player. Their raw, unescaped values
        // are also compared against the empty string below to pick the template.
        PermissionUser user = PermissionsEx.getUser(p);

        // The message ends up inside the chat format and a regex replacement, so escape both
        String message = Matcher.quoteReplacement(e.getMessage().replace("%", "%%"));
        // The same goes for the prefix, the suffix and the display name
        String prefix = Matcher.quoteReplacement(user.getPrefix().replace("%", "%%"));
        String suffix = Matcher.quoteReplacement(user.getSuffix().replace("%", "%%"));
        String displayname = Matcher.quoteReplacement(p.getDisplayName().replace("%", "%%"));

        // Local copies keep the cached fields unchanged when a player lacks pexchat.op. Chat
        // events of this type can run on several threads at once.
        String opyes0 = opyes;
        String opno0 = opno;

        // Without pexchat.op, the %op% placeholder is replaced by nothing in either template.
        if (p.hasPermission("pexchat.op") == false)
        {
            opyes0 = "";
            opno0 = "";
        }

        //No prefix and suffix format
        if ("".equals(user.getPrefix()) && "".equals(user.getSuffix()))
        {
            // With the color permission, %message% is substituted before the color code is
            // converted, so codes typed by the player become formatting. Example with colorcode
            // "&": the message "&cHi" is inserted, then "&c" becomes "§c", and the line shows "Hi"
            // in red.
            if (p.hasPermission("pexchat.color"))
            {
                if (p.hasPermission("pexchat.symbols"))
                {
                    // Emoticon tokens are swapped for single Unicode characters across the whole
                    // filled format. A token in the prefix, name or template text is therefore
                    // converted too, not only one in the message. ":)" and ":(" are escaped
                    // because parentheses are regex syntax.
                    e.setFormat(chatno.replaceAll("%prefix%", prefix)
                            .replaceAll("%suffix%", suffix)
                            .replaceAll("%player%", displayname)
                            .replaceAll("%op%", opno0)
                            .replaceAll("%message%", message)
                            .replaceAll(colorcode, "§")
                            .replaceAll("<3", "\u2764")
                            .replaceAll(":\\)", "\u263A")
                            .replaceAll(":yin:", "\u262F")
                            .replaceAll(":cold:", "\u2744")
                            .replaceAll(":star:", "\u272E")
                            .replaceAll(":skull:", "\u2620")
                            .replaceAll(":point:", "\u272A")
                            .replaceAll(":plane:", "\u2708")
                            .replaceAll(":note:", "\u266A")
                            .replaceAll(":\\(", "\u2639")
                            .replaceAll(":danger:", "\u2623")
                            .replaceAll(":warn:", "\u26A0")
                            .replaceAll(":1:", "\u278A")
                            .replaceAll(":2:", "\u278B")
                            .replaceAll(":3:", "\u278C")
                            .replaceAll(":4:", "\u278D")
                            .replaceAll(":5:", "\u278E")
                            .replaceAll(":6:", "\u278F")
                            .replaceAll(":7:", "\u2790")
                            .replaceAll(":8:", "\u2791")
                            .replaceAll(":9:", "\u2792")
                            .replaceAll(":10:", "\u2793")
                            .replaceAll(":glow:", "\u2726")
                            .replaceAll("->", "\u279C")
                    );
                }
                else
                {
                    // Color without symbols: the same chain minus the emoticon pass.
                    e.setFormat(chatno.replaceAll("%prefix%", prefix)
                            .replaceAll("%suffix%", suffix)
                            .replaceAll("%player%", displayname)
                            .replaceAll("%op%", opno0)
                            .replaceAll("%message%", message)
                            .replaceAll(colorcode, "§")
                    );
                }
            }
            else if (p.hasPermission("pexchat.symbols"))
            {
                // Without the color permission, the color code is converted before %message% is
                // inserted. Codes in the template and prefix still apply, while "&cHi" typed by
                // the player stays literal text. Emoticons are still converted afterwards,
                // including those in the message.
                e.setFormat(chatno.replaceAll("%prefix%", prefix)
                        .replaceAll("%suffix%", suffix)
                        .replaceAll("%player%", displayname)
                        .replaceAll("%op%", opno0)
                        .replaceAll(colorcode, "§")
                        .replaceAll("%message%", message)
                        .replaceAll("<3", "\u2764")
                        .replaceAll(":\\)", "\u263A")
                        .replaceAll(":yin:", "\u262F")
                        .replaceAll(":cold:", "\u2744")
                        .replaceAll(":star:", "\u272E")
                        .replaceAll(":skull:", "\u2620") //skull
                        .replaceAll(":point:", "\u272A") //star point
                        .replaceAll(":plane:", "\u2708") //plane
                        .replaceAll(":note:", "\u266A")
                        .replaceAll(":\\(", "\u2639")
                        .replaceAll(":danger:", "\u2623")
                        .replaceAll(":warn:", "\u26A0")
                        .replaceAll(":1:", "\u278A") //circled 1
                        .replaceAll(":2:", "\u278B")
                        .replaceAll(":3:", "\u278C")
                        .replaceAll(":4:", "\u278D")
                        .replaceAll(":5:", "\u278E")
                        .replaceAll(":6:", "\u278F")
                        .replaceAll(":7:", "\u2790")
                        .replaceAll(":8:", "\u2791")
                        .replaceAll(":9:", "\u2792")
                        .replaceAll(":10:", "\u2793")
                        .replaceAll(":glow:", "\u2726") //glowing 4 point star
                        .replaceAll("->", "\u279C") // arrow
                );
            }
            else
            {
                // Plain variant: only the template's and prefix's own color codes are converted,
                // with no emoticons.
                e.setFormat(chatno.replaceAll("%prefix%", prefix)
                        .replaceAll("%suffix%", suffix)
                        .replaceAll("%player%", displayname)
                        .replaceAll("%op%", opno0)
                        .replaceAll(colorcode, "§")
                        .replaceAll("%message%", message)
                );
            }
        }
        else
        {
            // The same four variants as above, using chatyes and opyes0, for players who have a
            // prefix, a suffix or both.
            if (p.hasPermission("pexchat.color"))
            {
                // Color plus symbols: the player's color codes and emoticon tokens are both
                // converted.
                if (p.hasPermission("pexchat.symbols"))
                {
                    e.setFormat(chatyes.replaceAll("%prefix%", prefix)
                            .replaceAll("%suffix%", suffix)
                            .replaceAll("%player%", displayname)
                            .replaceAll("%op%", opyes0)
                            .replaceAll("%message%", message)
                            .replaceAll(colorcode, "§")
                            .replaceAll("<3", "\u2764")
                            .replaceAll(":\\)", "\u263A")
                            .replaceAll(":yin:", "\u262F")
                            .replaceAll(":cold:", "\u2744")
                            .replaceAll(":star:", "\u272E")
                            .replaceAll(":skull:", "\u2620")
                            .replaceAll(":point:", "\u272A")
                            .replaceAll(":plane:", "\u2708")
                            .replaceAll(":note:", "\u266A")
                            .replaceAll(":\\(", "\u2639")
                            .replaceAll(":danger:", "\u2623")
                            .replaceAll(":warn:", "\u26A0")
                            .replaceAll(":1:", "\u278A")
                            .replaceAll(":2:", "\u278B")
                            .replaceAll(":3:", "\u278C")
                            .replaceAll(":4:", "\u278D")
                            .replaceAll(":5:", "\u278E")
                            .replaceAll(":6:", "\u278F")
                            .replaceAll(":7:", "\u2790")
                            .replaceAll(":8:", "\u2791")
                            .replaceAll(":9:", "\u2792")
                            .replaceAll(":10:", "\u2793")
                            .replaceAll(":glow:", "\u2726")
                            .replaceAll("->", "\u279C")
                    );
                }
                else
                {
                    // Color only: message codes are converted because %message% is filled before
                    // the color code.
                    e.setFormat(chatyes.replaceAll("%prefix%", prefix)
                            .replaceAll("%suffix%", suffix)
                            .replaceAll("%player%", displayname)
                            .replaceAll("%op%", opyes0)
                            .replaceAll("%message%", message)
                            .replaceAll(colorcode, "§")
                    );
                }
            }
            else if (p.hasPermission("pexchat.symbols"))
            {
                // Symbols only: the color code is converted before the message goes in, so only
                // emoticons in the message take effect.
                e.setFormat(chatyes.replaceAll("%prefix%", prefix)
                        .replaceAll("%suffix%", suffix)
                        .replaceAll("%player%", displayname)
                        .replaceAll("%op%", opyes0)
                        .replaceAll(colorcode, "§")
                        .replaceAll("%message%", message)
                        .replaceAll("<3", "\u2764")
                        .replaceAll(":\\)", "\u263A")
                        .replaceAll(":yin:", "\u262F")
                        .replaceAll(":cold:", "\u2744")
                        .replaceAll(":star:", "\u272E")
                        .replaceAll(":skull:", "\u2620")
                        .replaceAll(":point:", "\u272A")
                        .replaceAll(":plane:", "\u2708")
                        .replaceAll(":note:", "\u266A")
                        .replaceAll(":\\(", "\u2639")
                        .replaceAll(":danger:", "\u2623")
                        .replaceAll(":warn:", "\u26A0")
                        .replaceAll(":1:", "\u278A")
                        .replaceAll(":2:", "\u278B")
                        .replaceAll(":3:", "\u278C")
                        .replaceAll(":4:", "\u278D")
                        .replaceAll(":5:", "\u278E")
                        .replaceAll(":6:", "\u278F")
                        .replaceAll(":7:", "\u2790")
                        .replaceAll(":8:", "\u2791")
                        .replaceAll(":9:", "\u2792")
                        .replaceAll(":10:", "\u2793")
                        .replaceAll(":glow:", "\u2726")
                        .replaceAll("->", "\u279C")
                );
            }
            else
            {
                // Neither permission: the message is inserted after all conversions except the
                // implicit formatter pass.
                e.setFormat(chatyes.replaceAll("%prefix%", prefix)
                        .replaceAll("%suffix%", suffix)
                        .replaceAll("%player%", displayname)
                        .replaceAll("%op%", opyes0)
                        .replaceAll(colorcode, "§")
                        .replaceAll("%message%", message)
                );
            }
        }
    }

    /**
     * Handles /msg only. Every path returns true, so Bukkit never prints the command's usage text,
     * and the plugin sends its own usage line instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (cmd.getName().equalsIgnoreCase("msg"))
        {
            // Console and command blocks are refused, because the sender must be a Player for the
            // PermissionsEx lookup and the display name.
            if (!(sender instanceof Player))
            {
                sender.sendMessage("You can not send messages from the console!");
                return true;
            }

            Player p = (Player)sender;

            if (!p.hasPermission("pexchat.msg"))
            {
                p.sendMessage("You do not have permission to use that command!");
                return true;
            }

            // Fewer than two arguments means there is no message text, and both cases send the
            // same usage line.
            if (args.length == 0)
            {
                p.sendMessage("Usage: /msg <Player> <Message>");
            }
            else if (args.length == 1)
            {
                p.sendMessage("Usage: /msg <Player> <Message>");
            }
            else if (args.length > 1)
            {
                // Joins args[1..] with single spaces; trim() later removes the trailing space.
                // Example: "/msg Steve hi there" gives args ["Steve", "hi", "there"] and the
                // message "hi there".
                StringBuilder str = new StringBuilder();

                for(int i = 1; i < args.length; i++) {
                    str.append(args[i] + " ");
                }

                // Looks up the target by full name among online players. A null result means no
                // such player is online, which leads to the noplayer reply.
                Player targetPlayer = Bukkit.getPlayerExact(args[0]);

                if (targetPlayer != null)
                {
                    // The sender's and target's prefixes and suffixes fill the -s and -t
                    // placeholders respectively.
                    PermissionUser psender = PermissionsEx.getUser(p);
                    PermissionUser ptarget = PermissionsEx.getUser(targetPlayer.getName());

                    // The target receives the filled msgyes template. quoteReplacement keeps "$"
                    // and "\" in names and text literal during replaceAll. No % doubling is done,
                    // because sendMessage does not run String.format. %message% is filled before
                    // the color code and emoticons are converted, so the sender's codes and tokens
                    // always apply, with no permission check.
                    targetPlayer.sendMessage(msgyes.replaceAll("%prefix-s%", Matcher.quoteReplacement(psender.getPrefix()))
                            .replaceAll("%suffix-s%", Matcher.quoteReplacement(psender.getSuffix()))
                            .replaceAll("%sender%", Matcher.quoteReplacement(p.getDisplayName()))
                            .replaceAll("%prefix-t%", Matcher.quoteReplacement(ptarget.getPrefix()))
                            .replaceAll("%suffix-t%", Matcher.quoteReplacement(ptarget.getSuffix()))
                            .replaceAll("%target%", targetPlayer.getName())
                            .replaceAll("%message%", Matcher.quoteReplacement(str.toString().trim()))
                            .replaceAll(colorcode, "§")
                            .replaceAll("<3", "\u2764")
                            .replaceAll(":\\)", "\u263A")
                            .replaceAll(":yin:", "\u262F")
                            .replaceAll(":cold:", "\u2744")
                            .replaceAll(":star:", "\u272E")
                            .replaceAll(":skull:", "\u2620")
                            .replaceAll(":point:", "\u272A")
                            .replaceAll(":plane:", "\u2708")
                            .replaceAll(":note:", "\u266A")
                            .replaceAll(":\\(", "\u2639")
                            .replaceAll(":danger:", "\u2623")
                            .replaceAll(":warn:", "\u26A0")
                            .replaceAll(":1:", "\u278A")
                            .replaceAll(":2:", "\u278B")
                            .replaceAll(":3:", "\u278C")
                            .replaceAll(":4:", "\u278D")
                            .replaceAll(":5:", "\u278E")
                            .replaceAll(":6:", "\u278F")
                            .replaceAll(":7:", "\u2790")
                            .replaceAll(":8:", "\u2791")
                            .replaceAll(":9:", "\u2792")
                            .replaceAll(":10:", "\u2793")
                            .replaceAll(":glow:", "\u2726")
                            .replaceAll("->", "\u279C")
                    );
                    // The sender gets an identical copy, built by the same chain, as confirmation.
                    p.sendMessage(msgyes.replaceAll("%prefix-s%", Matcher.quoteReplacement(psender.getPrefix()))
                            .replaceAll("%suffix-s%", Matcher.quoteReplacement(psender.getSuffix()))
                            .replaceAll("%sender%", Matcher.quoteReplacement(p.getDisplayName()))
                            .replaceAll("%prefix-t%", Matcher.quoteReplacement(ptarget.getPrefix()))
                            .replaceAll("%suffix-t%", Matcher.quoteReplacement(ptarget.getSuffix()))
                            .replaceAll("%target%", targetPlayer.getName())
                            .replaceAll("%message%", Matcher.quoteReplacement(str.toString().trim()))
                            .replaceAll(colorcode, "§")
                            .replaceAll("<3", "\u2764")
                            .replaceAll(":\\)", "\u263A")
                            .replaceAll(":yin:", "\u262F")
                            .replaceAll(":cold:", "\u2744")
                            .replaceAll(":star:", "\u272E")
                            .replaceAll(":skull:", "\u2620")
                            .replaceAll(":point:", "\u272A")
                            .replaceAll(":plane:", "\u2708")
                            .replaceAll(":note:", "\u266A")
                            .replaceAll(":\\(", "\u2639")
                            .replaceAll(":danger:", "\u2623")
                            .replaceAll(":warn:", "\u26A0")
                            .replaceAll(":1:", "\u278A")
                            .replaceAll(":2:", "\u278B")
                            .replaceAll(":3:", "\u278C")
                            .replaceAll(":4:", "\u278D")
                            .replaceAll(":5:", "\u278E")
                            .replaceAll(":6:", "\u278F")
                            .replaceAll(":7:", "\u2790")
                            .replaceAll(":8:", "\u2791")
                            .replaceAll(":9:", "\u2792")
                            .replaceAll(":10:", "\u2793")
                            .replaceAll(":glow:", "\u2726")
                            .replaceAll("->", "\u279C")
                    );
                }
                else
                {
                    // Only the color code and emoticons are applied, since no placeholder is
                    // filled in this reply.
                    p.sendMessage(noplayer
                            .replaceAll(colorcode, "§")
                            .replaceAll("<3", "\u2764")
                            .replaceAll(":\\)", "\u263A")
                            .replaceAll(":yin:", "\u262F")
                            .replaceAll(":cold:", "\u2744")
                            .replaceAll(":star:", "\u272E")
                            .replaceAll(":skull:", "\u2620")
                            .replaceAll(":point:", "\u272A")
                            .replaceAll(":plane:", "\u2708")
                            .replaceAll(":note:", "\u266A")
                            .replaceAll(":\\(", "\u2639")
                            .replaceAll(":danger:", "\u2623")
                            .replaceAll(":warn:", "\u26A0")
                            .replaceAll(":1:", "\u278A")
                            .replaceAll(":2:", "\u278B")
                            .replaceAll(":3:", "\u278C")
                            .replaceAll(":4:", "\u278D")
                            .replaceAll(":5:", "\u278E")
                            .replaceAll(":6:", "\u278F")
                            .replaceAll(":7:", "\u2790")
                            .replaceAll(":8:", "\u2791")
                            .replaceAll(":9:", "\u2792")
                            .replaceAll(":10:", "\u2793")
                            .replaceAll(":glow:", "\u2726")
                            .replaceAll("->", "\u279C")
                    );
                }
            }
        }

        // Also reached for commands other than msg, which this method leaves unhandled.
        return true;
    }
}
