/*
 * Runs the proxy's /tLockdown. It fills Lockdown.allowedPlayers from the Login.Access list, the
 * arguments and, for a player, the sender. It writes the lockdown into config.yml and then starts
 * the countdown through Run. A player needs a name in Lockdown.allowedAccess; the console is never
 * refused.
 */
package me.Peltador.Lockdown.bungee;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class TimedCommands extends Command
{
	public TimedCommands()
	{
		super("tLockdown");
	}

	public void execute(CommandSender commandSender, String[] args)
	{
		if (commandSender instanceof ProxiedPlayer)
		{
			// A name outside allowedAccess gets only the red "Permission Error" text and changes
			// nothing.
			if (Lockdown.allowedAccess.contains(commandSender.getName()))
			{
				int loginAmount = Lockdown.configuration.getInt("Login.Access.Amount");
				// A Login.Access.Amount of 0 adds no configured names.
				for (int i = 0; i != loginAmount; i++)
				{
					Lockdown.allowedPlayers.add(Lockdown.configuration.getString("Login.Access." + i));
				}
				if (args.length > 0)
				{
					for (int i = 0; i != args.length; i++)
					{
						if (!Lockdown.allowedPlayers.contains(args[i])) Lockdown.allowedPlayers.add(args[i]);
					}
					if (!Lockdown.allowedPlayers.contains(commandSender.getName()))
					{
						Lockdown.allowedPlayers.add(commandSender.getName());
					}
				}
				// This check also covers the no-argument case, so the player who starts the
				// countdown always ends up on the allowed list.
				if (!Lockdown.allowedPlayers.contains(commandSender.getName()))
				{
					Lockdown.allowedPlayers.add(commandSender.getName());
				}
				// The saved list holds only the arguments and the sender. The Login.Access names
				// are read from config again on each command.
				ArrayList<String> players = new ArrayList<>(Arrays.asList(args));
				if (!players.contains(commandSender.getName()))
				{
					players.add(commandSender.getName());
				}
				Lockdown.configuration.set("Server.in.offline.allowed.by.command", players);
				// The mode is saved as true before the countdown starts, so config.yml already
				// says locked while the timer still runs.
				Lockdown.configuration.set("Server.in.offline.mode", true);
				try
				{
					ConfigurationProvider.getProvider(YamlConfiguration.class)
							.save(Lockdown.configuration, new File(Lockdown.datafolder, "config.yml"));
				}
				catch (IOException e)
				{
					// A failed save is only printed, and the countdown below still starts.
					e.printStackTrace();
				}
				new Run().activate(Lockdown.configuration.getInt("Countdown.time"));
			}
			else
			{
				commandSender.sendMessage(new TextComponent(ChatColor.RED + "Permission Error"));
			}
		}
		else
		{
			int loginAmount = Lockdown.configuration.getInt("Login.Access.Amount");
			for (int i = 0; i != loginAmount; i++)
			{
				Lockdown.allowedPlayers.add(Lockdown.configuration.getString("Login.Access." + i));
			}
			// From the console with no arguments nothing is saved, yet the countdown at the end
			// still runs.
			if (args.length > 0)
			{
				for (int i = 0; i != args.length; i++)
				{
					if (!Lockdown.allowedPlayers.contains(args[i])) Lockdown.allowedPlayers.add(args[i]);
				}

				ArrayList<String> players = new ArrayList<>(Arrays.asList(args));
				Lockdown.configuration.set("Server.in.offline.allowed.by.command", players);
				Lockdown.configuration.set("Server.in.offline.mode", true);
				try
				{
					ConfigurationProvider.getProvider(YamlConfiguration.class)
							.save(Lockdown.configuration, new File(Lockdown.datafolder, "config.yml"));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			new Run().activate(Lockdown.configuration.getInt("Countdown.time"));
		}
	}
}
