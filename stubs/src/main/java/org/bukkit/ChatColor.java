// Stand-in for the Bukkit API's ChatColor: the colours the plug-ins use, as Minecraft's colour codes.
package org.bukkit;

public enum ChatColor {
	/**
	 * Only six colours here. Bukkit's ChatColor has all sixteen plus the formatting codes.
	 */
	AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
