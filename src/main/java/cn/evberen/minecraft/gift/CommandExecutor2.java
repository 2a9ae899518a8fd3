package cn.evberen.minecraft.gift;

import java.util.Locale;

// Who runs a reward command: the console, the player, or the player with operator rights for that command only.
public enum CommandExecutor2 {
    CONSOLE,
    PLAYER,
    OP;

    // No executor means the console; unknown text is rejected so that it never runs with other rights.
    public static CommandExecutor2 parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return CONSOLE;
        }
        String name= value.trim().toUpperCase(Locale.ROOT);
        for (CommandExecutor2 executor : values()) {
            if (executor.name().equals(name)) {
                return executor;
            }
        }
        throw new IllegalArgumentException("executor 仅支持 console、player 或 op: " + value);
    }
}
