/*
 * These tests run the console client end to end against the Server class, started once on a
 * background thread with a temporary storage folder. Each test types a script of lines into
 * System.in, captures what Client.main prints, and then checks the printed messages and the files
 * under storage. Each script ends with 4 so that Client.main returns. The storage folder is shared
 * by all tests, so each test logs in under its own name.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Client.main with typed lines against the stand-in server from stubs/.
 */
// A reply out of step leaves the client waiting on its socket, so a test fails after a while.
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ClientTest {

    /**
     * This is the first line of the menu, so counting its occurrences counts how many times the
     * menu was shown.
     */
    private static final String MENU = "1) Список файлов в облаке";

    /**
     * The field is static so that the single server started in startServer keeps its storage
     * across every test.
     */
    @TempDir
    static Path storage;

    /**
     * Each test gets a fresh folder for the local files it sends.
     */
    @TempDir
    Path local;

    @BeforeAll
    static void startServer() throws Exception {
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[] { storage.toString() });
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread lets the JVM exit even though Server.main never leaves its accept loop.
        server.setDaemon(true);
        server.start();

        // Wait until the server listens.
        for (int i = 0; ; i++) {
            // The probe connection closes at once, and the server treats it as a client that went
            // away.
            try(Socket socket = new Socket(Constants.HOST, Constants.PORT)) {
                return;
            }
            catch (ConnectException e) {
                // The loop makes 101 attempts 50 ms apart, about five seconds in all, then
                // rethrows the last ConnectException.
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * The finally block restores the real streams even if Client.main throws. Both directions use
     * UTF-8 so the Cyrillic messages compare correctly.
     */
    private static String run(String typed) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Client.main(new String[0]);
        }
        finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // This counts occurrences that do not overlap, for example text "abab" and part "ab": (4 -
        // 0) / 2 = 2.
        return (text.length() - text.replace(part, "").length()) / part.length();
    }

    @Test
    void loginSeesOnlyItsOwnFiles() throws Exception {
        // Boris's file sits in another login's folder, so anna's list must come back empty.
        Files.createDirectories(storage.resolve("boris"));
        Files.writeString(storage.resolve("boris").resolve("boris.txt"), "b");

        String printed = run("anna\n1\n4\n");

        assertTrue(printed.contains("У вас нет файлов в облаке"), printed);
    }

    @Test
    void sentFilesAreListedAndStored() throws Exception {
        Path first = Files.writeString(local.resolve("first.txt"), "первый");
        Path second = Files.write(local.resolve("second.bin"), new byte[] { 0, 1, 2, (byte) 255 });

        // Full paths are typed, and the server keeps only the last name part. The byte 255 checks
        // that binary content arrives unchanged.
        String printed = run("sender\n3\n" + first + "\n3\n" + second + "\n1\n4\n");

        assertEquals(2, count(printed, "Отправка файла.... Файл сохранён"), printed);
        // The server sorts the listing, which fixes this order.
        assertTrue(printed.contains("Список файлов:\n\tfirst.txt\n\tsecond.bin\n"), printed);
        assertArrayEquals(Files.readAllBytes(first), Files.readAllBytes(storage.resolve("sender/first.txt")));
        assertArrayEquals(Files.readAllBytes(second), Files.readAllBytes(storage.resolve("sender/second.bin")));
    }

    @Test
    void deleteAnswersForPresentAndMissingFiles() throws Exception {
        Path folder = Files.createDirectories(storage.resolve("deleter"));
        Files.writeString(folder.resolve("gone.txt"), "g");
        Files.writeString(folder.resolve("kept.txt"), "k");

        // The second delete of the same name must get the missing-file answer.
        String printed = run("deleter\n2\ngone.txt\n2\ngone.txt\n1\n4\n");

        assertTrue(printed.contains("Удаление файла.... Файл удалён"), printed);
        assertTrue(printed.contains("Удаление файла.... Такого файла нет"), printed);
        assertTrue(printed.contains("Список файлов:\n\tkept.txt\n"), printed);
        assertFalse(Files.exists(folder.resolve("gone.txt")));
    }

    @Test
    void missingPathAndFolderAreRefusedLocally() throws Exception {
        // Both a missing path and a folder must be refused before anything is sent. The four menus
        // are the first one, one after each refusal, and one after the listing.
        String printed = run("refused\n3\n" + local.resolve("missing.txt") + "\n3\n" + local + "\n1\n4\n");

        assertTrue(printed.contains("Введите имя существующего файла"), printed);
        assertTrue(printed.contains("Введите имя файла\n"), printed);
        assertEquals(4, count(printed, MENU), printed);
        assertTrue(printed.contains("У вас нет файлов в облаке"), printed);
    }

    @Test
    void otherNumberShowsMenuAgainAndFourEnds() throws Exception {
        // The login here is "exit". The unknown choice 7 only shows the menu a second time.
        String printed = run("exit\n7\n4\n");

        assertEquals(2, count(printed, MENU), printed);
    }
}
