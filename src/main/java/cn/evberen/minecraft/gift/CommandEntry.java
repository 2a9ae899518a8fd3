package cn.evberen.minecraft.gift;

public final class CommandEntry {
    private final CommandExecutor2 target;
    private final String command;

    public CommandEntry(CommandExecutor2 target, String command) {
        this.target= target;
        this.command= command;
    }

    public CommandExecutor2 getTarget() {
        return target;
    }

    public String getCommand() {
        return command;
    }
}
