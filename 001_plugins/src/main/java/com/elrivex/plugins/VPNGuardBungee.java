/*
 * Sets up the plugin when the proxy enables it. It makes sure a YAML config exists in the data
 * folder, writing default values the first time, and then loads it. When api-cache is on, it
 * creates a SimpleCache under the cache subfolder. A non-empty api-key is kept in apiKey;
 * otherwise apiKey stays null. The listener registered at the end reads config, cache and apiKey
 * from this instance, so a null cache means lookups are not cached.
 */
package com.elrivex.plugins;

import com.elrivex.simplecache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class VPNGuardBungee extends Plugin {

    public SimpleCache cache;
    public Configuration config;

    public String apiKey = null;

    public final String CACHEFOLDER = "cache"+File.separator;

    @Override
    public void onEnable(){
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdir();

            File file = new File(getDataFolder().getPath(),"config.yml");

            if (!file.exists()) {

                file.createNewFile();

                // Loads the newly created empty file so the defaults can be set on it and saved.
                config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

                config.set("api-key","");
                config.set("api-cache",true);
                config.set("api-cache-time",1);
                config.set("kick-message","You seem be be using a VPN or Proxy!");
                config.set("kick-delay",1000);
                config.set("timeout",10000);
                config.set("logging",true);
                config.set("bypass-check",false);
                config.set("bypass-message","Unable to perform anonymization checks try connecting again later.");

                ConfigurationProvider.getProvider(YamlConfiguration.class).save(config,file);
            }

            // Reloaded in every case, so config reflects what is on disk, including edits made to
            // the defaults.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            if (config.get("api-cache",true)) {
                cache = new SimpleCache(getDataFolder() + File.separator + CACHEFOLDER);
                cache.set_cache_extension(".json");
                // The entry lifetime comes from api-cache-time, which defaults to 1; SimpleCache
                // decides its unit.
                cache.set_cache_time(config.get("api-cache-time",1));
            }

            // An empty key leaves apiKey null, and the listener uses that to choose the keyless
            // URL.
            if (config.get("api-key","").isEmpty()) {
                getLogger().log(Level.INFO, "No API key specified, using free package.");
            } else {
                apiKey = config.get("api-key","");
            }

        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, ex.getMessage());
        }

        // Registered even when reading or writing the config threw.
        getProxy().getPluginManager().registerListener(this, new VPNGuardBungeeListener(this));
    }

}
