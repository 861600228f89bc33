// Stand-in for a Bukkit server (none can be had here): it does the server's part for one plug-in jar and
// no more. It reads the jar's plugin.yml, creates its main class, puts the named players online, hands the
// console command to onCommand when plugin.yml declares it (else "Unknown command"), and prints what the
// console is sent, and the command's usage when onCommand returns false.
// Usage: stubs.BukkitServer <plugin jar> [name=ip]... <command> [argument]...
package stubs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class BukkitServer {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, BukkitServer.class.getClassLoader());
		Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();

		Map<String, Player> players = new HashMap<>();
		int i = 1;
		for (; args[i].contains("="); i++) {
			String[] login = args[i].split("=");
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(login[1]), 25565);
			players.put(login[0].toLowerCase(), new Player() {
				public InetSocketAddress getAddress() {
					return address;
				}

				public String getDisplayName() {
					return login[0];
				}
			});
		}
		// This looks up the exact name in any case. Bukkit's getPlayer also matches a name prefix.
		Bukkit.setServer(name -> players.get(name.toLowerCase()));

		CommandSender console = message -> System.out.println(message.replaceAll("\u00a7.", ""));
		Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
		Map<String, Object> command = commands.get(args[i].toLowerCase());
		if (command == null)
			console.sendMessage("Unknown command. Type \"/help\" for help.");
		else if (!plugin.onCommand(console, new Command(args[i].toLowerCase()), args[i], Arrays.copyOfRange(args, i + 1, args.length)))
			console.sendMessage((String) command.get("usage"));
	}
}
