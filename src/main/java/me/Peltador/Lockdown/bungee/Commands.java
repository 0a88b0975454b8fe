/*
 * Handles the /Lockdown proxy command, which turns a lockdown on or off and keeps the allow list
 * in Lockdown and config.yml in step. Senders found in Lockdown.allowedAccess and the console get
 * nearly the same on/off logic; anyone else is refused. Turning it on sets
 * Lockdown.lockdownEnabled and adds any given names or UUIDs, plus the Login.Access entries from
 * config, to Lockdown.allowedPlayers. It then disconnects each online player matched by none of
 * them. Turning it off clears the list, writes an empty list and a false mode flag to config.yml,
 * and unsets the flag.
 */
package me.Peltador.Lockdown.bungee;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * No permission is passed to the superclass, so every sender reaches execute, and access is
 * decided there.
 */
public class Commands extends Command
{
	public Commands()
	{
		super("Lockdown");
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	public void execute(CommandSender commandSender, String[] args)
	{
		// The sender's name is looked up with contains; the console falls through to the second
		// branch unless its name is also listed.
		if (Lockdown.allowedAccess.contains(commandSender.getName()))
		{
			int argCount = args.length;
			if (argCount < 1)
			{
				commandSender.sendMessage(new ComponentBuilder("Incorrect Syntax!").color(ChatColor.RED).create());
				commandSender.sendMessage(new ComponentBuilder("Please do /Lockdown on/off [PlayerNames or UUID]").color(ChatColor.RED).create());
			}
			else
			{
				if (args[0].equalsIgnoreCase("on"))
				{
					// With no names, only the flag is set; the allow list and the saved config
					// keep what they already held.
					if (argCount < 2) Lockdown.lockdownEnabled = true;
					else
					{

						// args[0] is 'on' and everything after it is a name or UUID. Example:
						// '/Lockdown on a b' adds a and b.
						for (int i = 0; i != argCount - 1; i++)
						{
							Lockdown.allowedPlayers.add(args[i + 1]);
						}
						Lockdown.lockdownEnabled = true;
						// The saved list is built from the arguments alone, not from
						// allowedPlayers, and the sender's name is appended if missing so it is
						// saved too.
						ArrayList<String> players = new ArrayList<>(Arrays.asList(args).subList(1, argCount));
						if (!players.contains(commandSender.getName()))
						{
							players.add(commandSender.getName());
						}
						// Both keys are set before saving to config.yml in Lockdown.datafolder; a
						// failed save is only printed and the in-memory state stays changed.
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
					// Amount N reads keys Login.Access.0 to Login.Access.N-1; with 2 it reads
					// Login.Access.0 and Login.Access.1. A missing Amount reads as 0 and adds
					// nothing. These names are added again on every 'on'.
					int loginAmount = Lockdown.configuration.getInt("Login.Access.Amount");
					for (int i = 0; i != loginAmount; i++)
					{
						Lockdown.allowedPlayers.add(Lockdown.configuration.getString("Login.Access." + i));
					}
					Lockdown.plugin.getLogger().info(ChatColor.AQUA + "Players with access are as follows...");
					Lockdown.plugin.getLogger().info(ChatColor.AQUA + Lockdown.allowedPlayers.toString());
					for (ProxiedPlayer p : Lockdown.plugin.getProxy().getPlayers())
					{
						// Added once per online player, before that player's check; repeated
						// entries do not change what containsIgnoreCase returns.
						Lockdown.allowedPlayers.add(commandSender.getName());

						// A player stays only if the list holds, ignoring case, their name, their
						// UUID with dashes, or their UUID with the dashes removed.
						if (!containsIgnoreCase(Lockdown.allowedPlayers, p.getName()) && !containsIgnoreCase(Lockdown.allowedPlayers, p.getUniqueId() + "") && !containsIgnoreCase(Lockdown.allowedPlayers, (p.getUniqueId() + "").replaceAll("-", "")))
						{
							// The kick text is Motd.login.label from the config, with '&' colour
							// codes translated.
							p.disconnect(new TextComponent(
									ChatColor.translateAlternateColorCodes('&',
											Lockdown.configuration.getString("Motd.login.label"))));

						}
					}
					commandSender.sendMessage(new ComponentBuilder("Lockdown enabled").color(ChatColor.AQUA).create());
				}
				else if (args[0].equalsIgnoreCase("off"))
				{
					// Turning off when not enabled only sends an error; nothing is cleared or
					// saved.
					if (!Lockdown.lockdownEnabled)
					{
						commandSender.sendMessage(new ComponentBuilder("Lockdown isn't enabled..").color(ChatColor.RED).create());
						return;
					}
					commandSender.sendMessage(new ComponentBuilder("Lockdown disabled").color(ChatColor.AQUA).create());
					// Clears every allowed name, including the Login.Access ones, which the next
					// 'on' reads in again.
					Lockdown.allowedPlayers.clear();
					ArrayList<String> players = new ArrayList<>();
					Lockdown.configuration.set("Server.in.offline.allowed.by.command", players);
					Lockdown.configuration.set("Server.in.offline.mode", false);
					try
					{
						ConfigurationProvider.getProvider(YamlConfiguration.class)
								.save(Lockdown.configuration, new File(Lockdown.datafolder, "config.yml"));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// The flag is cleared only after the config has been written.
					Lockdown.lockdownEnabled = false;
				}
				else
				{
					commandSender.sendMessage(new ComponentBuilder("Incorrect Syntax!").color(ChatColor.RED).create());
					commandSender.sendMessage(new ComponentBuilder("Please do /Lockdown on/off [PlayerNames or UUID]").color(ChatColor.RED).create());
				}
			}
		}
		else if (commandSender.getName().equalsIgnoreCase("CONSOLE"))
		{
			// Same flow as the player branch, except that the console's name is not added to the
			// saved list and the flag is set after the save.
			int argCount = args.length;
			if (argCount < 1)
			{
				commandSender.sendMessage(new ComponentBuilder("Incorrect Syntax!").color(ChatColor.RED).create());
				commandSender.sendMessage(new ComponentBuilder("Please do /Lockdown on/off [PlayerNames or UUID]").color(ChatColor.RED).create());
			}
			else
			{
				if (args[0].equalsIgnoreCase("on"))
				{
					if (argCount < 2) Lockdown.lockdownEnabled = true;
					else
					{
						for (int i = 0; i != argCount - 1; i++)
						{
							Lockdown.allowedPlayers.add(args[i + 1]);
						}
						// Unlike the player branch, the sender's name is not appended here.
						ArrayList<String> players = new ArrayList<>(Arrays.asList(args).subList(1, argCount));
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
						Lockdown.lockdownEnabled = true;
					}
					int loginAmount = Lockdown.configuration.getInt("Login.Access.Amount");
					for (int i = 0; i != loginAmount; i++)
					{
						Lockdown.allowedPlayers.add(Lockdown.configuration.getString("Login.Access." + i));
					}
					Lockdown.plugin.getLogger().info(ChatColor.AQUA + "Players with access to login are as follows...");
					Lockdown.plugin.getLogger().info(ChatColor.AQUA + Lockdown.allowedPlayers.toString());
					for (ProxiedPlayer p : Lockdown.plugin.getProxy().getPlayers())
					{
						// Puts the console's name into the live list once per online player; it
						// lets through only a player whose name matches it.
						Lockdown.allowedPlayers.add(commandSender.getName());
						if (!containsIgnoreCase(Lockdown.allowedPlayers, p.getName()) && !containsIgnoreCase(Lockdown.allowedPlayers, p.getUniqueId() + "") && !containsIgnoreCase(Lockdown.allowedPlayers, (p.getUniqueId() + "").replaceAll("-", "")))
						{
							p.disconnect(new TextComponent(
									ChatColor.translateAlternateColorCodes('&',
											Lockdown.configuration.getString("Motd.login.label"))));

						}
					}
					commandSender.sendMessage(new ComponentBuilder("Lockdown enabled").color(ChatColor.AQUA).create());
				}
				else if (args[0].equalsIgnoreCase("off"))
				{
					// Turning off when not enabled only sends an error and returns.
					if (!Lockdown.lockdownEnabled)
					{
						commandSender.sendMessage(new ComponentBuilder("Lockdown isn't enabled..").color(ChatColor.RED).create());
						return;
					}
					commandSender.sendMessage(new ComponentBuilder("Lockdown disabled").color(ChatColor.AQUA).create());
					// Clears the live list and saves an empty one with the mode flag false before
					// the flag is unset.
					Lockdown.allowedPlayers.clear();
					ArrayList<String> players = new ArrayList<>();
					Lockdown.configuration.set("Server.in.offline.allowed.by.command", players);
					Lockdown.configuration.set("Server.in.offline.mode", false);
					try
					{
						ConfigurationProvider.getProvider(YamlConfiguration.class)
								.save(Lockdown.configuration, new File(Lockdown.datafolder, "config.yml"));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					Lockdown.lockdownEnabled = false;
				}
				else
				{
					commandSender.sendMessage(new ComponentBuilder("Incorrect Syntax!").color(ChatColor.RED).create());
					commandSender.sendMessage(new ComponentBuilder("Please do /Lockdown on/off [PlayerNames or UUID]").color(ChatColor.RED).create());
				}
			}
		}
		else
		{
			// Anyone who is neither in allowedAccess nor the console gets this refusal and nothing
			// changes.
			commandSender.sendMessage(new ComponentBuilder("You do not have permissions!").color(ChatColor.RED).create());
		}
	}

	/**
	 * Linear, case-insensitive search that returns false for an empty list.
	 */
	private boolean containsIgnoreCase(ArrayList<String> list, String word)
	{
		for (String string : list)
		{
			if (string.equalsIgnoreCase(word))
			{
				return true;
			}
		}
		return false;
	}

}
