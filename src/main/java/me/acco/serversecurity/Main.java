/*
 * Guards operator status and permission groups on a Bukkit server, driven by the OpsWhitelist and
 * AdvancedProtection config sections. onEnable registers the join listener and, when the whitelist
 * is on, a repeating task that de-ops and bans any operator not listed. onJoin applies the same
 * check at login and demotes listed owners to an unauthenticated group. Owners regain op and their
 * configured group only through /security key, which must match the random key last printed to the
 * console by RandomKey. The key field is the only state shared between these paths.
 */
package me.acco.serversecurity;

import java.security.SecureRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor
{

    /**
     * Holds the latest console key. It is null until RandomKey first runs, so String.equals
     * against it fails for every argument until then, and each new generation replaces the old
     * value.
     */
    private String key;

	@Override
	public void onEnable()
	{
		// Registers this instance as the join listener; the reload command unregisters it first,
		// so a later call here does not add a second handler.
		getServer().getPluginManager().registerEvents(this, this);
		// Copying defaults plus saveDefaultConfig writes the bundled config only when no file
		// exists, so the sections read below are expected to be present; getConfigurationSection
		// returns null for a missing section, and these chained calls would then throw.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();
		getConfig();
		getServer().getConsoleSender().sendMessage("§c§l+-----------§6§lSERVER SECURITY§c§l-----------+");
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("           §eChecking status...");
		// getString renders the stored boolean flag as text, so the console shows true or false
		// exactly as configured.
		getServer().getConsoleSender().sendMessage("     §eIs Active OpsWhitelist? §a" + getConfig().getConfigurationSection("OpsWhitelist").getString("enable"));
		getServer().getConsoleSender().sendMessage("   §eIs Active AdvancedProtection? §a" + getConfig().getConfigurationSection("AdvancedProtection").getString("enable"));
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("       §eUsing PermissionsEx: §a" + getConfig().getConfigurationSection("AdvancedProtection").getString("PermissionsEx"));
		getServer().getConsoleSender().sendMessage("       §eUsing zPermissions: §a" + getConfig().getConfigurationSection("AdvancedProtection").getString("zPermissions"));
		getServer().getConsoleSender().sendMessage("       §eUsing GroupManager: §a" + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupManager"));
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("           §cDeveloped by §5§n@Nimbric");
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("§c§l+-------------------------------------+");

		if(getConfig().getConfigurationSection("OpsWhitelist").getBoolean("enable"))
		{
			// Delay and period are in server ticks, so 20L and 20L run the sweep about once per
			// second at the normal 20 ticks per second, on the main thread. Ops granted by any
			// means are caught within about a second.
			Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
			{
				@Override
				public void run()
				{
					for(Player p: Bukkit.getOnlinePlayers())
					{
						// Both conditions matter: a listed name is never touched, and a non-op is
						// skipped, so a player is not banned again on every run. The Ops list is
						// read from the in-memory config each run, so file edits apply after a
						// reload.
						if(!getConfig().getConfigurationSection("OpsWhitelist").getStringList("Ops").contains(p.getName()) && p.isOp())
						{
							// Op is removed before the ban command is dispatched, so the player
							// loses privileges whatever the command does. BanReason is appended
							// through string concatenation.
							p.setOp(false);
							getServer().dispatchCommand(getServer().getConsoleSender(), "ban " + p.getName() + " " + getConfig().getConfigurationSection("OpsWhitelist").get("BanReason"));
						}

					}

				}
			}, 20L, 20L);
		}


	}

	@Override
	public void onDisable()
	{
		getServer().getConsoleSender().sendMessage("§c§l+-----------§6§lSERVER SECURITY§c§l-----------+");
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("              §eShutdown...");
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("         §cDeveloped by §5§n@Nimbric");
		getServer().getConsoleSender().sendMessage("");
		getServer().getConsoleSender().sendMessage("§c§l+-------------------------------------+");
	}

	public void RandomKey()

	{
		int leftLimit = 97; // letter 'a'
		int rightLimit = 122; // letter 'z'
		int targetStringLength = 20;
		SecureRandom random = new SecureRandom();
		StringBuilder buffer = new StringBuilder(targetStringLength);
		for (int i = 0; i < targetStringLength; i++)
		{
			// nextFloat lies in [0,1), so the product lies in [0,26) and the cast truncates it to
			// 0..25. For example, 0.5f gives 13, and 97+13 = 110 is 'n', which keeps every
			// character between a and z.
			int randomLimitedInt = leftLimit + (int)
					(random.nextFloat() * (rightLimit - leftLimit + 1));
			buffer.append((char) randomLimitedInt);
		}
		// The key is stored before printing, so the console shows exactly the value the key
		// subcommand compares against; the requesting player never sees it.
		key = buffer.toString();
		getServer().getConsoleSender().sendMessage("§c+------------------------+");
		getServer().getConsoleSender().sendMessage("         §a§l+ KEY +");
		getServer().getConsoleSender().sendMessage("   §5" + key);
		getServer().getConsoleSender().sendMessage("§c+------------------------+");
	}

	//----------------------------------------------------- JOIN TRIGGER -----------------------------------------------------

	@EventHandler
	public void onJoin(PlayerJoinEvent e)
	{
		final Player p = e.getPlayer();
		Location loc = p.getLocation();

		if(getConfig().getConfigurationSection("OpsWhitelist").getBoolean("enable"))
		{
			// Repeats the sweep's check at login, so an unlisted op is handled at once instead of
			// on the next scheduled run.
			if(!getConfig().getConfigurationSection("OpsWhitelist").getStringList("Ops").contains(e.getPlayer().getName()) && e.getPlayer().isOp())
			{
				e.getPlayer().setOp(false);
				getServer().dispatchCommand(getServer().getConsoleSender(), "ban " + e.getPlayer().getName() + " " + getConfig().getConfigurationSection("OpsWhitelist").get("BanReason"));
			}
		}

		if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("enable"))
		{
			// Only the first enabled plugin flag is acted on, in the order checked here. If
			// several are true, the later branches never run, and if none is true, owners are left
			// untouched.
			if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("PermissionsEx"))
			{
				// Owners are demoted on every join: op and the wildcard permission are removed,
				// then they are placed in GroupUnAuthed, so they hold no elevated rights until
				// they pass /security key again.
				if(getConfig().getConfigurationSection("AdvancedProtection").getStringList("Owner").contains(e.getPlayer().getName()))
				{
					p.playSound(loc, Sound.LEVEL_UP, 1, 1);
					p.setOp(false);
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pex user " + e.getPlayer().getName() + " remove *");
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pex user " + e.getPlayer().getName() + " group set " + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupUnAuthed"));
				}
			}

			else if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("zPermissions"))
			{
				if(getConfig().getConfigurationSection("AdvancedProtection").getStringList("Owner").contains(e.getPlayer().getName()))
				{
					p.playSound(loc, Sound.LEVEL_UP, 1, 1);
					p.setOp(false);
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "zperm player " + e.getPlayer().getName() + " unset *");
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "zperm player " + e.getPlayer().getName() + " setgroup " + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupUnAuthed"));
				}
			}
			else if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("GroupManager"))
			{
				if(getConfig().getConfigurationSection("AdvancedProtection").getStringList("Owner").contains(e.getPlayer().getName()))
				{
					p.playSound(loc, Sound.LEVEL_UP, 1, 1);
					p.setOp(false);
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "manudelp " + e.getPlayer().getName() + " *");
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "manuadd " + e.getPlayer().getName() + " " + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupUnAuthed"));
				}
			}
		}

	}


	//----------------------------------------------------- COMMAND EXECUTOR -----------------------------------------------------
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
	{
		if(sender instanceof Player)
		{
	    	Player p = (Player) sender;
			Location loc = p.getLocation();
			// Only players reach these branches. Console senders are told that only a player can run it.
			if(cmd.getName().equalsIgnoreCase("security"))
			{
				// security.main gates every subcommand, including reload and help.
				if(p.hasPermission("security.main"))
				{
					if(args.length == 0)
					{
						if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("enable"))
						{
							// Each call replaces the key, so a key printed earlier stops working
							// once anyone runs /security with no arguments again.
							RandomKey();
							p.playSound(loc, Sound.ANVIL_LAND, 1, 1);
							p.sendMessage("§c§l[!] §7A random key have been generated in console.");
						}
						else
						{
							p.sendMessage("§c§l[!] §7You need to active the advanced protection in the config file. /security help for help.");
						}
					}
					else if(args.length == 1)
					{
						if(args[0].equals("reload"))
						{
							// The sweep task is cancelled and the listener unregistered before
							// onEnable runs again; without this order, each reload would stack
							// another repeating task and another join handler. cancelTasks removes
							// every task this plugin scheduled.
							getServer().getScheduler().cancelTasks(this);
							HandlerList.unregisterAll((Listener) this);
							// reloadConfig rereads the file from disk, so onEnable checks the new
							// flags and lists.
							reloadConfig();
							onEnable();
							p.sendMessage("§c§l[!] §7Configuration Files reloaded. Check the console for more info.");
						}
						else if(args[0].equals("help"))
						{
							p.sendMessage("§c§m+---------------§6§lSERVER SECURITY§c§m---------------+");
							p.sendMessage("§e/security §7- Generate a random key in console.");
							p.sendMessage("§e/security key <generatedkey> §7- Give you the power.");
							p.sendMessage("§e/security reload §7- Reload the config file.");
							p.sendMessage("§e/security help §7- Display this page.");	
							p.sendMessage("§c§m+-----------------------------------------------+");
						}
						else
						{
							p.sendMessage("§c§l[!] §7Invalid arguments. Type /security help.");
						}
					}
					else if(args.length == 2)
					{
						// Subcommand names and the key are compared case-sensitively, unlike the
						// command name itself.
						if(args[0].equals("key") && args[1].equals(key))
						{
							if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("enable"))
							{
								// The grant mirrors onJoin's choice of plugin branch, restoring
								// op, the wildcard permission and the GroupOnAuth group for
								// players in the Owner list.
								if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("PermissionsEx"))
								{
									if(getConfig().getConfigurationSection("AdvancedProtection").getStringList("Owner").contains(p.getPlayer().getName()))
									{
										p.playSound(loc, Sound.LEVEL_UP, 1, 1);
										p.setOp(true);
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pex user " + p.getPlayer().getName() + " add *");
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pex user " + p.getPlayer().getName() + " group set " + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupOnAuth"));
									}
								}
								else if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("zPermissions"))
								{
									if(getConfig().getConfigurationSection("AdvancedProtection").getStringList("Owner").contains(p.getPlayer().getName()))
									{
										p.playSound(loc, Sound.LEVEL_UP, 1, 1);
										p.setOp(true);
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "zperm player " + p.getPlayer().getName() + " set *");	
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "zperm player " + p.getPlayer().getName() + " setgroup " + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupOnAuth"));
									}
								}
								else if(getConfig().getConfigurationSection("AdvancedProtection").getBoolean("GroupManager"))
								{
									if(getConfig().getConfigurationSection("AdvancedProtection").getStringList("Owner").contains(p.getPlayer().getName()))
									{
										p.playSound(loc, Sound.LEVEL_UP, 1, 1);
										p.setOp(true);
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "manuaddp " + p.getPlayer().getName() + " *");
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "manuadd " + p.getPlayer().getName() + " " + getConfig().getConfigurationSection("AdvancedProtection").getString("GroupOnAuth"));
									}
								}
								p.sendMessage("§c§l[!] §7Access granted.");
							}
						}
						else if(args[0].equals("key") && !args[1].equals(key))
						{
							// Reached for any two-argument form starting with key that does not
							// match, including every attempt made before a key has been generated.
							p.sendMessage("§c§l[!] §7Invalid key.");
						}
						else
						{
							p.sendMessage("§c§l[!] §7Invalid arguments. Type /security help.");
						}
					}
					else
					{
						// Reached for three or more arguments.
						sender.sendMessage("§c§l[!] §7Invalid arguments.");
					}
				}
				else
				{
					p.sendMessage("§c§l[!] §7You don't have permission.");
				}
			}
		}
		else{sender.sendMessage(ChatColor.RED + "Only a player can execute this command!");}
		
		// Always returns true, whichever branch ran.
		return true;
	}
}
