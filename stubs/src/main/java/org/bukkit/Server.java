// Stand-in for the Bukkit API's Server: only what the plug-ins call.
package org.bukkit;

import org.bukkit.entity.Player;

public interface Server {

	Player getPlayer(String name);
}
