/*
 * Checks that Push refuses a player without permission and, once that player is an op, runs the
 * rest of the line as the console.
 */
package com.velvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Push loaded by the stand-in server from its plugin.yml, driven by console lines as the start does
class PushTest {

	@TempDir
	File folder;

	@Test
	void pushHasTheConsoleRunTheCommand() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Server server = new Server(folder, new PrintStream(out, true));
		server.loadPlugins();
		server.console("join Alice");
		server.console("Alice /push push");
		// Alice is not an op yet, so the permission check fails.
		assertEquals("Alice: You do not have permission to use Push.\n", out.toString());
		out.reset();
		server.console("op Alice");
		server.console("Alice /push");
		server.console("Alice /push push now");
		server.console("Alice /push nothing");
		// A bare /push gets the usage line; "push now" reaches Push again as the console, which it
		// refuses; "nothing" goes to the console as an unknown command.
		assertEquals("Alice: Usage: /push <command>\n[INFO] You are the console, silly.\nCONSOLE: Unknown command\n", out.toString());
	}
}
