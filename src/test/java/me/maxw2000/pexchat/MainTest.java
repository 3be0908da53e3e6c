package me.maxw2000.pexchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Each test starts the stand-in server in a new folder, which loads the plug-in from its
 * plugin.yml, and feeds it console lines as a server owner and players would.
 */
class MainTest {

    /**
     * Alice has her own prefix and suffix, while Bob has none and takes the vip group's prefix.
     * The % and $ in Alice's suffix are expected to reach the output unchanged.
     */
    private static final String PERMISSIONS = "users: {Alice: {prefix: '&c[Admin] ', suffix: ' &7[100%$]'}, Bob: {group: vip}}\n"
            + "groups: {vip: {prefix: '&e[VIP] '}}\n";

    /**
     * JUnit gives each test a new empty folder, so files written by one test never reach another.
     */
    @TempDir
    Path folder;

    /**
     * Runs the console lines and returns what was printed, a line per message received.
     */
    private List<String> run(String... lines) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush is on, and the same UTF-8 is used when decoding, so § and ❤ come back intact
        // whatever the platform charset is.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try
        {
            // Without a "stop" line, the server's loop still ends when the reader runs out of
            // input.
            new Server(folder.toFile()).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        }
        finally
        {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    private static List<String> seenBy(String name, List<String> lines)
    {
        // The "] " after the name stops a short name from matching a longer one: "[A] " does not
        // match "[Alice] hi".
        return lines.stream().filter(line -> line.startsWith("[" + name + "] ")).toList();
    }

    private void write(String file, String text) throws Exception
    {
        Path path = folder.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void enableWritesDefaultConfigAndKeepsOwnersValues() throws Exception
    {
        write("plugins/PexChat/config.yml", "settings:\n  color-code: '#'\n");
        run("stop");

        Map<String, Map<String, String>> config = new Yaml().load(Files.readString(folder.resolve("plugins/PexChat/config.yml")));
        // Map equality ignores key order. The owner's '#' must survive, and the missing default
        // message must be added beside it.
        assertEquals(Map.of("color-code", "#", "player-not-online", "&cThat player is not online!"), config.get("settings"));
        assertEquals(List.of("chat-format", "op-color", "MSG-format"), List.copyOf(config.get("in-group").keySet()));
        assertEquals(List.of("chat-format", "op-color", "MSG-format"), List.copyOf(config.get("not-in-group").keySet()));
    }

    @Test
    void chatLineIsFormattedForEveryOnlinePlayer() throws Exception
    {
        write("plugins/PermissionsEx/permissions.yml", PERMISSIONS);
        // Alice holds all three permissions, so &a becomes §a and <3 becomes ❤, while 100% stays
        // as typed. Bob receives the same line.
        assertEquals(List.of("[Alice] §c[Admin] §4Alice §7[100%$]§7: §f§ahi ❤ 100%", "[Bob] §c[Admin] §4Alice §7[100%$]§7: §f§ahi ❤ 100%"),
                run("join Alice pexchat.color pexchat.symbols pexchat.op", "join Bob", "chat Alice &ahi <3 100%"));
    }

    @Test
    void groupPrefixChoosesInGroupFormatAndOpTextNeedsPermission() throws Exception
    {
        write("plugins/PermissionsEx/permissions.yml", PERMISSIONS);
        // Only Bob has a prefix, taken from his group, so only his line uses the in-group format.
        // Of the two without a prefix, only Carl, who has pexchat.op, gets §4 before his name.
        assertEquals(List.of("[Bob] §e[VIP] Bob§7: §fhi", "[Bob] §7§4Carl: §fhi", "[Bob] §7Dave: §fhi"),
                seenBy("Bob", run("join Bob", "join Carl pexchat.op", "join Dave", "chat Bob hi", "chat Carl hi", "chat Dave hi")));
    }

    @Test
    void colorCodesAndSymbolsFollowPermissions() throws Exception
    {
        assertEquals(List.of("[A] §7A: §f&ahi <3", "[A] §7B: §f§ahi <3", "[A] §7C: §f&ahi ❤", "[A] §7D: §f§ahi ❤"),
                seenBy("A", run("join A", "join B pexchat.color", "join C pexchat.symbols", "join D pexchat.color pexchat.symbols",
                        "chat A &ahi <3", "chat B &ahi <3", "chat C &ahi <3", "chat D &ahi <3")));
    }

    @Test
    void typedPercentAndDollarShowAsTyped() throws Exception
    {
        // The Java literal \\o/ is the typed \o/. %, $ and the backslash all show as typed, with
        // or without the color permission.
        assertEquals(List.of("[A] §7A: §f100% $5 \\o/", "[A] §7B: §f100% $5 \\o/"),
                seenBy("A", run("join A", "join B pexchat.color", "chat A 100% $5 \\o/", "chat B 100% $5 \\o/")));
    }

    @Test
    void ownersColorCodeIsUsed() throws Exception
    {
        write("plugins/PexChat/config.yml", "settings:\n  color-code: '#'\nnot-in-group:\n  chat-format: '#7%player%: %message%'\n");
        // With '#' as the code, #a turns into §a while &b stays. The owner's format has no §f, so
        // none appears before the message.
        assertEquals(List.of("[A] §7A: §ahi &b"), run("join A pexchat.color", "chat A #ahi &b"));
    }

    @Test
    void msgReachesTargetAndSender() throws Exception
    {
        write("plugins/PermissionsEx/permissions.yml", PERMISSIONS);
        // The target gets the line before the sender, and both see the PermissionsEx prefixes on
        // either side of the arrow.
        String line = "§6[§c[Admin] Alice §7[100%$]§6 ➜ §e[VIP] Bob§6] §fhi there ❤";
        assertEquals(List.of("[Bob] " + line, "[Alice] " + line),
                run("join Alice pexchat.msg", "join Bob", "cmd Alice msg Bob hi there <3"));
    }

    @Test
    void msgRefusalsAndUsage() throws Exception
    {
        // "msg Bob hi" lacks the cmd word, so it runs from the console. Carl never joined, which
        // gives the default not-online message.
        assertEquals(List.of("[CONSOLE] You can not send messages from the console!",
                "[Bob] You do not have permission to use that command!",
                "[Alice] Usage: /msg <Player> <Message>",
                "[Alice] Usage: /msg <Player> <Message>",
                "[Alice] §cThat player is not online!"),
                run("join Alice pexchat.msg", "join Bob", "msg Bob hi", "cmd Bob msg Alice hi", "cmd Alice msg",
                        "cmd Alice msg Bob", "cmd Alice msg Carl hi"));
    }
}
