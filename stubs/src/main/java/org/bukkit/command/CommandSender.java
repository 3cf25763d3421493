// Stand-in for Bukkit's console or player sender.
package org.bukkit.command;

public interface CommandSender
{
	void sendMessage(String message);
}
