/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. Holds where the picture came from, to print it. */
package org.bukkit.util;

public final class CachedServerIcon {
    private final String source;

    public CachedServerIcon(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return source;
    }
}
