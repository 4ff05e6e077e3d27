/*
 * Stand-in for the Hytale server API (not the real server): the wire form of a chat message: its
 * text, style and child parts.
 */
package com.hypixel.hytale.protocol;

import java.util.ArrayList;
import java.util.List;

public final class FormattedMessage {
    public String rawText;
    public String color;
    public String link;
    public Boolean bold;
    public Boolean italic;
    public Boolean monospace;
    public Boolean underlined;
    public List<FormattedMessage> children = new ArrayList<>();
}
