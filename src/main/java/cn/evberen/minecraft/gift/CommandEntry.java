/*
 * An immutable pair of a CommandRunner target and a command string, both stored as given without
 * checks.
 */
package cn.evberen.minecraft.gift;

public final class CommandEntry {
    private final CommandRunner target;
    private final String command;

    public CommandEntry(CommandRunner target, String command) {
        this.target= target;
        this.command= command;
    }

    public CommandRunner getTarget() {
        return target;
    }

    public String getCommand() {
        return command;
    }
}
