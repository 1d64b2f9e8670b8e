package ignis.configguard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VotiveConfigGuard — на пре-лонче проверяет JSON-конфиги в охраняемых каталогах
 * и отодвигает повреждённые в {@code <имя>.json.corrupted}, чтобы мод создал
 * файл заново.
 */
public final class VotiveConfigGuard implements PreLaunchEntrypoint {

    private static final Logger LOG = LoggerFactory.getLogger("VotiveConfigGuard");

    /** Каталоги в {@code config}, конфиги в которых мы охраняем. */
    private static final String[] GUARDED_DIRS = {
        "NoChatReports",
    };

    @Override
    public void onPreLaunch() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        for (String dirName : GUARDED_DIRS) {
            Path dir = configDir.resolve(dirName);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
                for (Path file : files) {
                    checkFile(file);
                }
            } catch (IOException e) {
                // A failure in one directory is logged and does not stop checking the other
                // guarded directories.
                LOG.warn("Не удалось прочитать каталог конфигов {}: {}", dir, e.toString());
            }
        }
    }

    /**
     * Отодвигаем конфиг, только если не сумели его прочитать или он не прошёл
     * структурную проверку.
     */
    private void checkFile(Path file) {
        // The glob also matches a directory named like "x.json"; skip such entries.
        if (!Files.isRegularFile(file)) {
            return;
        }
        String content;
        try {
            content = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unreadable content, including bytes that are not valid UTF-8, is quarantined the
            // same way as malformed JSON.
            content = null;
        }
        if (content != null && isValidJsonObject(content)) {
            return;
        }

        Path quarantine = file.resolveSibling(file.getFileName() + ".corrupted");
        try {
            // An older .corrupted copy is overwritten; without REPLACE_EXISTING the move would
            // fail and leave the broken file in place.
            Files.move(file, quarantine, StandardCopyOption.REPLACE_EXISTING);
            LOG.warn("Конфиг {} повреждён, отложен в {} — мод создаст файл заново.",
                file.getFileName(), quarantine.getFileName());
        } catch (IOException e) {
            LOG.error("Конфиг {} повреждён, но убрать его не вышло: {}", file, e.toString());
        }
    }

    /**
     * Структурная проверка: текст начинается с открывающей фигурной скобки,
     * заканчивается её закрывающей парой, скобки сбалансированы. Отлавливает
     * пустой файл и обрывок посреди записи.
     */
    static boolean isValidJsonObject(String s) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        boolean started = false;
        boolean finished = false;
        StringBuilder open = new StringBuilder(); // открытые скобки, по порядку

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                // The character after a backslash is consumed here, so \" does not end the string.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                } else if (c < 0x20) {
                    return false; // сырой управляющий символ в строке — не JSON
                }
                continue;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            // Once inside the object, the default branch accepts any character, so NUL padding
            // left by an interrupted write is caught only here.
            if (c == '\0') {
                return false;
            }
            // Anything but whitespace after the root object closes is rejected, so "{}{}" or "{}
            // x" fails.
            if (finished) {
                return false; // корневой объект уже закрыт — после него лишнее
            }
            switch (c) {
                case '"' -> {
                    if (!started) {
                        return false; // строка до открывающей скобки — не объект
                    }
                    inString = true;
                }
                case '{', '[' -> {
                    if (!started) {
                        if (c != '{') {
                            return false;
                        }
                        started = true;
                    }
                    open.append(c);
                    depth++;
                }
                case '}', ']' -> {
                    // A closing bracket with no opener drops depth below zero, and one of the other
                    // kind does not match the last opener; reject either at once.
                    if (--depth < 0 || open.charAt(depth) != (c == '}' ? '{' : '[')) {
                        return false;
                    }
                    open.setLength(depth);
                    if (depth == 0) {
                        finished = true;
                    }
                }
                // Values between brackets are not validated; only the bracket structure is.
                default -> {
                    if (!started) {
                        return false; // значение до открывающей скобки — не объект
                    }
                }
            }
        }
        // An unterminated string or an unclosed bracket means the file was cut off mid-write, so
        // it fails even if the text so far was well-formed.
        return started && finished && !inString && depth == 0;
    }
}
