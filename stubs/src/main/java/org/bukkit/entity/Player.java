// Stand-in for the Bukkit API's Player: only what the plug-ins call.
package org.bukkit.entity;

import java.net.InetSocketAddress;

public interface Player {

	InetSocketAddress getAddress();

	String getDisplayName();
}
