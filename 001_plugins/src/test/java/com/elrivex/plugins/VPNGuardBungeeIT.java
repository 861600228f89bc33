/*
 * Runs the built VPNGuardBungee jar in a child BungeeProxy JVM, whose HTTPS lookups reach
 * WebServices through the proxy settings in stubs/jvm.args, and checks the printed kicks, messages
 * and logs. Each test gets a new plugins folder. The config helper must run before proxy so that
 * the plug-in starts with that config.yml. A second proxy call starts the plug-in again on the
 * same folder, with its config and cache files from the first run.
 */
package com.elrivex.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.WebServices;

// Runs the packaged plug-in in stubs.BungeeProxy against stubs.WebServices and its sample data
class VPNGuardBungeeIT {

	/**
	 * HOSTING's IP matches a sample entry marked as hosting. UNKNOWN's IP matches none, so the
	 * lookup answers "No data for 192.0.2.1.".
	 */
	static final String HOSTING = "Host=198.51.100.7", CLEAN = "Clean=203.0.113.5", UNKNOWN = "Bad=192.0.2.1";

	/**
	 * JUnit makes a new folder for each test, so each test starts with no config and no cache.
	 */
	@TempDir
	Path plugins;

	@BeforeAll
	static void start_web_services() throws Exception {
		// Null serves the sample data.json from the stubs jar. 8089 must be the proxy port that
		// stubs/jvm.args gives the child JVMs.
		WebServices.start(8089, null);
		// Only a key in this set gets the paid answer with geolocation. Any other key gets
		// "Invalid API key.".
		WebServices.keys.add("test-key");
	}

	String proxy(String... players) throws Exception {
		return proxy(List.of(), players);
	}

	String proxy(List<String> options, String... players) throws Exception {
		// REPLACE_EXISTING lets a test call proxy twice on the same folder.
		Files.copy(Path.of("001_plugins/target/VPNGuardBungee-1.0.jar"), plugins.resolve("VPNGuardBungee.jar"), StandardCopyOption.REPLACE_EXISTING);
		return WebServices.run(options, "BungeeProxy", plugins.toString(), players);
	}

	void config(String yaml) throws Exception {
		// The plug-in's folder does not exist before its first start, so it has to be created
		// here.
		Files.createDirectories(plugins.resolve("VPNGuardBungee"));
		Files.writeString(plugins.resolve("VPNGuardBungee/config.yml"), yaml);
	}

	@Test
	void first_start_writes_the_config_and_each_login_is_checked() throws Exception {
		// Each argument is name=ip, followed by permissions that the mocked player holds. Of these
		// players, only Admin holds bungeecord.command.alert, and only Admin receives the API
		// warning.
		String out = proxy(HOSTING, CLEAN, "Byp=198.51.100.8,vpnguardbungee.permission.bypass", UNKNOWN,
				"Admin=127.0.0.1,vpnguardbungee.permission.bypass,bungeecord.command.alert");
		String config = Files.readString(plugins.resolve("VPNGuardBungee/config.yml"));
		// With no config written first, these are the defaults the plug-in writes on first start.
		assertTrue(config.contains("api-cache: true") && config.contains("kick-delay: 1000") && config.contains("bypass-check: false"), config);
		assertTrue(out.contains("Host was kicked: You seem be be using a VPN or Proxy!"), out);
		assertTrue(out.contains("Host is using a anonymizer. IP Details -> Org: Example Hosting GmbH"), out);
		assertTrue(out.contains("Clean has passed VPNGuard checks. IP Details -> Org: Example Telecom B.V. API Requests Remaining: "), out);
		assertTrue(out.contains("Bypassing check for player Byp") && !out.contains("Byp was kicked"), out);
		// With bypass-check false, an API error kicks the player.
		assertTrue(out.contains("Bad was kicked: Unable to perform anonymization checks try connecting again later."), out);
		assertTrue(out.contains("API Server Returned Error Message: No data for 192.0.2.1. when Bad tried to connect"), out);
		assertTrue(out.contains("to Admin: Warning! VPNGuardBungee API Returned Error Message: No data for 192.0.2.1."), out);
		assertFalse(out.contains("Clean was kicked") || out.contains("to Clean") || out.contains("to Bad"), out);
	}

	@Test
	void a_second_login_from_the_same_ip_is_served_from_the_cache() throws Exception {
		config("kick-delay: 0\n");
		proxy(CLEAN);
		Path cached = plugins.resolve("VPNGuardBungee/cache/203.0.113.5.json");
		// Changing the org inside the cached file shows that the second login reads the file and
		// does not ask the API.
		Files.writeString(cached, Files.readString(cached).replace("Example Telecom B.V.", "Cached Org"));
		String out = proxy(CLEAN);
		assertTrue(out.contains("Clean has passed VPNGuard checks. IP Details -> Org: Cached Org\n"), out);
	}

	@Test
	void without_the_cache_each_login_asks_the_api_with_the_key() throws Exception {
		config("api-key: test-key\napi-cache: false\nkick-delay: 0\nbypass-check: true\n");
		String out = proxy(CLEAN, UNKNOWN);
		// The paid answer adds geolocation, where the free one adds the remaining request count.
		assertTrue(out.contains("Clean has passed VPNGuard checks. IP Details -> Org: Example Telecom B.V. "
				+ "GeoLocation: Amsterdam, North Holland, Netherlands, 1012 => Lat:52.37 Long:4.89"), out);
		assertTrue(out.contains("API Server Returned Error Message: No data for 192.0.2.1. when Bad tried to connect"), out);
		// With bypass-check true, an API error does not kick. With api-cache false, no cache
		// folder is ever created.
		assertFalse(out.contains("Bad was kicked") || Files.exists(plugins.resolve("VPNGuardBungee/cache")), out);
	}

	@Test
	void an_unreachable_api_kicks_with_the_bypass_message() throws Exception {
		config("kick-delay: 0\n");
		// This comes after stubs/jvm.args and so replaces its HTTPS proxy port, which makes the
		// lookup fail to connect.
		String out = proxy(List.of("-Dhttps.proxyPort=1"), CLEAN);
		assertTrue(out.contains("Clean was kicked: Unable to perform anonymization checks try connecting again later."), out);
	}
}
