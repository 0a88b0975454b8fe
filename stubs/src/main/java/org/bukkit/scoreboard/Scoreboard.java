/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. Prints as what a player sees of it. */
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;

public class Scoreboard {
    private final List<Objective> objectives = new ArrayList<>();

    public Objective registerNewObjective(String name, String criteria) {
        Objective objective = new Objective();
        objectives.add(objective);
        return objective;
    }

    @Override
    public String toString() {
        return objectives.toString();
    }
}
