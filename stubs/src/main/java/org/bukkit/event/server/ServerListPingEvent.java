/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class ServerListPingEvent extends Event {
}
