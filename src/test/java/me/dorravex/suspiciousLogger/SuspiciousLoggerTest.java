/*
 * Loads the plug-in compiled into target/classes into a StandInServer rooted in a fresh temporary
 * folder. It then checks, through everything the server prints and the files left in
 * plugins/SuspiciousLogger, that commands are matched, logged, announced and paged in the GUI. A
 * test may seed config.yml or suspicious-log.txt with write. It must then call run, because stop
 * uses the server that run creates. It can read the log through log(), which stops the server
 * first so that queued asynchronous writes have landed.
 */
package me.dorravex.suspiciousLogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuspiciousLoggerTest {
    @TempDir
    Path dir;
    /**
     * Collects all server output; run returns it as text, and some tests reset it so they assert
     * only on what follows.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;

    /** Writes a file into the plug-in's data folder before it loads. */
    void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve("plugins/SuspiciousLogger"));
        Files.writeString(dir.resolve("plugins/SuspiciousLogger/" + name), text);
    }

    /** Loads the built plug-in as the stand-in server loads a jar, then feeds it input lines. */
    String run(String... lines) throws Exception {
        // Autoflush keeps output current after each line, and the constructor also points Bukkit's
        // static calls at this server.
        server = new StandInServer(dir.toFile(), new PrintStream(output, true));
        server.load(new File("target/classes").toURI().toURL());
        for (String line : lines) server.handle(line);
        return output.toString();
    }

    /** Stopping waits for the queued file writes. */
    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    String log() throws Exception {
        stop();
        return Files.readString(dir.resolve("plugins/SuspiciousLogger/suspicious-log.txt"));
    }

    String steve() {
        return server.getPlayer("Steve").getUniqueId().toString();
    }

    @Test
    void startWritesDefaultConfigAndLoadsLogNewestFirst() throws Exception {
        // The two-field line is expected to be dropped and the pipe inside "say a|b" to stay part
        // of the command, so two entries load and the file's last line shows first.
        write("suspicious-log.txt", "t1|u1|Alex|op|op Alex\nbroken|line\nt2|u2|Bob|say*|say a|b\n");
        String out = run("join Steve op", "Steve: /logs");
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(dir.resolve("plugins/SuspiciousLogger/config.yml")));
        assertTrue(out.contains("  0 PAPER /say a|b | Player: Bob | UUID: u2 | Pattern: say* | Time: t2\n  1 PAPER /op Alex"), out);
        assertTrue(out.contains("Cached logs mapped: 2"), out);
    }

    @Test
    void playerCommandMatchingPatternIsLogged() throws Exception {
        run("join Steve", "Steve: /op Steve", "Steve: /help");
        // A log line is time, UUID, name, matched pattern and the command without its slash; /help
        // matches no pattern and adds nothing.
        assertTrue(log().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|" + steve() + "\\|Steve\\|op\\|op Steve\n"));
    }

    @Test
    void consoleCommandIsLogged() throws Exception {
        run("gamemode creative Steve");
        assertTrue(log().endsWith("|CONSOLE|Console|gamemode|gamemode creative Steve\n"));
    }

    @Test
    void consoleCommandIsNotLoggedWhenLogConsoleIsFalse() throws Exception {
        write("config.yml", "log-console: false\n");
        run("op Steve");
        // Stopping first lets any queued write finish, so an absent file shows that nothing was
        // logged.
        stop();
        assertFalse(Files.exists(dir.resolve("plugins/SuspiciousLogger/suspicious-log.txt")));
    }

    @Test
    void alertsReachOpsAndConsoleOnly() throws Exception {
        String out = run("join Steve op", "join Alex", "Alex: /deop Alex");
        // Only Steve joined as op, so Steve and the console get the alert while Alex, who ran the
        // command, does not.
        assertTrue(out.contains("[Steve] [SuspiciousLogger] Alex ran: /deop Alex"), out);
        assertTrue(out.contains("[console] [SuspiciousLogger] Alex ran: /deop Alex"), out);
        assertFalse(out.contains("[Alex] [SuspiciousLogger]"), out);
    }

    @Test
    void noAlertsWhenBroadcastAlertsIsFalse() throws Exception {
        write("config.yml", "broadcast-alerts: false\n");
        assertFalse(run("join Steve op", "Steve: /op Steve", "op Steve").contains("ran:"));
    }

    @Test
    void logsOpensGuiForOpsOnly() throws Exception {
        String out = run("join Steve op", "join Alex", "Steve: /give Steve dirt", "Steve: /logs", "Alex: /logs", "logs");
        // Slot 49 holds the page-info book; the Time lore is checked only as far as the leading
        // "20" of the year.
        assertTrue(out.contains("[Steve] opened Suspicious Logs - Page 1/1\n  0 PAPER /give Steve dirt | Player: Steve | UUID: "
                + steve() + " | Pattern: give | Time: 20"), out);
        assertTrue(out.contains("  49 BOOK Page 1 of 1 | Cached logs mapped: 1\n"), out);
        assertTrue(out.contains("[Alex] You lack permission to view logs."), out);
        assertTrue(out.contains("[console] Only players can open the GUI."), out);
    }

    @Test
    void arrowsTurnPagesAndEveryClickIsCancelled() throws Exception {
        run("join Steve op");
        // 46 entries overflow the 45 entry slots 0 to 44, so the list needs two pages: newest
        // first, page 1 runs from /op 45 down to /op 1 and page 2 holds only /op 0.
        for (int i = 0; i < 46; i++) server.handle("Steve: /op " + i);
        server.handle("Steve: /logs");
        assertTrue(server.click(server.getPlayer("Steve"), 53).isCancelled());
        assertTrue(output.toString().contains("opened Suspicious Logs - Page 2/2\n  0 PAPER /op 0 |"));
        assertTrue(output.toString().endsWith("  45 ARROW Previous Page\n  49 BOOK Page 2 of 2 | Cached logs mapped: 46\n"));
        output.reset();
        server.handle("click Steve 45");
        assertTrue(output.toString().contains("opened Suspicious Logs - Page 1/2\n  0 PAPER /op 45 |"));
        output.reset();
        // Clicking an entry is cancelled too but reopens nothing, so no output follows.
        assertTrue(server.click(server.getPlayer("Steve"), 0).isCancelled());
        assertEquals("", output.toString());
    }

    @Test
    void logsClearEmptiesGuiAndFile() throws Exception {
        // The console passes the permission check that non-op Alex fails, and clearing leaves an
        // empty file rather than removing it.
        String out = run("join Steve op", "join Alex", "Steve: /op Alex", "Alex: /logs clear", "Steve: /logs foo", "logs clear", "Steve: /logs");
        assertTrue(out.contains("[Alex] You lack permission to clear logs."), out);
        assertTrue(out.contains("[Steve] Unknown subcommand. Use /logs or /logs clear."), out);
        assertTrue(out.contains("[console] Suspicious logs successfully cleared."), out);
        assertTrue(out.endsWith("Cached logs mapped: 0\n"), out);
        assertEquals("", log());
    }

    @Test
    void tabOffersClearToOpsOnly() throws Exception {
        String out = run("join Steve op", "join Alex", "tab Steve logs cl", "tab Steve logs x", "tab Alex logs cl");
        // Completion follows the last argument: "cl" gives clear, "x" gives nothing, and a non-op
        // gets nothing.
        assertTrue(out.endsWith("[Steve] tab: [clear]\n[Steve] tab: []\n[Alex] tab: []\n"), out);
    }

    @Test
    void patternsMatchFirstWordCaseInsensitivelyInConfigOrder() throws Exception {
        write("config.yml", "suspicious-commands: [GameMode, Ban*, banip, op]\n");
        // GAMEMODE hits GameMode, banip hits Ban* before the later banip pattern, and unban and
        // opx miss because the whole first word must match from its start. "op ban" hits op, and
        // the log keeps the config's spelling.
        run("join Steve", "Steve: /GAMEMODE 1", "Steve: /banip x", "Steve: /unban x", "Steve: /opx", "Steve: /op ban");
        assertTrue(log().matches("\\S+ \\S+\\|GameMode\\|GAMEMODE 1\n\\S+ \\S+\\|Ban\\*\\|banip x\n\\S+ \\S+\\|op\\|op ban\n"));
    }

    @Test
    void maxMemoryEntriesKeepsNewestOnLoadAndOnAdd() throws Exception {
        write("config.yml", "max-memory-entries: 2\n");
        write("suspicious-log.txt", "t1|u|A|op|op 1\nt2|u|A|op|op 2\nt3|u|A|op|op 3\n");
        // With a limit of 2, loading keeps t3 and t2 and drops t1; adding /op 4 later pushes out
        // t2, leaving /op 4 and /op 3.
        assertTrue(run("join Steve op", "Steve: /logs").contains("  0 PAPER /op 3 | Player: A | UUID: u | Pattern: op | Time: t3\n  1 PAPER /op 2 |"));
        assertTrue(output.toString().contains("Cached logs mapped: 2"));
        output.reset();
        server.handle("Steve: /op 4");
        server.handle("Steve: /logs");
        assertTrue(output.toString().contains("  0 PAPER /op 4 |"));
        assertTrue(output.toString().contains("  1 PAPER /op 3 |"));
        assertTrue(output.toString().contains("Cached logs mapped: 2"));
    }
}
