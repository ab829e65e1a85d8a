/*
 * Checks that a program loaded by Sense4LibExample can then be run by Sense4Demo on the same key
 * storage. freshKey empties that storage so the run starts from a blank key. run captures what a
 * program prints. The two programs must run in this order, because the demo executes the file that
 * the example wrote.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

public class Sense4DemoTest {
    /** Removes the stand-in key's storage folder (the build points SENSE4_KEY_DIR at the tests' own). */
    static void freshKey() throws IOException {
        Path dir = Path.of(System.getenv("SENSE4_KEY_DIR"));
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // The reverse path order deletes children before their parent directories, because
                // File.delete cannot remove a directory that is not empty.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static String run(Runnable program) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The buffer uses autoflush and UTF-8, so the Chinese labels in the demo's output can be
        // matched. The finally block restores the real stdout even if the program throws.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void demoRunsTheProgramThatSense4LibLoaded() throws IOException {
        freshKey();
        String loaded = run(() -> Sense4LibExample.main(new String[0]));
        assertTrue(loaded.contains("write program successed! \nexecute device successed! \n01 02 03 04"), loaded);
        String printed = run(() -> Sense4Demo.main(new String[0]));
        assertTrue(printed.contains("enum device successed!"), printed);
        assertTrue(printed.contains("open device successed!"), printed);
        // The demo is expected to carry on past this licence failure and still execute its
        // program.
        assertTrue(printed.contains("get license failed! 0x00000202"), printed);
        assertTrue(printed.contains("execute device successed!"), printed);
        assertTrue(printed.contains("输入数据：\n01 02 03 04 05 06 07 08 09 \n执行结果：\n01 02 03 04 05 06 07 08 09"), printed);
    }
}
