package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommandRunner {
    String run(String cmd) throws IOException, InterruptedException {
        // exec splits cmd on whitespace and runs it without a shell, so quotes and pipes are not
        // interpreted.
        Process process = Runtime.getRuntime().exec(cmd);
        process.waitFor();
        String result = readOutput(process);
        return result;
    }

    static String readOutput(Process process) throws IOException {
        try (InputStream input = process.getInputStream()) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[32];
            int len;
            while ((len = input.read(buffer, 0, buffer.length)) >= 0) {
                result.write(buffer, 0, len);
            }
            // Bytes decode with the platform default charset; only standard output is collected.
            return result.toString();
        }
    }
}
