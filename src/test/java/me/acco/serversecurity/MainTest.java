/*
 * Drives the plug-in end to end: start writes the config when one is given and runs the server on
 * a new thread that reads console lines from a pipe, type feeds that pipe, and finish closes it
 * and returns everything printed. Closing the pipe ends the server, because its reader queues a
 * stop line at end of input. await polls the shared output while the server still runs, for tests
 * that must act on something printed, such as a generated key.
 */
package me.acco.serversecurity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.regex.*;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

// Each test runs the stand-in server with the plug-in, types console lines and reads what it prints.
class MainTest
{
	/**
	 * WHITELIST turns the ops whitelist on with only Alice on it. KEY matches the console text KEY
	 * +, a line break, three spaces and twenty lowercase letters, and captures the letters as a
	 * group.
	 */
	static final String WHITELIST = "OpsWhitelist: {enable: true, Ops: [Alice]}", KEY = "KEY \\+\n   ([a-z]{20})";

	@TempDir
	Path folder;
	/**
	 * The server thread writes here while the test thread reads; ByteArrayOutputStream
	 * synchronizes both, and start resets it so each run is read on its own.
	 */
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	PipedOutputStream typed;
	Thread server;

	void start(String config, String... lines) throws Exception
	{
		Path file = folder.resolve("plugins/Security/config.yml");
		// With null no file is written, so the plug-in starts from its bundled default config.
		if(config != null)
		{
			Files.createDirectories(file.getParent());
			Files.writeString(file, config);
		}
		printed.reset();
		typed = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(typed);
		server = new Thread(() -> assertDoesNotThrow(() -> new Server(folder, new PrintStream(printed, true, UTF_8)).run(in)));
		server.start();
		type(lines);
	}

	void type(String... lines) throws Exception
	{
		typed.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
		typed.flush();
	}

	String finish(String... lines) throws Exception
	{
		type(lines);
		// Closing the pipe makes the server queue stop, so its loop ends and the join below
		// normally returns well before ten seconds.
		typed.close();
		server.join(10000);
		return printed.toString(UTF_8);
	}

	// Waits up to five seconds for the pattern in what the server printed.
	Matcher await(String regex) throws Exception
	{
		Matcher match = Pattern.compile(regex).matcher("");
		// One hundred tries fifty milliseconds apart; if the pattern never shows up, the returned
		// matcher has no match and calling group on it throws IllegalStateException.
		for(int i = 0; i < 100 && !match.reset(printed.toString(UTF_8)).find(); i++)
		{
			Thread.sleep(50);
		}
		return match;
	}

	@Test
	void enableWritesDefaultConfigAndPrintsStatus() throws Exception
	{
		start(null);
		String out = finish();
		assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8), Files.readString(folder.resolve("plugins/Security/config.yml")));
		assertTrue(out.contains("OpsWhitelist? false\n   Is Active AdvancedProtection? false\n\n       Using PermissionsEx: true\n       Using zPermissions: false\n       Using GroupManager: false\n"), out);
	}

	@Test
	void stopPrintsShutdownBanner() throws Exception
	{
		// The join typed after stop is never handled, so the output must end with the shutdown
		// banner.
		start(null, "stop", "join Bob");
		assertTrue(finish().endsWith("stop\n+-----------SERVER SECURITY-----------+\n\n              Shutdown...\n\n         Developed by @Nimbric\n\n+-------------------------------------+\n"));
	}

	@Test
	void sweepBansOnlineOpsNotWhitelisted() throws Exception
	{
		// Both become ops only after joining, so the join check passes them and only the repeating
		// sweep can ban Bob; the last join shows the ban holds.
		start(WHITELIST, "join Alice", "op Alice", "join Bob", "op Bob");
		await("kicked");
		String out = finish("join Bob");
		assertTrue(out.contains("op Bob\nban Bob You are not on the ops whitelist.\nBob is banned: You are not on the ops whitelist.\nBob was kicked\nBob can't join: banned\n"), out);
		assertFalse(out.contains("ban Alice"), out);
	}

	@Test
	void joinBansOpNotWhitelisted() throws Exception
	{
		// Bob is an op before he joins, so the ban comes from the join handler, right after the
		// join message.
		start(WHITELIST, "op Bob", "join Bob", "op Alice", "join Alice");
		String out = finish();
		assertTrue(out.contains("Bob joined the game\nban Bob You are not"), out);
		assertFalse(out.contains("ban Alice"), out);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"zPermissions: true, GroupManager: true | pex user Alice remove *; pex user Alice group set default",
		"PermissionsEx: false, zPermissions: true, GroupManager: true | zperm player Alice unset *; zperm player Alice setgroup default",
		"PermissionsEx: false, GroupManager: true | manudelp Alice *; manuadd Alice default"})
	void ownerIsLockedAtJoin(String plugins, String commands) throws Exception
	{
		// PermissionsEx stays on unless a row turns it off, so the first row expects pex commands
		// although the other two are on, and the second expects zperm rather than GroupManager.
		start("AdvancedProtection: {enable: true, Owner: [Alice], " + plugins + "}", "op Alice", "join Alice", "chat Alice /security help");
		String out = finish();
		assertTrue(out.contains("Alice joined the game\n[Alice] sound LEVEL_UP\n" + commands.replace("; ", "\n") + "\n[Alice] [!] You don't have permission.\n"), out);
	}

	@Test
	void newKeyIsPrintedOnConsoleOnly() throws Exception
	{
		start("AdvancedProtection: {enable: true}", "op Bob", "join Bob", "chat Bob /security");
		String out = finish();
		assertTrue(out.contains("[Bob] sound ANVIL_LAND\n[Bob] [!] A random key have been generated in console.\n"), out);
		// The key reaches the console but must not appear in any message to Bob.
		assertFalse(out.contains("[Bob] " + await(KEY).group(1)), out);
		start("AdvancedProtection: {enable: false}", "op Bob", "join Bob", "chat Bob /security");
		assertTrue(finish().contains("[Bob] [!] You need to active the advanced protection"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"PermissionsEx: true | pex user Alice add *; pex user Alice group set admin",
		"PermissionsEx: false, zPermissions: true | zperm player Alice set *; zperm player Alice setgroup admin",
		"PermissionsEx: false, GroupManager: true | manuaddp Alice *; manuadd Alice admin"})
	void latestKeyUnlocksOwner(String plugins, String commands) throws Exception
	{
		start("AdvancedProtection: {enable: true, Owner: [Alice], " + plugins + "}", "join Alice", "op Alice", "chat Alice /security", "chat Alice /security");
		// With (?s) the .* spans lines, so group 1 is the first key printed and group 2 the last.
		Matcher keys = await("(?s)" + KEY + ".*" + KEY);
		String out = finish("chat Alice /security key " + keys.group(1), "chat Alice /security key " + keys.group(2));
		// The first, replaced key is refused; only the latest unlocks Alice, and nothing is
		// printed between the grant and the stop from finish.
		assertTrue(out.contains("[Alice] [!] Invalid key.\n[Alice] sound LEVEL_UP\n" + commands.replace("; ", "\n") + "\n[Alice] [!] Access granted.\nstop\n"), out);
	}

	@Test
	void reloadReadsConfigAgainAndStopsSweep() throws Exception
	{
		start(WHITELIST, "op Alice", "join Alice", "join Bob");
		await("OpsWhitelist\\? true");
		Files.writeString(folder.resolve("plugins/Security/config.yml"), "OpsWhitelist: {enable: false}");
		type("chat Alice /security reload", "op Bob");
		// At twenty ticks a second this lets about thirty ticks pass, time for the sweep to ban
		// Bob had reload left it running.
		Thread.sleep(1500);
		String out = finish();
		assertTrue(out.contains("OpsWhitelist? false") && out.contains("[Alice] [!] Configuration Files reloaded."), out);
		assertFalse(out.contains("ban Bob"), out);
	}

	@Test
	void helpShowsEveryCommand() throws Exception
	{
		start(null, "op Bob", "join Bob", "chat Bob /security help");
		assertTrue(finish().contains("[Bob] /security - Generate a random key in console.\n[Bob] /security key <generatedkey> - Give you the power.\n[Bob] /security reload - Reload the config file.\n[Bob] /security help - Display this page.\n"));
	}

	@Test
	void refusalsAnswerTheSender() throws Exception
	{
		// Bob passes one, two and three arguments after /security; the last line is typed at the
		// console, which is not a player.
		start(null, "join Carol", "chat Carol /security", "op Bob", "join Bob", "chat Bob /security foo", "chat Bob /security a b", "chat Bob /security a b c", "security");
		String out = finish();
		assertTrue(out.contains("[Carol] [!] You don't have permission.\n"), out);
		assertTrue(out.contains("Bob joined the game\n[Bob] [!] Invalid arguments. Type /security help.\n[Bob] [!] Invalid arguments. Type /security help.\n[Bob] [!] Invalid arguments.\nsecurity\nOnly a player can execute this command!\n"), out);
	}
}
