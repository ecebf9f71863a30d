/*
 * Drives the Friends plugin end to end: each test builds a Server over a fresh temporary folder,
 * loads the plugins and feeds it console lines, then checks the captured console output and the
 * per-player list files the plugin writes. The server, the output buffer and the folder are shared
 * by the helpers. start runs before each test and can be called again to rebuild the server over
 * the same folder, so data saved by the old server is read back. run clears the buffer first, so
 * each call returns only what its own lines printed.
 */
package com.velvatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Friends loaded by the stand-in server from its plugin.yml, driven by console lines as the start does
class FriendsTest {

	/**
	 * JUnit gives each test its own empty folder, so saved lists and players.txt never carry over
	 * between tests.
	 */
	@TempDir
	File folder;
	/**
	 * The server prints through an autoflushing PrintStream on this buffer, so output is readable
	 * as soon as a line has run.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	@BeforeEach
	void start() throws Exception {
		out.reset();
		// The Server constructor also sets the static Bukkit server, so Bukkit calls in the plugin
		// reach whichever server was built last.
		server = new Server(folder, new PrintStream(out, true));
		server.loadPlugins();
	}

	/**
	 * Each line is one console line, as typed at the server prompt: "join Alice", "Alice /friends
	 * add Bob", "stop" and so on.
	 */
	String run(String... lines){
		out.reset();
		for(String line : lines)
			server.console(line);
		return out.toString();
	}

	/**
	 * Computes the offline-mode UUID the same way the server's players do; for ASCII names like
	 * these, the default charset gives the same bytes as UTF-8.
	 */
	File friendsList(String name){
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
		return new File(folder, "plugins/Friends/friendslists/" + uuid + ".txt");
	}

	/**
	 * Alice's add sends a request and Bob's add accepts it; using both the /friends and /friend
	 * labels covers the alias as well.
	 */
	String befriend(){
		return run("join Alice", "join Bob", "Alice /friends add Bob", "Bob /friend add Alice");
	}

	@Test
	void restartKeepsPlayersListsAndCompletedRequests() throws Exception {
		assertTrue(new File(folder, "plugins/Friends/friendslists").isDirectory());
		// Alice quits before Bob accepts, so she is offline when it happens; "stop" runs
		// onDisable, which must write players.txt.
		run("join Alice", "join Bob", "Alice /friends add Bob", "quit Alice", "Bob /friend add Alice", "stop");
		assertTrue(new File(folder, "plugins/Friends/players.txt").exists());
		// Rebuilds the server over the same folder, so the friendship and the pending notice below
		// can only come from files.
		start();
		assertTrue(run("join Bob", "Bob /friends check Alice").contains("Bob: [Friends] Alice is your friend!"));
		// The acceptance that happened while Alice was offline is reported to her on her next
		// join, even after a restart.
		assertTrue(run("join Alice").contains("Alice: [Friends] Bob Is now your friend."));
	}

	@Test
	void joinCreatesListAndTellsOfAcceptedRequestOnce(){
		String joins = run("join Alice", "join Bob", "Alice /friends add Bob", "quit Alice", "Bob /friend add Alice", "quit Bob", "join Bob");
		assertTrue(friendsList("Alice").exists());
		assertFalse(joins.contains("null"));
		assertEquals("Alice: [Friends] Bob Is now your friend.\n", run("join Alice"));
		// The notice was consumed by the first join, so a second join prints nothing at all.
		assertEquals("", run("join Alice"));
	}

	@Test
	void listShowsSevenFriendsAPageOnlineOrOffline(){
		run("join Alice");
		// Eight mutual friends at seven a page give pages 1/2 and 2/2: P1 to P7 on page 1 and P8
		// alone on page 2.
		for(int i = 1; i <= 8; i++)
			run("join P" + i, "Alice /friends add P" + i, "P" + i + " /friends add Alice");
		run("quit P8");
		String page1 = run("Alice /friends");
		assertTrue(page1.contains("friends page 1/2") && page1.contains("P1 - ONLINE") && !page1.contains("P8"));
		assertTrue(run("Alice /friends 2").contains("P8 - OFFLINE"));
		// Page 3 is past the last page and page 0 is below the first; both get the range message,
		// while a non-number gets the usage error.
		assertTrue(run("Alice /friends 3").contains("That is not a valid page number. Valid pages are 1-2"));
		assertTrue(run("Alice /friends 0").contains("not a valid page number"));
		assertTrue(run("Alice /friends two").contains("Incorrect usage"));
	}

	@Test
	void helpShowsThreePagesOfUsage(){
		run("join Alice");
		String help = run("Alice /friends help", "Alice /friends help 2", "Alice /friends help 3");
		assertTrue(help.contains("Help page 1/3]============\n/friends [page]"));
		assertTrue(help.contains("Help page 2/3]============\n/friends add <player>"));
		assertTrue(help.contains("Help page 3/3]============\n/friends check <player>"));
		assertTrue(help.contains("/friends pvp <on/off>") && !help.contains("Help 1"));
		assertTrue(run("Alice /friends help 4").contains("Help pages only range from 1-3"));
	}

	@Test
	void addSendsRequestAndOtherAddAcceptsIt(){
		String output = befriend();
		assertTrue(output.contains("Bob: [Friends] Alice has sent you a friend request!"));
		assertTrue(output.contains("Bob: [Friends] You are now friends with Alice"));
		assertTrue(output.contains("Alice: [Friends] Bob is now your friend!"));
		assertTrue(friendsList("Alice").length() > 0 && friendsList("Bob").length() > 0);
	}

	@Test
	void addErrors(){
		befriend();
		run("join Carol");
		assertTrue(run("Alice /friends add").contains("Please indicate who you wish to add!"));
		assertTrue(run("Alice /friends add Zed").contains("Player has not logged into this server."));
		assertTrue(run("Alice /friend add Bob").contains("Bob is already your friend!"));
		run("Alice /friends add Carol");
		// The repeat must print exactly one line, the pending-request error, and must not send a
		// second request.
		assertEquals("Alice: [Friends] You already have a request for that person pending!\n", run("Alice /friends add Carol"));
	}

	@Test
	void addWithOtherRequestsPendingSendsOneRequest(){
		run("join Alice", "join Bob", "join Carol", "join Dan", "join Eve");
		run("Bob /friends add Carol", "Dan /friends add Carol");
		String sent = run("Alice /friends add Eve");
		// A limit of -1 keeps trailing empty pieces, so the number of pieces minus one counts
		// every occurrence, even one at the very end; requests among other players must not make
		// it repeat.
		assertEquals(1, sent.split("Friend request sent!", -1).length - 1);
		assertTrue(sent.contains("Eve: [Friends] Alice has sent you a friend request!"));
		// own pending request to someone else, and the target's pending request to a third player
		assertTrue(run("Alice /friends add Bob").contains("Friend request sent!"));
		// Bob's own pending request to Carol does not stop his add from accepting Alice's request.
		assertTrue(run("Bob /friends add Alice").contains("You are now friends with Alice"));
	}

	@Test
	void removeEndsFriendshipOrDeniesRequest(){
		befriend();
		assertEquals("Alice: [Friends] Bob is no longer your friend.\n", run("Alice /friends remove Bob"));
		// Removal clears both players' files, not just the remover's.
		assertEquals(0, friendsList("Alice").length() + friendsList("Bob").length());
		assertTrue(run("Alice /friends remove Bob").contains("Bob is already not your friend."));
		run("Bob /friends add Alice");
		// Removing someone whose request is pending denies that request; afterwards Alice can send
		// her own request.
		assertEquals("Alice: [Friends] Request denied.\n", run("Alice /friends remove Bob"));
		assertTrue(run("Alice /friends add Bob").contains("Friend request sent!"));
		assertTrue(run("Alice /friends remove").contains("Please indicate who you wish to remove!"));
		assertTrue(run("Alice /friends remove Zed").contains("Player has not logged into this server."));
	}

	@Test
	void removeWithOtherRequestsPendingSaysOnce(){
		befriend();
		run("join Carol", "join Dan", "Bob /friends add Carol");
		assertEquals("Alice: [Friends] Bob is no longer your friend.\n", run("Alice /friends remove Bob"));
		run("Carol /friends add Dan", "Dan /friends add Alice");
		// Other pending requests among Bob, Carol and Dan must not make the not-your-friend
		// message print more than once.
		assertEquals("Alice: [Friends] Bob is already not your friend.\n", run("Alice /friends remove Bob"));
	}

	@Test
	void checkSaysWhetherFriend(){
		befriend();
		run("join Carol");
		assertEquals("Alice: [Friends] Bob is your friend!\n", run("Alice /friends check Bob"));
		assertTrue(run("Alice /friends check Carol").contains("Carol is not your friend!"));
		assertTrue(run("Alice /friends check").contains("Please indicate who you wish to check!"));
		assertTrue(run("Alice /friends check Zed").contains("Player has not logged into this server."));
	}

	@Test
	void pvpForFriendsDecidesHits(){
		befriend();
		run("join Carol");
		// PvP between friends starts off for both players, so the hit is cancelled and the
		// attacker is told why.
		String hit = run("hit Alice Bob");
		assertTrue(hit.contains("Alice: [Friends] Either you or the person you are trying to hit has pvp for friends disabled."));
		assertTrue(hit.contains("Alice hits Bob: cancelled"));
		assertTrue(run("Alice /friends pvp on").contains("PVP for friends turned on"));
		assertTrue(run("hit Alice Bob").contains("cancelled"));
		run("Bob /friends pvp on");
		// Damage goes through only once both friends have turned PvP on; turning it off again on
		// either side cancels hits in both directions.
		assertEquals("Alice hits Bob: dealt\n", run("hit Alice Bob"));
		assertTrue(run("Bob /friends pvp off").contains("PVP for friends turned off"));
		assertTrue(run("hit Bob Alice").contains("cancelled"));
		// Carol is not Alice's friend, so her hit is dealt whatever the PvP settings are.
		assertEquals("Carol hits Alice: dealt\n", run("hit Carol Alice"));
		assertTrue(run("Alice /friends pvp maybe").contains("Incorrect usage"));
		assertTrue(run("Alice /friends pvp").contains("Proper usage: /friends pvp <on/off>"));
	}

	@Test
	void consoleAndTooManyArguments(){
		// The console gets its refusal through the logger, which is why the line starts with
		// [INFO] and not a sender name.
		assertEquals("[INFO] Command for in-game use only!\n", run("/friends"));
		run("join Alice");
		// "add Bob now" is one argument more than add takes.
		assertTrue(run("Alice /friends add Bob now").contains("Too many arguments!"));
	}
}
