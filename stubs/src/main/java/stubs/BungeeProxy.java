// Stand-in for a BungeeCord proxy (none can be had here). BungeeCord's own PluginManager, from
// bungeecord-api, detects, loads and enables the jars of a plugins folder; the ProxyServer around it is
// a Mockito mock that gives only what that and the plug-ins use. The players log in, in the order given,
// each with a PostLoginEvent; async tasks run on threads that are waited for before the end. Each kick
// and each message a player is sent is printed with the player's name.
// Usage: stubs.BungeeProxy <plugins folder> [name=ip[,permission...]]...
package stubs;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy {

	public static void main(String[] args) throws Exception {
		List<Thread> tasks = new ArrayList<>();
		List<ProxiedPlayer> players = new ArrayList<>();
		TaskScheduler scheduler = mock(TaskScheduler.class);
		when(scheduler.runAsync(any(), any())).thenAnswer(call -> {
			Thread task = new Thread((Runnable) call.getArgument(1));
			tasks.add(task);
			task.start();
			// This gives null, unlike BungeeCord's scheduler, which returns a ScheduledTask.
			return null;
		});
		ProxyServer proxy = mock(ProxyServer.class);
		when(proxy.getLogger()).thenReturn(Logger.getLogger("BungeeCord"));
		when(proxy.getPluginsFolder()).thenReturn(new File(args[0]));
		when(proxy.getVersion()).thenReturn("stand-in");
		when(proxy.getPlayers()).thenReturn(players);
		when(proxy.getScheduler()).thenReturn(scheduler);
		ProxyServer.setInstance(proxy);
		PluginManager plugins = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(plugins);
		plugins.detectPlugins(proxy.getPluginsFolder());
		plugins.loadPlugins();
		plugins.enablePlugins();

		for (int i = 1; i < args.length; i++) {
			String[] login = args[i].split("[=,]");
			ProxiedPlayer player = mock(ProxiedPlayer.class);
			when(player.getName()).thenReturn(login[0]);
			when(player.getAddress()).thenReturn(new InetSocketAddress(InetAddress.getByName(login[1]), 25565));
			for (int j = 2; j < login.length; j++)
				when(player.hasPermission(login[j])).thenReturn(true);
			doAnswer(call -> print(login[0] + " was kicked: ", call.getArgument(0))).when(player).disconnect(any(BaseComponent.class));
			doAnswer(call -> print("to " + login[0] + ": ", call.getArgument(0))).when(player).sendMessage(any(BaseComponent.class));
			players.add(player);
			plugins.callEvent(new PostLoginEvent(player, null, (event, error) -> {}));
		}
		for (Thread task : tasks)
			task.join();
	}

	static Object print(String what, BaseComponent text) {
		System.out.println(what + text.toPlainText().replaceAll("\u00a7.", ""));
		return null;
	}
}
