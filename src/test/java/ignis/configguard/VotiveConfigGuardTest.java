/*
 * Tests the NoChatReports config guard in two ways: end to end through the loader's main, and by
 * calling its JSON-object check directly. The first test fills a game folder with sound,
 * truncated, empty, non-UTF-8 and directory entries and runs pre-launch. It then checks that the
 * broken regular files are renamed with a .corrupted suffix and that files outside NoChatReports
 * stay unchanged.
 */
package ignis.configguard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VotiveConfigGuardTest {

    /** Запуск через main заглушки, как игра: fabric.mod.json читается, охранник вызывается. */
    @Test
    void preLaunchQuarantinesDamagedConfigs(@TempDir Path game, @TempDir Path bareGame) throws Exception {
        Path config = game.resolve("config");
        Path dir = Files.createDirectories(config.resolve("NoChatReports"));
        // The closing brace inside a string value must not count as structure, so this file stays
        // in place with its exact bytes.
        byte[] sound = "{ \"a\": [1, {\"b\": \"}\"}] }\n".getBytes();
        Files.write(dir.resolve("sound.json"), sound);
        Files.writeString(dir.resolve("cut.json"), "{\"a\": \"b");
        Files.writeString(dir.resolve("empty.json"), "");
        // A quarantine copy that already exists is replaced: after the run it holds the empty
        // file's content, not this text.
        Files.writeString(dir.resolve("empty.json.corrupted"), "older copy");
        // A byte that is not valid UTF-8 must lead to quarantine like the other damaged files.
        Files.write(dir.resolve("latin1.json"), new byte[] {'{', (byte) 0xFF, '}'});
        // A directory with a .json name is left in place.
        Files.createDirectory(dir.resolve("x.json"));
        Files.writeString(config.resolve("other.json"), "{");

        FabricLoader.main(new String[] {"--gameDir", game.toString()});

        assertArrayEquals(sound, Files.readAllBytes(dir.resolve("sound.json")));
        for (String name : new String[] {"cut.json", "empty.json", "latin1.json"}) {
            assertFalse(Files.exists(dir.resolve(name)), name);
            assertTrue(Files.exists(dir.resolve(name + ".corrupted")), name);
        }
        assertEquals("", Files.readString(dir.resolve("empty.json.corrupted")));
        assertTrue(Files.isDirectory(dir.resolve("x.json")));
        assertEquals("{", Files.readString(config.resolve("other.json")));

        // Без каталога NoChatReports запуск проходит молча.
        FabricLoader.main(new String[] {"--gameDir", bareGame.toString()});
    }

    @Test
    void structuralRule() {
        for (String ok : new String[] {"{}", " \n{\"a\": {\"b\": [1, [2], {}]}} \n",
            "{\"q\": \"say \\\"}{\\\" [\"}"}) {
            assertTrue(VotiveConfigGuard.isValidJsonObject(ok), ok);
        }
        // Rejected cases include empty text, an unclosed string or object, trailing NULs or other
        // content, and a top-level array or string. So are a raw newline inside a string and
        // mismatched brackets.
        for (String bad : new String[] {"", "{\"a\": \"b", "{\"a\": {}", "{}\0\0", "{}{}", "{} x",
            "[]", "}{", "{\"a\": \"b\nc\"}", "x{}", "\"x\"{}",
            "{\"a\": [1}]"}) {
            assertFalse(VotiveConfigGuard.isValidJsonObject(bad), bad);
        }
    }
}
