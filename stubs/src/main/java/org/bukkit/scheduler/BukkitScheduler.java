// Stand-in for Bukkit's scheduler: runs plug-in tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler
{
	private static class Task
	{
		JavaPlugin plugin;
		Runnable task;
		long due, period;
	}

	private final List<Task> tasks = new ArrayList<>();
	private long tick;

	/**
	 * Returns no task id, unlike Bukkit, which returns an int id for cancelling the task.
	 */
	public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period)
	{
		Task t = new Task();
		t.plugin = plugin;
		t.task = task;
		t.due = tick + delay;
		t.period = period;
		tasks.add(t);
	}

	public void cancelTasks(JavaPlugin plugin)
	{
		tasks.removeIf(t -> t.plugin == plugin);
	}

	public void tick()
	{
		tick++;
		for(Task t : new ArrayList<>(tasks))
		{
			if(t.due <= tick && tasks.contains(t))
			{
				t.due += t.period;
				t.task.run();
			}
		}
	}
}
