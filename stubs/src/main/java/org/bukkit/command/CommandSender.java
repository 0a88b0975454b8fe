/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. */
package org.bukkit.command;

public interface CommandSender {
    String getName();

    boolean hasPermission(String name);

    void sendMessage(String message);
}
