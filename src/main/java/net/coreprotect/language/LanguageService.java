/*
 * Holds the texts of the configured language. English is built into Phrase; another language is
 * read from language/<code>.yml in the data folder, one "PHRASE_NAME: text" line per phrase ('#'
 * starts a comment, surrounding quotes are dropped). A translated text is kept only when it has
 * the same {n} placeholders and the same number of {a|b} choice groups as the English one;
 * anything else falls back to English. Loading never throws and replaces the texts in one step.
 */
package net.coreprotect.language;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LanguageService {
    private static final Pattern LANGUAGE_CODE = Pattern.compile("[a-z]{2,3}([_-][a-z0-9]{2,8})?");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");
    private static final Pattern CHOICE = Pattern.compile("\\{[^{}]*\\|[^{}]*}");

    private static volatile Map<Phrase, String> texts = Map.of();

    private LanguageService() {
    }

    /** The current text of a phrase: its translation when one is loaded, else English. */
    public static String text(Phrase phrase) {
        return texts.getOrDefault(phrase, phrase.defaultText());
    }

    public static void loadLocal(Path dataFolder, String language, Logger logger) {
        Path file = languageFile(dataFolder, language, logger);
        if (file == null || !Files.isRegularFile(file)) {
            texts = Map.of();
            return;
        }
        Map<Phrase, String> loaded = new EnumMap<>(Phrase.class);
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                int colon = trimmed.indexOf(':');
                if (trimmed.isEmpty() || trimmed.startsWith("#") || colon < 0) {
                    continue;
                }
                String key = trimmed.substring(0, colon).trim().toUpperCase(Locale.ROOT);
                String value = unquote(trimmed.substring(colon + 1).trim());
                Phrase phrase = phraseNamed(key);
                if (phrase == null || !sameShape(phrase.defaultText(), value)) {
                    logger.warning("Ignoring language entry " + key + " in " + file.getFileName());
                    continue;
                }
                loaded.put(phrase, value);
            }
        } catch (IOException | RuntimeException e) {
            logger.warning("Unable to read language file " + file + ": " + e.getMessage());
            texts = Map.of();
            return;
        }
        texts = loaded;
    }

    /**
     * No translation service is known, so nothing is fetched: for a language other than English
     * with no file yet, the English texts are written to that file for the server owner to
     * translate, and loaded.
     */
    public static void translateIfNeeded(Path dataFolder, String language, Logger logger) {
        Path file = languageFile(dataFolder, language, logger);
        if (file == null || Files.exists(file)) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("# CoreProtect texts for language \"" + file.getFileName().toString().replace(".yml", "") + "\".");
        lines.add("# Translate the quoted texts; keep every {n} placeholder and {a|b} choice group.");
        for (Phrase phrase : Phrase.values()) {
            lines.add(phrase.name() + ": \"" + phrase.defaultText() + "\"");
        }
        try {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), "language", ".tmp");
            Files.write(temp, lines, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            loadLocal(dataFolder, language, logger);
        } catch (IOException | RuntimeException e) {
            logger.warning("Unable to write language file " + file + ": " + e.getMessage());
        }
    }

    /** The file of a language other than English, or null for English or an invalid code. */
    private static Path languageFile(Path dataFolder, String language, Logger logger) {
        String code = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
        if (code.isEmpty() || code.equals("en") || code.startsWith("en_") || code.startsWith("en-")) {
            return null;
        }
        if (!LANGUAGE_CODE.matcher(code).matches()) {
            logger.warning("Invalid language \"" + language + "\"; using English");
            return null;
        }
        return dataFolder.resolve("language").resolve(code + ".yml");
    }

    private static Phrase phraseNamed(String key) {
        try {
            return Phrase.valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static boolean sameShape(String english, String translated) {
        return placeholders(english).equals(placeholders(translated)) && choices(english) == choices(translated);
    }

    private static TreeSet<String> placeholders(String text) {
        TreeSet<String> found = new TreeSet<>();
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    private static int choices(String text) {
        int count = 0;
        Matcher matcher = CHOICE.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
