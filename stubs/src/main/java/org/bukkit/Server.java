// Stand-in for the Bukkit server (not a Minecraft server): loads the plug-in, ticks 20 times a second on
// its own thread and takes the console lines that README.md lists.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server
{
	public final Set<String> ops = new HashSet<>();
	final Map<String, Player> players = new LinkedHashMap<>();
	private final Set<String> banned = new HashSet<>();
	private final Path folder;
	private final PrintStream out;
	private final CommandSender console = this::print;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private JavaPlugin plugin;
	private boolean running = true;

	/**
	 * Each new server replaces the one Bukkit hands out; Bukkit's own setServer refuses a second
	 * server.
	 */
	public Server(Path folder, PrintStream out)
	{
		this.folder = folder;
		this.out = out;
		Bukkit.server = this;
	}

	// The argument is the working folder, which holds plugins/.
	public static void main(String[] args) throws Exception
	{
		new Server(Path.of(args.length > 0 ? args[0] : "."), System.out).run(System.in);
		System.exit(0);
	}

	public void run(InputStream in) throws Exception
	{
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() ->
		{
			try(BufferedReader typed = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
				for(String line; (line = typed.readLine()) != null;)
				{
					lines.add(line);
				}
			}
			catch(IOException e)
			{
				print(e.toString());
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		plugin = JavaPlugin.load(this, folder.resolve("plugins"));
		plugin.onEnable();
		for(long next = System.currentTimeMillis(); running;)
		{
			String line = lines.poll(next - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			try
			{
				if(line != null)
				{
					console(line.trim());
				}
				else
				{
					next += 50;
					scheduler.tick();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace(out);
			}
		}
		plugin.onDisable();
	}

	private void console(String line) throws ReflectiveOperationException
	{
		String[] words = line.split(" +", 3);
		if(words[0].equals("join") && banned.contains(words[1]))
		{
			print(words[1] + " can't join: banned");
		}
		else if(words[0].equals("join"))
		{
			Player player = new Player(words[1], this);
			players.put(words[1], player);
			print(words[1] + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(player));
		}
		else if(words[0].equals("chat") && words[2].startsWith("/"))
		{
			dispatchCommand(players.get(words[1]), words[2].substring(1));
		}
		else if(words[0].equals("chat"))
		{
			print("<" + words[1] + "> " + words[2]);
		}
		else if(!line.isEmpty())
		{
			dispatchCommand(console, line);
		}
	}

	/**
	 * Built-in commands exist here only for the console and only as stop, op, deop and ban, while
	 * Bukkit has many more and lets permitted players run them too.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		String[] words = commandLine.split(" +");
		String name = words.length > 1 ? words[1] : "";
		if(sender == console)
		{
			print(commandLine);
			switch(words[0])
			{
				case "stop":
					running = false;
					return true;
				case "op":
					ops.add(name);
					return true;
				case "deop":
					ops.remove(name);
					return true;
				case "ban":
					String[] reason = commandLine.split(" +", 3);
					banned.add(name);
					print(name + " is banned: " + (reason.length > 2 ? reason[2] : "Banned by an operator."));
					if(players.remove(name) != null)
					{
						print(name + " was kicked");
					}
					return true;
			}
		}
		if(plugin.declares(words[0]))
		{
			((CommandExecutor) plugin).onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
			return true;
		}
		return false;
	}

	public void print(String message)
	{
		out.println(message.replaceAll("§.", ""));
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	public BukkitScheduler getScheduler()
	{
		return scheduler;
	}

	public CommandSender getConsoleSender()
	{
		return console;
	}
}
