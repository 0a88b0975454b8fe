/*
 * Checks a remote JSON document for a newer plugin version on the proxy and records the result in
 * static fields of Lockdown. Each call to run() does one full check. It fetches the URL fixed at
 * construction, reads the body into one string and parses it with Gson. It then copies updatenews,
 * priority and download into Lockdown and compares the version field with the plugin's own
 * version, number by number. When the remote version is higher it logs the details and sets
 * Lockdown.updateAvailable and Lockdown.updateMessage; network failures are logged and end the
 * check without touching those two fields.
 */
package me.Peltador.Lockdown.Updater;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.Peltador.Lockdown.bungee.Lockdown;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeeUpdater implements Runnable
{
	private Plugin plugin;
	/**
	 * Read once in the constructor from Update.Check.url, so a later config change only affects a
	 * new instance.
	 */
	private URL url;

	public BungeeUpdater(Plugin plugin) throws MalformedURLException
	{
		if (plugin == null)
		{
			throw new IllegalArgumentException("Plugin cannot be null");
		}
		this.plugin = plugin;
		// Lockdown.configuration must already be loaded here; a malformed configured URL makes the
		// constructor throw MalformedURLException.
		url = new URL(Lockdown.configuration.getString("Update.Check.url", "https://pastebin.com/raw/JR3cD19w"));
	}

	public void run()
	{

		plugin.getLogger().info("Searching for updates...");
		HttpURLConnection connection = null;
		try
		{
			try
			{
				// openConnection does not contact the server yet, so an unreachable host usually
				// surfaces at getInputStream, which the next block also reports as unreachable.
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
			}
			catch (UnknownHostException e)
			{
				plugin.getLogger().severe("Update Server could not be reached!");
				return;
			}

			BufferedReader in;
			// Any failure to open the response stream, including an HTTP error status, ends the
			// check here with a severe log.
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
				// Lines are joined without separators, which leaves the JSON valid because line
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

			// Stays null if the body fails to parse or is not a JSON object, and every read below
			// checks for that.
			JsonObject json = null;

			try
			{
				json = (JsonObject) new JsonParser().parse(content.toString());
			}
			catch (Exception ignored)
			{

			}

			// These three fields are copied before the version is validated, so a response with
			// news but no version still updates them.
			if (json != null && json.has("updatenews"))
				Lockdown.updateNews = json.get("updatenews").getAsString();
			if (json != null && json.has("priority"))
				Lockdown.priority = json.get("priority").getAsString();
			if (json != null && json.has("download"))
				Lockdown.downloadUrl = json.get("download").getAsString();
			// A missing or empty version field leaves this null and ends the check with a warning.
			String newVersion = null;
			if (json != null && json.has("version"))
			{
				String version = json.get("version").getAsString();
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
			// String.replace swaps every occurrence of the bad character at once without changing
			// the length, so the index stays valid; the spaces are stripped afterwards. Example:
			// 'v1.2.10' becomes ' 1.2.10' and then '1.2.10'.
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
			// Parts are compared as numbers, stopping at the first difference, and a missing or
			// empty part counts as 0, so '1.2' equals '1.2.0'. Example: remote 1.2.10 against
			// local 1.2.9 reaches 10 vs 9 at the third part, giving compare = 1.
			for (int c = 0; compare == 0 && c < Math.max(newVersionParts.length, currentVersionParts.length); c++)
			{
				compare = Long.compare(c < newVersionParts.length && !newVersionParts[c].isEmpty() ? Long.parseLong(newVersionParts[c]) : 0,
						c < currentVersionParts.length && !currentVersionParts[c].isEmpty() ? Long.parseLong(currentVersionParts[c]) : 0);
			}
			if (compare > 0)
			{
				String message = "Found new version: " + newVersion + "! (Your version is " + plugin
						.getDescription().getVersion() + ")" + "\n " + "  Your update can be found at \n"
						+ Lockdown.downloadUrl;
				plugin.getLogger().info(message);
				// Only the values low, medium and high set Lockdown.priorityMessage; any other
				// value leaves the previous message in place.
				switch (Lockdown.priority)
				{
					case "low":
					{
						Lockdown.priorityMessage = "Priority: " + ChatColor.DARK_GREEN + "Low";
						plugin.getLogger().info(Lockdown.priorityMessage);
						break;
					}
					case "medium":
					{
						Lockdown.priorityMessage = "Priority: " + ChatColor.GOLD + "Medium";
						plugin.getLogger().info(Lockdown.priorityMessage);
						break;
					}
					case "high":
					{

						Lockdown.priorityMessage = "Priority: " + ChatColor.DARK_RED + "High";
						plugin.getLogger().info(Lockdown.priorityMessage);
						break;
					}
				}
				Lockdown.updateAvailable = true;
				// The stored message adds the news text to what was just logged.
				Lockdown.updateMessage = message + "\n Info: \n" + Lockdown.updateNews;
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
