/*
 * Handles the unameh command in a Bukkit plugin. Given exactly one argument, it asks UserValidate
 * whether the name is premium and gets its UUID. It then downloads that profile's name history as
 * a JSON array and sends each entry to the sender in chat. The first entry is shown as the initial
 * name, the last as the current name, and any between as past names, each later one with a date
 * from its changedToAt timestamp.
 */
package com.elrivex.plugins;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsernameHistory extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        if (cmd.getName().equalsIgnoreCase("unameh") ) {
            // Zero or several arguments print the usage line and return true, so Bukkit does not
            // add the command's own usage text.
            if (args.length > 1 || args.length == 0) {
                sender.sendMessage(ChatColor.GREEN + "[UsernameHistory] " + ChatColor.RED  +"Usage: /unameh [username]");
                return true;

            } else if (args.length == 1) {
                try{
                    String username = args[0];
                    UserValidate validate = new UserValidate();
                    sender.sendMessage(ChatColor.GOLD + "Looking up data for..." + ChatColor.AQUA + username);
                    // isPremium makes a network request each time, and the else-if branch below
                    // calls it again for names that fail here.
                    if (validate.isPremium(username)) {


                        String uuid = validate.getUUID(username);
                        String nameAPI = "https://api.mojang.com/user/profiles/"+uuid+"/names";

                        String data = IOUtils.toString(new URL(nameAPI));

                        sender.sendMessage(ChatColor.GOLD + "=================" + ChatColor.WHITE + " Username History " + ChatColor.GOLD + "=================");


                        JSONArray jsonarray = new JSONArray(data);

                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject obj = jsonarray.getJSONObject(i);
                            String name = obj.getString("name");
                            // With one element, only the initial name and the no-changes line are
                            // sent; with three, index 0 is initial, 1 is past and 2 is current.
                            if (i == 0 && jsonarray.length() >= 1) {
                                sender.sendMessage(ChatColor.GREEN + "Initial Username: " + ChatColor.WHITE + name);
                                if (i == 0 && jsonarray.length() == i + 1) {
                                    sender.sendMessage(ChatColor.AQUA + "No Username Changes Made.");
                                }
                            } else if (i+1 == jsonarray.length()) {
                                // changedToAt is taken as epoch milliseconds, and Date prints it
                                // in the server's default time zone.
                                long changed = obj.getLong("changedToAt");
                                java.util.Date date=new java.util.Date(changed);
                                sender.sendMessage(ChatColor.GREEN + "Current Username: " + ChatColor.WHITE + name);
                                sender.sendMessage(ChatColor.GRAY + "ON: " + date);
                            } else if (i > 0 && i < jsonarray.length()) {
                                long changed = obj.getLong("changedToAt");
                                java.util.Date date=new java.util.Date(changed);
                                sender.sendMessage(ChatColor.GREEN + "Past Username: " + ChatColor.WHITE + name);
                                sender.sendMessage(ChatColor.GRAY + "ON: " + date);
                            }


                        }


                        sender.sendMessage(ChatColor.GOLD + "==================================================");
                        return true;

                    } else if (!validate.isPremium(username)){
                        sender.sendMessage(ChatColor.AQUA + username + ChatColor.GOLD + " is not a premium account!");
                        return true;
                    }



                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // Returning false on an I/O or JSON failure lets Bukkit show the command's
                    // usage message.
                    return false;
                }

            }
        }

        // Reached when the command name is not unameh.
        return false;
    }
}
