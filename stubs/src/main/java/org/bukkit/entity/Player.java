// Stand-in for Bukkit's player, known by name. Only ops hold permissions: the permission plug-ins are
// not part of the stand-in.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender
{
	private final String name;
	private final Server server;

	public Player(String name, Server server)
	{
		this.name = name;
		this.server = server;
	}

	public String getName()
	{
		return name;
	}

	public Player getPlayer()
	{
		return this;
	}

	public boolean isOp()
	{
		return server.ops.contains(name);
	}

	public void setOp(boolean op)
	{
		if(op)
		{
			server.ops.add(name);
		}
		else
		{
			server.ops.remove(name);
		}
	}

	public boolean hasPermission(String permission)
	{
		return isOp();
	}

	public Location getLocation()
	{
		return new Location();
	}

	/**
	 * Prints the sound's name instead of playing it, ignoring location, volume and pitch.
	 */
	public void playSound(Location location, Sound sound, float volume, float pitch)
	{
		server.print("[" + name + "] sound " + sound);
	}

	@Override
	public void sendMessage(String message)
	{
		server.print("[" + name + "] " + message);
	}
}
