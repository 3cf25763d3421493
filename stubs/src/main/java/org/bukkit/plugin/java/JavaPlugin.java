// Stand-in for Bukkit's plug-in: loaded from the plugin.yml on the class path, config in plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin
{
	private Server server;
	private ConfigurationSection description;
	private Path configFile;
	private FileConfiguration config;

	public static JavaPlugin load(Server server, Path pluginsFolder) throws ReflectiveOperationException
	{
		ConfigurationSection description = new ConfigurationSection(new Yaml().load(JavaPlugin.class.getResourceAsStream("/plugin.yml")), Map.of());
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
		plugin.server = server;
		plugin.description = description;
		plugin.configFile = pluginsFolder.resolve(description.getString("name")).resolve("config.yml");
		return plugin;
	}

	public boolean declares(String command)
	{
		return description.getConfigurationSection("commands").get(command.toLowerCase()) != null;
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	public Server getServer()
	{
		return server;
	}

	public FileConfiguration getConfig()
	{
		if(config == null)
		{
			reloadConfig();
		}
		return config;
	}

	/**
	 * A config file that fails to read or parse throws here, while Bukkit's reloadConfig logs the
	 * error and goes on with only the defaults.
	 */
	public void reloadConfig()
	{
		try
		{
			config = new FileConfiguration(configFile, getClass().getResourceAsStream("/config.yml"));
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public void saveDefaultConfig()
	{
		if(Files.exists(configFile))
		{
			return;
		}
		try(InputStream bundled = getClass().getResourceAsStream("/config.yml"))
		{
			Files.createDirectories(configFile.getParent());
			Files.copy(bundled, configFile);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
