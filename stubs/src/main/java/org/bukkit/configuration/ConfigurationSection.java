// Stand-in for Bukkit's config section; missing keys fall back to the defaults.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

public class ConfigurationSection
{
	private final Map<?, ?> values, defaults;

	public ConfigurationSection(Map<?, ?> values, Map<?, ?> defaults)
	{
		this.values = values;
		this.defaults = defaults;
	}

	/**
	 * Paths are looked up as single keys here; Bukkit also follows dotted paths such as a.b.
	 */
	public Object get(String path)
	{
		Object value = values.get(path);
		return value != null ? value : defaults.get(path);
	}

	public String getString(String path)
	{
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(get(path));
	}

	public List<String> getStringList(String path)
	{
		Object value = get(path);
		return value instanceof List ? ((List<?>) value).stream().map(String::valueOf).toList() : List.of();
	}

	public ConfigurationSection getConfigurationSection(String path)
	{
		Object value = get(path), fallback = defaults.get(path);
		return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value, fallback instanceof Map ? (Map<?, ?>) fallback : Map.of()) : null;
	}
}
