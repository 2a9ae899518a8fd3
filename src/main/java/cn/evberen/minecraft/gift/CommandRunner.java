package cn.evberen.minecraft.gift;

import java.util.Locale;

// Who runs a reward command: the console, the player, or the player with operator rights for that command only.
public enum CommandRunner {
    CONSOLE,
    PLAYER,
    OP;

    // No executor, or text that names none, means the console, so it never runs with other rights.
    public static CommandRunner parse(String value) {
        String name= value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        for (CommandRunner runner : values()) {
            if (runner.name().equals(name)) {
                return runner;
            }
        }
        return CONSOLE;
    }
}
