/* The action bar for a v1_8_R2 server: the same as v1_12_R1's. */
package me.Peltador.Lockdown.command.v1_8_R2;

public class ActionBar extends me.Peltador.Lockdown.command.v1_12_R1.ActionBar {
    public ActionBar(String text) {
        super(text);
    }
}
