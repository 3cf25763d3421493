// Stand-in for Bukkit's static access to the running server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit
{
	static Server server;

	public static Server getServer()
	{
		return server;
	}

	public static Collection<Player> getOnlinePlayers()
	{
		// Returns a modifiable snapshot copy, unlike Bukkit, whose online-player collection is an
		// unmodifiable view.
		return new ArrayList<>(server.players.values());
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		return server.dispatchCommand(sender, commandLine);
	}

	public static CommandSender getConsoleSender()
	{
		return server.getConsoleSender();
	}
}
