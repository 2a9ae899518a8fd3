/*
 * Converts a reward command to and from a single text form, "[MCXPAY_EXEC:TARGET] command", so the
 * command's target survives being stored as a plain string. encode writes that form, and decode
 * reads it back into a DecodedCommand. Text that does not fit the form decodes as a console
 * command with the text unchanged.
 */
package cn.evberen.minecraft.delivery;

import cn.evberen.minecraft.gift.CommandEntry;
import cn.evberen.minecraft.gift.CommandRunner;

public final class CommandParser {
    private static final String PREFIX = "[MCXPAY_EXEC:";

    private CommandParser() {
    }

    public static String encode(CommandEntry entry) {
        return PREFIX + entry.getTarget().name() + "] " + entry.getCommand();
    }

    public static DecodedCommand decode(String raw) {
        if (raw == null || !raw.startsWith(PREFIX)) {
            return new DecodedCommand(CommandRunner.CONSOLE, raw);
        }
        // Searches for "] " only after the 13-character prefix. If it is not found, indexOf gives
        // -1; if the target is empty, as in "[MCXPAY_EXEC:] say hi", the marker equals 13. Both
        // cases fall back to console with the raw text.
        int marker = raw.indexOf("] ", PREFIX.length());
        if (marker <= PREFIX.length()) {
            return new DecodedCommand(CommandRunner.CONSOLE, raw);
        }
        String target = raw.substring(PREFIX.length(), marker);
        // +2 skips the "] " separator; the target text is handed to CommandRunner.parse.
        return new DecodedCommand(CommandRunner.parse(target),
                raw.substring(marker + 2));
    }

    public static final class DecodedCommand {
        private final CommandRunner target;
        private final String command;

        private DecodedCommand(CommandRunner target, String command) {
            this.target = target;
            this.command = command;
        }

        public CommandRunner getTarget() {
            return target;
        }

        public String getCommand() {
            return command;
        }
    }
}
