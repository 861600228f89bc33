/*
 * Runs the built UsernameHistory jar in a child BukkitServer JVM with no players online. It checks
 * what /unameh prints for accounts in the sample data, and for a name or argument it cannot look
 * up.
 */
package com.elrivex.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.WebServices;

// Runs the packaged plug-in in stubs.BukkitServer against stubs.WebServices and its sample data
class UsernameHistoryIT {

	@BeforeAll
	static void start_web_services() throws Exception {
		WebServices.start(8089, null);
	}

	static String server(String... line) throws Exception {
		return WebServices.run("BukkitServer", "003_plugins/target/UsernameHistory-1.0.jar", line);
	}

	@Test
	void unameh_lists_the_names_of_a_premium_account() throws Exception {
		String out = server("unameh", "Alex");
		// The expected dates come from Date.toString in this JVM, so they match only if the server
		// JVM formats dates in the same time zone.
		assertTrue(out.contains("Initial Username: Alex_Old\nPast Username: Alex_Mid\nON: " + new Date(1420070400000L)
				+ "\nCurrent Username: Alex\nON: " + new Date(1577836800000L) + "\n"), out);
		out = server("unameh", "Steve");
		assertTrue(out.contains("Initial Username: Steve\nNo Username Changes Made.\n"), out);
	}

	@Test
	void unameh_refuses_what_it_cannot_look_up() throws Exception {
		// WebServices matches an account only by its last name, so a past name gets "not premium"
		// from the validator.
		assertTrue(server("unameh", "Alex_Old").contains("Alex_Old is not a premium account!"));
		assertTrue(server("unameh").contains("[UsernameHistory] Usage: /unameh [username]"));
	}
}
