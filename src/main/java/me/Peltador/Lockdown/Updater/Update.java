/*
 * Runs the same remote version check as the proxy updater but for a Bukkit plugin, reading the URL
 * from the plugin's own config and storing results in static fields of Main. The thread starts
 * itself inside the constructor, and start() is overridden to do nothing, so each instance
 * performs one check. run() fetches the body and parses it with json-simple, copies news, priority
 * and download link into Main, then compares versions numerically. When the remote version is
 * newer and Update.Auto is set, it passes the download URL to Main.update.
 */
package me.Peltador.Lockdown.Updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.Peltador.Lockdown.Main;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Update extends Thread
{

	private Plugin plugin;
	private URL url;

	public Update(Plugin plugin, boolean log) throws IOException
	{
		if (plugin == null)
		{
			throw new IllegalArgumentException("Plugin cannot be null");
		}
		this.plugin = plugin;

		// The URL is fixed here; a malformed value throws MalformedURLException, an IOException,
		// out of the constructor.
		url = new URL(plugin.getConfig().getString("Update.Check.url", "https://pastebin.com/raw/JR3cD19w"));

		// The thread starts itself here; the overridden start() below does nothing
		super.start();
	}

	/**
	 * Left empty so that starting the instance again does nothing; a second Thread.start would
	 * otherwise throw IllegalThreadStateException.
	 */
	@Override
	public synchronized void start()
	{
	}

	public void run()
	{
		// The thread begins during construction, so the check is skipped if the plugin is no
		// longer enabled by the time it runs.
		if (!plugin.isEnabled())
		{
			return;
		}
		plugin.getLogger().info("Searching for updates...");
		HttpURLConnection connection = null;
		try
		{
			try
			{
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
			}
			catch (UnknownHostException e)
			{
				plugin.getLogger().severe("Update Server could not be reached!");
				return;
			}

			BufferedReader in;
			try
			{
				in = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
			}
			catch (Exception e)
			{
				plugin.getLogger().severe("Update Server could not be reached!");
				return;
			}

			String inputLine;
			StringBuilder content = new StringBuilder();
			try
			{
				// Lines are joined without separators, which keeps the JSON valid because line
				// breaks between tokens are only whitespace.
				while ((inputLine = in.readLine()) != null)
				{
					content.append(inputLine);
				}
			}
			finally
			{
				in.close();
			}

			// Stays null on malformed text, which the version check below then reports as an
			// invalid response.
			JSONObject json = null;

			try
			{
				json = (JSONObject) new JSONParser().parse(content.toString());
			}
			catch (ParseException ignored)
			{

			}

			// The casts expect these values to be JSON strings; they are copied before the version
			// is validated.
			if (json != null && json.containsKey("updatenews"))
				Main.updateNews = (String) json.get("updatenews");
			if (json != null && json.containsKey("priority"))
				Main.priority = (String) json.get("priority");
			if (json != null && json.containsKey("download"))
				Main.downloadUrl = (String) json.get("download");
			String newVersion = null;
			if (json != null && json.containsKey("version"))
			{
				String version = (String) json.get("version");
				if (version != null && !version.isEmpty()) newVersion = version;
			}
			if (newVersion == null)
			{
				plugin.getLogger().warning("Invalid response received.");
				plugin.getLogger().warning(
						"The AutoUpdater is experiencing some issues.");
				return;
			}
			// Keep only digits, '#' and '.' so the version can be compared part by part
			List<Character> chars = new ArrayList<>();
			chars.add('0');
			chars.add('1');
			chars.add('2');
			chars.add('3');
			chars.add('4');
			chars.add('5');
			chars.add('6');
			chars.add('7');
			chars.add('8');
			chars.add('9');
			chars.add('#');
			chars.add('.');
			// Every occurrence of a character outside the set is replaced at once and the length
			// is kept, so the index stays valid. Example: 'v2#1' becomes ' 2#1' and then '2#1'.
			for (int c = 0; c < newVersion.length(); c++)
			{
				if (!chars.contains(newVersion.charAt(c)))
				{
					newVersion = newVersion.replace(newVersion.charAt(c), ' ');
				}
			}
			newVersion = newVersion.replaceAll(" ", "");
			String[] newVersionParts = newVersion.split("[.#]");
			String[] currentVersionParts = plugin.getDescription().getVersion().split("[.#]");
			int compare = 0;
			// Example: remote '2#1' against local '2.0.5' splits into [2,1] and [2,0,5]; the
			// second part gives 1 vs 0, so compare = 1 and the third part is never read. A missing
			// or empty part counts as 0.
			for (int c = 0; compare == 0 && c < Math.max(newVersionParts.length, currentVersionParts.length); c++)
			{
				compare = Long.compare(c < newVersionParts.length && !newVersionParts[c].isEmpty() ? Long.parseLong(newVersionParts[c]) : 0,
						c < currentVersionParts.length && !currentVersionParts[c].isEmpty() ? Long.parseLong(currentVersionParts[c]) : 0);
			}
			if (compare > 0)
			{
				String message = "Found new version: " + newVersion + "! (Your version is " + plugin
						.getDescription().getVersion() + ")" + "\n " + "  Your update can be found at \n"
						+ Main.downloadUrl;
				plugin.getLogger().info(message);
				// Only low, medium and high set Main.priorityMessage; other values keep the
				// previous message.
				switch (Main.priority)
				{
					case "low":
					{
						Main.priorityMessage = "Priority: " + ChatColor.DARK_GREEN + "Low";
						plugin.getLogger().info(Main.priorityMessage);
						break;
					}
					case "medium":
					{
						Main.priorityMessage = "Priority: " + ChatColor.GOLD + "Medium";
						plugin.getLogger().info(Main.priorityMessage);
						break;
					}
					case "high":
					{

						Main.priorityMessage = "Priority: " + ChatColor.DARK_RED + "High";
						plugin.getLogger().info(Main.priorityMessage);
						break;
					}
				}
				Main.updateAvailable = true;
				Main.updateMessage = message + "\n Info: \n" + Main.updateNews;
				// Main.updateAvailable was just set, so only the Update.Auto setting decides
				// whether Main.update runs. Any exception from it, including a malformed download
				// URL, is logged as a failed download.
				if (Main.updateAvailable && Main.plugin.getBoolean("Update.Auto"))
				{
					try
					{
						Main.update(new URL(Main.downloadUrl));
					}
					catch (Exception e)
					{
						plugin.getLogger().severe("Update could not be downloaded!");
					}
				}
			}
			else if (compare == 0)
			{
				plugin.getLogger().info("No updates found.");
			}
			else
			{
				// Reached when the remote version is lower than the running one.
				plugin.getLogger().info("Warning: You are using a development build of this plugin!");
			}

		}
		catch (IOException e)
		{
			// After an I/O error, the HTTP status is logged if it can still be read, then the
			// stack trace is printed.
			if (connection != null)
			{
				try
				{
					int code = connection.getResponseCode();
					plugin.getLogger()
							.warning("API connection returned response code " + code);
				}
				catch (IOException ignored)
				{

				}
			}
			e.printStackTrace();
		}
	}
}
