/*
 * Handles the gl command: for one online player name it takes the player's connection address as a
 * bare IP, fetches a JSON location record for it over HTTP, and prints the fields back to the
 * sender in chat. Each stage can stop early with a red chat message: bad arguments, an offline
 * player, a loopback address or a failed fetch.
 */
package com.elrivex.plugins;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocate extends JavaPlugin {

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("gl")) {
			// Exactly one argument is accepted; returning true here keeps Bukkit from also
			// printing its own usage text.
			if (args.length > 1 || args.length == 0) {
				sender.sendMessage(ChatColor.GREEN + "[GeoLocate] " + ChatColor.RED + "Usage: /gl [player]");
				return true;
		    }
		    if (args.length == 1) {
		    	Player target = Bukkit.getServer().getPlayer(args[0]);
		    	  if (target != null) {
		              String ip = target.getAddress().getAddress().toString();
		              ip = ip.replaceAll("/", "");
		              // Addresses matching this loopback pattern are refused, since the lookup
		              // service cannot place a local address.
		              if(ip.matches("(?i).*127.0.0.1*")){
		            	  sender.sendMessage(ChatColor.GREEN + "[GeoLocate] " + ChatColor.RED + "Player is logged in using localhost cannot GeoLocate.");
		            	  return true;
		              }
		              // Look up the player's location through the ip-api.com JSON service
		              String api = "http://ip-api.com/json/" + ip;
		              String data = null;
					try {
						 // Any IOException from the HTTP fetch is logged, reported to the sender
						 // as a failure, and ends the command.
						 data = IOUtils.toString(new URL(api));
					} catch (IOException e1) {
						e1.printStackTrace();
						sender.sendMessage(ChatColor.GREEN + "[GeoLocate] " + ChatColor.RED + "GeoLocate Failed.");
						return true;
					}
		        	  try {
						JSONObject result = new JSONObject(data);
						// The service signals an unusable address with status "fail" plus a
						// "message" field, which is shown upper-cased under the same header.
						if(result.get("status").equals("fail")){
							sender.sendMessage(ChatColor.GOLD + "===================" + ChatColor.WHITE + " Geo Locate "  + ChatColor.GOLD + "===================");
							sender.sendMessage(ChatColor.GREEN + "Username: " + ChatColor.WHITE + target.getDisplayName());
							sender.sendMessage(ChatColor.GREEN+ "IP Address: " + ChatColor.WHITE + ip);
							sender.sendMessage("");
							sender.sendMessage(ChatColor.RED + "GeoLocate Failed.");
							sender.sendMessage(ChatColor.GREEN + "API Returned Error Message: " + ChatColor.RED + result.get("message").toString().toUpperCase());
							sender.sendMessage(ChatColor.GOLD + "==================================================");
						} else {
							sender.sendMessage(ChatColor.GOLD + "===================" + ChatColor.WHITE + " Geo Locate "  + ChatColor.GOLD + "===================");
							sender.sendMessage(ChatColor.GREEN + "Username: " + ChatColor.WHITE + target.getDisplayName());
							sender.sendMessage(ChatColor.GREEN+ "IP Address: " + ChatColor.WHITE + ip);
							sender.sendMessage("");
							sender.sendMessage(ChatColor.GREEN + "Country: " + ChatColor.WHITE + result.get("country"));
							sender.sendMessage(ChatColor.GREEN + "Region: " + ChatColor.WHITE + result.get("regionName"));
							sender.sendMessage(ChatColor.GREEN + "City: " + ChatColor.WHITE + result.get("city"));
							sender.sendMessage(ChatColor.GREEN + "Regional Code: " + ChatColor.WHITE + result.get("zip"));
							sender.sendMessage(ChatColor.GREEN + "Local Timezone: " + ChatColor.WHITE + result.get("timezone"));
							sender.sendMessage(ChatColor.GREEN + "Internet Provider: " + ChatColor.WHITE + result.get("isp"));
							sender.sendMessage(ChatColor.GOLD + "==================================================");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	  } else {
		    		  sender.sendMessage(ChatColor.GREEN + "[GeoLocate] " +  ChatColor.GOLD + args[0] + ChatColor.RED + " is not online!");
		    	  }
		     	return true;
		}
	}
		// Returning false for any other command name makes Bukkit show that command's usage.
		return false;
	}
}
