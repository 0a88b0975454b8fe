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

public class Commandss extends Command
{
	public Commandss()
	{
		super("tLockdown");
	}

	public void execute(CommandSender commandSender, String[] strings)
	{
		if (commandSender instanceof ProxiedPlayer)
		{
			if (Lockdown.allowedAccess.contains(commandSender.getName()))
			{
				int XS = Lockdown.configuration.getInt("Login.Access.Amount");
				for (int i = 0; i != XS; i++)
				{
					Lockdown.allowedPlayers.add(Lockdown.configuration.getString("Login.Access." + i));
				}
				if (strings.length > 0)
				{
					for (int i = 0; i != strings.length; i++)
					{
						if (!Lockdown.allowedPlayers.contains(strings[i])) Lockdown.allowedPlayers.add(strings[i]);
					}
					if (!Lockdown.allowedPlayers.contains(commandSender.getName()))
					{
						Lockdown.allowedPlayers.add(commandSender.getName());
					}
				}
				if (!Lockdown.allowedPlayers.contains(commandSender.getName()))
				{
					Lockdown.allowedPlayers.add(commandSender.getName());
				}
				ArrayList<String> players = new ArrayList<>(Arrays.asList(strings));
				if (!players.contains(commandSender.getName()))
				{
					players.add(commandSender.getName());
				}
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
				new Run().activate(Lockdown.configuration.getInt("Countdown.time"));
			}
			else
			{
				commandSender.sendMessage(new TextComponent(ChatColor.RED + "Permission Error"));
			}
		}
		else
		{
			int XS = Lockdown.configuration.getInt("Login.Access.Amount");
			for (int i = 0; i != XS; i++)
			{
				Lockdown.allowedPlayers.add(Lockdown.configuration.getString("Login.Access." + i));
			}
			if (strings.length > 0)
			{
				for (int i = 0; i != strings.length; i++)
				{
					if (!Lockdown.allowedPlayers.contains(strings[i])) Lockdown.allowedPlayers.add(strings[i]);
				}

				ArrayList<String> players = new ArrayList<>(Arrays.asList(strings));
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
