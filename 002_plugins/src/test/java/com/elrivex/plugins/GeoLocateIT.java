/*
 * Runs the built GeoLocate jar in a child BukkitServer JVM and checks what /gl prints to the
 * console. It covers a located player, an API failure, a missing argument, an offline player and a
 * localhost login.
 */
package com.elrivex.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebServices;

// Runs the packaged plug-in in stubs.BukkitServer against stubs.WebServices and its sample data
class GeoLocateIT {

	@BeforeAll
	static void start_web_services() throws Exception {
		WebServices.start(8089, null);
	}

	/**
	 * The line is the logins as name=ip, then the command, then its arguments.
	 */
	static String server(String... line) throws Exception {
		return WebServices.run("BukkitServer", "002_plugins/target/GeoLocate-1.0.jar", line);
	}

	@Test
	void gl_shows_where_an_online_player_connects_from() throws Exception {
		String out = server("Steve=203.0.113.5", "gl", "Steve");
		assertTrue(out.contains("Username: Steve\nIP Address: 203.0.113.5\n\nCountry: Netherlands\nRegion: North Holland\n"
				+ "City: Amsterdam\nRegional Code: 1012\nLocal Timezone: Europe/Amsterdam\nInternet Provider: Example Telecom B.V.\n"), out);
	}

	@Test
	void gl_tells_why_it_cannot_locate() throws Exception {
		String out = server("Bob=10.0.0.5", "gl", "Bob");
		assertTrue(out.contains("GeoLocate Failed.\nAPI Returned Error Message: PRIVATE RANGE\n"), out);
		assertTrue(server("gl").contains("[GeoLocate] Usage: /gl [player]"));
		assertTrue(server("Steve=203.0.113.5", "gl", "Alex").contains("[GeoLocate] Alex is not online!"));
		assertTrue(server("Local=127.0.0.1", "gl", "Local").contains("Player is logged in using localhost cannot GeoLocate."));
	}
}
