/*
 * Converts plain strings that use legacy '&' or section-sign format codes into Hytale Message
 * objects. Text that looks like JSON is first tried with Message.parse. Otherwise '&' codes are
 * rewritten to the section sign; text with no section sign becomes one raw Message. Anything else
 * goes to fromLegacy, which splits it into styled segments and tracks colour and style in a State
 * that flush applies to each segment before all are joined.
 */
package net.coreprotect.hytale;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

public final class HytaleMessageAdapter {
  private static final char COLOR_CHAR = '\u00A7';
  private static final char ALT_COLOR_CHAR = '&';

  private HytaleMessageAdapter() {
  }

  public static Message toMessage(String message) {
    if (message == null || message.isEmpty()) {
      return Message.empty();
    }
    String trimmed = message.trim();
    // The check uses the trimmed text, but the original untrimmed text is what gets parsed.
    if (trimmed.startsWith("{")) {
      // Leave JSON-formatted messages intact and allow parser to validate.
      try {
        return Message.parse(message);
      }
      catch (Exception ignored) {
        // Fall through to legacy parsing.
      }
    }
    message = translateColorCodes(message);
    if (message.indexOf(COLOR_CHAR) == -1) {
      return Message.raw(message);
    }
    return fromLegacy(message);
  }

  /**
   * Only pairs whose second character is a recognized code are rewritten, and the code is
   * lowercased: "&Ahi" becomes "§ahi". "&&a" becomes "&§a", because scanning continues at the
   * second '&'.
   */
  public static String translateColorCodes(String text) {
    if (text == null) {
      return null;
    }
    char[] output = text.toCharArray();
    // The loop stops one short of the end, so a trailing '&' is kept as is.
    for (int i = 0; i < output.length - 1; i++) {
      if (output[i] == ALT_COLOR_CHAR && isColorCode(output[i + 1])) {
        output[i] = COLOR_CHAR;
        output[i + 1] = Character.toLowerCase(output[i + 1]);
      }
    }
    return new String(output);
  }

  private static boolean isColorCode(char code) {
    return (code >= '0' && code <= '9') || (code >= 'a' && code <= 'f') || (code >= 'A' && code <= 'F')
        || "KkLlMmNnOoRrXx".indexOf(code) >= 0;
  }

  /**
   * Example: "§cRed §lBold" sets red, buffers "Red ", flushes it in red when "§l" arrives, sets
   * bold, and flushes "Bold" as red and bold at the end, joining two parts.
   */
  private static Message fromLegacy(String message) {
    List<Message> parts = new ArrayList<>();
    StringBuilder buffer = new StringBuilder();
    State state = new State();

    for (int i = 0; i < message.length(); i++) {
      char c = message.charAt(i);
      // A section sign in the last position has no code after it, so it is appended as literal
      // text.
      if (c == COLOR_CHAR && i + 1 < message.length()) {
        // Flushing before the code is applied keeps the earlier text in the old style.
        flush(parts, buffer, state);
        char code = Character.toLowerCase(message.charAt(++i));
        if (!applyFormatCode(state, code)) {
          // Codes this method does not handle, such as k, m or x, stay in the text as a section
          // sign plus the lowercased code.
          buffer.append(COLOR_CHAR).append(code);
        }
        continue;
      }
      buffer.append(c);
    }

    flush(parts, buffer, state);
    // The parts list is empty when the input holds only codes, such as "§c".
    if (parts.isEmpty()) {
      return Message.raw("");
    }
    return Message.join(parts.toArray(Message[]::new));
  }

  /**
   * Returns at once on an empty buffer, so back-to-back codes never create empty segments.
   * Underline is set directly on the formatted message.
   */
  private static void flush(List<Message> parts, StringBuilder buffer, State state) {
    if (buffer.isEmpty()) {
      return;
    }
    Message msg = Message.raw(buffer.toString());
    if (state.color != null) {
      msg = msg.color(state.color);
    }
    if (state.bold) {
      msg = msg.bold(true);
    }
    if (state.italic) {
      msg = msg.italic(true);
    }
    if (state.monospace) {
      msg = msg.monospace(true);
    }
    if (state.underline) {
      FormattedMessage formatted = msg.getFormattedMessage();
      if (formatted != null) {
        formatted.underlined = Boolean.TRUE;
      }
    }
    parts.add(msg);
    buffer.setLength(0);
  }

  /**
   * Returns true when the code was consumed. setColor clears all styles, so "§l§c" gives colour
   * without bold, while "§c§l" gives both.
   */
  private static boolean applyFormatCode(State state, char code) {
    switch (code) {
      case '0' -> {
        return state.setColor("#000000");
      }
      case '1' -> {
        return state.setColor("#0000AA");
      }
      case '2' -> {
        return state.setColor("#00AA00");
      }
      case '3' -> {
        return state.setColor("#31b0e8");
      }
      case '4' -> {
        return state.setColor("#AA0000");
      }
      case '5' -> {
        return state.setColor("#AA00AA");
      }
      case '6' -> {
        return state.setColor("#FFAA00");
      }
      case '7' -> {
        return state.setColor("#AAAAAA");
      }
      case '8' -> {
        return state.setColor("#555555");
      }
      case '9' -> {
        return state.setColor("#5555FF");
      }
      case 'a' -> {
        return state.setColor("#55FF55");
      }
      case 'b' -> {
        return state.setColor("#55FFFF");
      }
      case 'c' -> {
        return state.setColor("#FF5555");
      }
      case 'd' -> {
        return state.setColor("#FF55FF");
      }
      case 'e' -> {
        return state.setColor("#FFFF55");
      }
      case 'f' -> {
        return state.setColor("#FFFFFF");
      }
      case 'l' -> {
        return state.setBold(true);
      }
      case 'n' -> {
        return state.setUnderline(true);
      }
      case 'o' -> {
        return state.setItalic(true);
      }
      case 'r' -> {
        state.reset();
        return true;
      }
      default -> {
        return false;
      }
    }
  }

  /**
   * Mutable style state, created fresh for each fromLegacy call and never shared between calls.
   */
  private static final class State {
    private String color;
    private boolean bold;
    private boolean italic;
    private boolean monospace;
    private boolean underline;

    boolean setColor(String color) {
      this.color = color;
      this.bold = false;
      this.italic = false;
      this.monospace = false;
      this.underline = false;
      return true;
    }

    boolean setBold(boolean value) {
      this.bold = value;
      return true;
    }

    boolean setItalic(boolean value) {
      this.italic = value;
      return true;
    }

    boolean setUnderline(boolean value) {
      this.underline = value;
      return true;
    }

    /**
     * After "§r" the colour is null, so later segments get no colour call at all.
     */
    void reset() {
      this.color = null;
      this.bold = false;
      this.italic = false;
      this.monospace = false;
      this.underline = false;
    }
  }
}
