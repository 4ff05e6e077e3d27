/*
 * Stand-in for the Hytale server API (not the real server): a chat message built from text parts
 * with colour, style and links. getText gives the plain text a reader would see.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Message {
    private static final Pattern JSON_TEXT = Pattern.compile("\\s*\\{\\s*\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*}\\s*");

    private final FormattedMessage formatted;

    private Message(FormattedMessage formatted) {
        this.formatted = formatted;
    }

    public static Message empty() {
        return raw("");
    }

    public static Message raw(String text) {
        FormattedMessage formatted = new FormattedMessage();
        formatted.rawText = text;
        return new Message(formatted);
    }

    /** Reads a message written as JSON, {"text": "..."}; anything else is refused. */
    public static Message parse(String json) {
        Matcher matcher = JSON_TEXT.matcher(json);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a JSON message: " + json);
        }
        return raw(matcher.group(1).replaceAll("\\\\(.)", "$1"));
    }

    public static Message join(Message... messages) {
        Message joined = empty();
        for (Message message : messages) {
            joined.formatted.children.add(message.formatted);
        }
        return joined;
    }

    public FormattedMessage getFormattedMessage() {
        return formatted;
    }

    public Message color(String color) {
        formatted.color = color;
        return this;
    }

    public Message link(String link) {
        formatted.link = link;
        return this;
    }

    public Message bold(boolean bold) {
        formatted.bold = bold;
        return this;
    }

    public Message italic(boolean italic) {
        formatted.italic = italic;
        return this;
    }

    public Message monospace(boolean monospace) {
        formatted.monospace = monospace;
        return this;
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        append(formatted, text);
        return text.toString();
    }

    private static void append(FormattedMessage part, StringBuilder text) {
        if (part.rawText != null) {
            text.append(part.rawText);
        }
        part.children.forEach(child -> append(child, text));
    }

    @Override
    public String toString() {
        return getText();
    }
}
