/*
 * Checks each player who logs in to the proxy against an IP lookup service and kicks those whose
 * address is flagged as a hosting address. Players with the bypass permission are skipped. For
 * everyone else, an async task waits kick-delay, then takes the reply from the plugin's cache or
 * fetches it over HTTP, parses it into Response and acts on its status. Successful replies are
 * cached and logged with org and location details. Failed replies, I/O errors and interrupts
 * disconnect the player unless bypass-check is true.
 */
package com.elrivex.plugins;

import com.elrivex.simplecache.SimpleCache;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class VPNGuardBungeeListener implements Listener {

    /**
     * Source of config, cache, apiKey and logger, read fresh on every login.
     */
    private VPNGuardBungee plugin;

    public VPNGuardBungeeListener(VPNGuardBungee plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        final ProxiedPlayer player = event.getPlayer();
        final String PlayerName = player.getName();
        final String PlayerIP = player.getAddress().getAddress().getHostAddress();

        // Permission holders return before any lookup, so they are never delayed, cached or logged
        // beyond this line.
        if (player.hasPermission("vpnguardbungee.permission.bypass")) {
            plugin.getLogger().log(Level.INFO, "Bypassing check for player {0}", PlayerName);
            return;
        }

        ProxyServer.getInstance().getScheduler().runAsync(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks only the async worker; because Thread.sleep takes milliseconds, the
                    // default delay is one second.
                    Thread.sleep(plugin.config.get("kick-delay",1000));

                    String api;

                    // A null apiKey means no key was configured; otherwise the key is appended as
                    // a last path segment.
                    if (plugin.apiKey == null) {
                        api = "https://tools.vpnlookup.example/networking/v2/json/"+PlayerIP;
                    } else {
                        api = "https://tools.vpnlookup.example/networking/v2/json/"+PlayerIP+"/"+plugin.apiKey;
                    }

                    final String userAgent = "VPNGuardBungee v"+plugin.getProxy().getPluginManager().getPlugin("VPNGuardBungee").getDescription().getVersion()+" (BungeeCorcd:"+plugin.getProxy().getVersion()+")";

                    StringBuilder response = new StringBuilder();

                    boolean isCached = false;

                    // cache is null when api-cache is off, so instanceof also serves as the null
                    // check.
                    if (plugin.cache instanceof SimpleCache) {
                        // A hit skips the HTTP request; entries are keyed by the player's IP, not
                        // by the URL.
                        if (plugin.cache.get_cache(PlayerIP) != null) {
                            isCached = true;
                            response.append(plugin.cache.get_cache(PlayerIP));
                        } else {
                            isCached = false;
                            response.append(plugin.cache.grab_url(api,plugin.config.get("timeout",10000),userAgent));
                        }
                    } else {
                        // Without a cache, a throwaway SimpleCache is made just to use its
                        // grab_url fetch.
                        response.append(new SimpleCache().grab_url(api,plugin.config.get("timeout",10000),userAgent));
                    }

                    Gson gson = new Gson();
                    Response j = gson.fromJson(response.toString(), Response.class);

                    // Only success and failed are handled; any other status leaves the player
                    // connected and logs nothing.
                    if (j.status.equals("success")) {

                        // Only fresh successful replies are stored, so a failed reply is asked for
                        // again on the next login.
                        if (plugin.cache instanceof SimpleCache && !isCached)
                            plugin.cache.set_cache(PlayerIP,response.toString());

                        String output = "Org: "+j.org;

                        // Professional replies add location fields to the log line; Free replies
                        // add remaining_requests instead.
                        if (j.packageName.equals("Professional")) {
                            if (j.city != null)
                                output += " GeoLocation: "+j.city;
                            if (j.subdivision.name != null)
                                output += ", "+j.subdivision.name;
                            if (j.country.name != null)
                                output += ", "+j.country.name;
                            if (j.postal != null)
                                output += ", "+j.postal;

                            output += " => Lat:"+j.location.lat+ " Long:"+j.location.lon;
                        } else if (j.packageName.equals("Free")) {
                            // Skipped for cached replies, whose count would be an older one.
                            if (!isCached && j.remaining_requests != null)
                                output += " API Requests Remaining: "+j.remaining_requests+" on your Free Package.";
                        }

                        // host-ip is the only field that leads to a kick; the details are logged
                        // only when logging is true.
                        if (j.hostip) {
                            if (plugin.config.get("logging",true)) {
                                plugin.getLogger().log(Level.INFO, PlayerName+" is using a anonymizer. IP Details -> "+output);
                            }

                            player.disconnect(new TextComponent(plugin.config.get("kick-message","You seem be be using a VPN or Proxy!")));
                        } else {
                            if (plugin.config.get("logging",true)) {
                                plugin.getLogger().log(Level.INFO, PlayerName+" has passed VPNGuard checks. IP Details -> "+output);
                            }
                        }

                    } else if (j.status.equals("failed")) {
                        // The player is kicked unless bypass-check is true; either way the error
                        // is logged and sent to online players who hold the alert permission.
                        if (!plugin.config.get("bypass-check",false))
                            player.disconnect(new TextComponent(plugin.config.get("bypass-message","Unable to perform anonymization checks try connecting again later.")));

                        plugin.getLogger().log(Level.SEVERE, "API Server Returned Error Message: {0} when {1} tried to connect", new Object[] {j.msg,player.getName()});

                        for (ProxiedPlayer onlinePlayer : plugin.getProxy().getPlayers()) {
                            if (onlinePlayer.hasPermission("bungeecord.command.alert")) {
                                onlinePlayer.sendMessage(new TextComponent("Warning! VPNGuardBungee API Returned Error Message: " + ChatColor.RED + j.msg));
                            }
                        }
                    }
                } catch (IOException | InterruptedException ex) {
                    if (!plugin.config.get("bypass-check",false))
                        player.disconnect(new TextComponent(plugin.config.get("bypass-message","Unable to perform anonymization checks try connecting again later.")));
                    plugin.getLogger().log(Level.SEVERE, "Unable to perform anonymization checks when {0} tried to connect.", player.getName());
                }
            }
        });
    }

}
