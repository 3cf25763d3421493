// Stand-in for Bukkit's config.yml of a plug-in, over its bundled defaults.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection
{
	public FileConfiguration(Path file, InputStream defaults) throws IOException
	{
		super(Files.exists(file) ? read(Files.newInputStream(file)) : Map.of(), read(defaults));
	}

	private static Map<?, ?> read(InputStream in) throws IOException
	{
		try(in)
		{
			Object yaml = new Yaml().load(in);
			return yaml instanceof Map ? (Map<?, ?>) yaml : Map.of();
		}
	}

	// The defaults always answer for missing keys, and nothing is saved.
	public FileConfiguration options()
	{
		return this;
	}

	public FileConfiguration copyDefaults(boolean copy)
	{
		return this;
	}
}
