/*
 * Runs end-to-end checks of the built backend and proxy jars. Each test clears or writes the
 * config file, sends standard output and error into one buffer, and builds a Network from jar
 * paths and flags. It then feeds the network command lines and asserts on the last reply, or on
 * how often a text appears in the captured output. The stop after each test shuts the network
 * down, so start must have run first.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The plug-ins' jobs, run through the stand-in network.
class NetworkTest {
    /**
     * These paths are relative to the tests module's working directory, so the packaged jars must
     * already exist in each module's target folder.
     */
    static final String BACKEND = "../backend/target/libertyvoicebans-backend-1.0.jar";
    static final String PROXY = "../proxy/target/libertyvoicebans-proxy-1.0.jar";
    static final Path CONFIG = Path.of("plugins/LibertyVoiceBans/config.yml");

    /**
     * Never reset, so count sees everything printed during a test, including output from before a
     * restart.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Network network;

    void start(String config, String... args) throws Exception {
        // Deleting first means a null config leaves no file, and the first test reads back the
        // file the backend then writes.
        Files.deleteIfExists(CONFIG);
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
        }
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Errors share the buffer, so logged SEVERE and ERROR lines can be counted too.
        System.setErr(System.out);
        network = new Network(args);
    }

    /**
     * Runs each line in order but returns only the reply to the last one, or null when no lines
     * are given.
     */
    String run(String... lines) throws Exception {
        String answer = null;
        for (String line : lines) {
            answer = network.run(line);
        }
        return answer;
    }

    String uuid(String joined) {
        // Returns the piece between the first and second " as ", so "a as b" yields "b"; a reply
        // without " as " throws ArrayIndexOutOfBoundsException.
        return joined.split(" as ")[1];
    }

    int count(String text) {
        // Quoting keeps § and brackets literal, and limit -1 keeps trailing empty pieces: "xAyA"
        // split on A gives three pieces, which is two hits.
        return out.toString(StandardCharsets.UTF_8).split(Pattern.quote(text), -1).length - 1;
    }

    @AfterEach
    void stop() throws Exception {
        run("stop");
    }

    @Test
    void backendWithTheShippedConfig() throws Exception {
        start(null, BACKEND);
        assertTrue(Files.readString(CONFIG).contains("mode: proxy"));
        String mute = "send alice MUTE " + uuid(run("join alice"));
        // Only the final talk is checked, so this shows that the first mute did not outlast the
        // quit and rejoin.
        assertEquals("delivered", run(mute, "talk alice", "quit alice", "join alice", "talk alice"));
        assertEquals("blocked", run(mute, "talk alice"));
        // Two warnings show that both talks right after a mute were blocked, including the one
        // hidden inside the earlier sequence.
        assertEquals(2, count("[to alice] §8[§cLibertyVoice"));
        assertEquals("delivered", run("stop", "talk alice"));
        assertEquals("delivered", run(mute, "talk alice"));
    }

    @Test
    void backendReadsItsConfigAndTakesValidProxyMessages() throws Exception {
        // &B comes out as §b, and with a 1-second cooldown the second immediate talk adds no
        // warning, while the talk after 1.1 s does.
        start("mode: Standalon\nmessages:\n  prefix: '&aP '\n  muted-warning: '&BW'\nsettings:\n  warning-cooldown: 1", BACKEND);
        String uuid = uuid(run("join bob", "join alice"));
        // A MUTE whose id is not a UUID is ignored, and so is a BAN, so alice still talks.
        assertEquals("delivered", run("send alice MUTE x", "send alice BAN " + uuid, "talk alice"));
        assertEquals("blocked", run("send alice MUTE " + uuid, "talk alice", "talk alice"));
        assertEquals(1, count("[to alice] §aP §bW"));
        Thread.sleep(1100);
        run("talk alice");
        assertEquals(2, count("[to alice] §aP §bW"));
        assertEquals("delivered", run("talk bob"));
        assertEquals("delivered", run("talk nobody"));
        assertEquals("delivered", run("send alice UNMUTE " + uuid, "talk alice"));
    }

    @Test
    void standaloneFollowsLibertyBans() throws Exception {
        start("mode: standalone", BACKEND);
        run("mute alice", "mute 127.0.0.2", "join alice", "join bob 127.0.0.2", "join carol");
        assertEquals("blocked", run("talk alice"));
        assertEquals("blocked", run("talk bob"));
        assertEquals("delivered", run("unmute alice", "talk alice"));
        assertEquals("blocked", run("mute carol 1", "talk carol"));
        // Sleeps long enough for the short mute to lapse.
        Thread.sleep(11_000);
        assertEquals("delivered", run("talk carol"));
    }

    @Test
    void proxyRelaysMutesToTheBackend() throws Exception {
        start(null, BACKEND, PROXY);
        String uuid = uuid(run("mute 127.0.0.2", "join bob 127.0.0.2", "join alice"));
        assertEquals("blocked", run("talk bob"));
        assertEquals("delivered", run("talk alice"));
        assertEquals("blocked", run("mute alice", "talk alice"));
        // The proxy takes the backend-bound UNMUTE itself, so alice stays blocked.
        assertEquals("handled by the proxy", run("send alice UNMUTE " + uuid));
        assertEquals("blocked", run("talk alice"));
        assertEquals("delivered", run("unmute alice", "talk alice"));
        run("mute alice 1");
        Thread.sleep(11_000);
        assertEquals("delivered", run("talk alice"));
        // Reflection reads the proxy's private set, which must be empty once the timed mute has
        // expired and bob, muted by address, has quit.
        Field muted = network.proxyPlugin.getClass().getDeclaredField("mutedPlayers");
        muted.setAccessible(true);
        run("quit bob");
        assertEquals(Set.of(), muted.get(network.proxyPlugin));
    }

    @Test
    void eachPartWithoutItsHostPlugin() throws Exception {
        start(null, "--without", "voicechat", BACKEND);
        assertEquals(1, count("SEVERE: Simple Voice Chat bulunamadı!"));
        run("stop");
        start("mode: standalone", "--without", "LibertyBans", BACKEND, PROXY);
        assertEquals(1, count("SEVERE: Standalone modu seçildi ama LibertyBans bulunamadı!"));
        // The buffer still holds the first start's output, so this count spans both starts.
        assertEquals(2, count("devre dışı bırakıldı"));
        assertEquals(1, count("ERROR libertyvoicebans - LibertyBans API bulunamadı!"));
        assertEquals("handled by the proxy", run("join alice", "send alice MUTE x"));
    }
}
