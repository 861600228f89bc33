// Stand-in for the Bukkit API's Bukkit class (no Bukkit server can be had here): only what the plug-ins call.
package org.bukkit;

public final class Bukkit {

	private static Server server;

	public static Server getServer() {
		return server;
	}

	/**
	 * This stub replaces the server freely, unlike Bukkit, which throws once a server is set.
	 */
	public static void setServer(Server server) {
		Bukkit.server = server;
	}
}
