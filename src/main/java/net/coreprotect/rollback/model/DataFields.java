/*
 * Parses a space-separated list of key=value tokens into fixed named fields, leaving each absent
 * key null. Unknown keys are dropped, and the interaction type accepts either of two key names.
 */
package net.coreprotect.rollback.model;

import java.util.HashMap;
import java.util.Map;

public final class DataFields {

    public final String type;
    public final String blockData;
    public final String replacedType;
    public final String replacedBlockData;
    public final String interactionType;
    public final String interactionRoot;
    public final String tier;
    public final String rotation;
    public final String fluidLevel;

    private DataFields(String type, String blockData, String replacedType, String replacedBlockData, String interactionType, String interactionRoot, String tier, String rotation, String fluidLevel) {
        this.type = type;
        this.blockData = blockData;
        this.replacedType = replacedType;
        this.replacedBlockData = replacedBlockData;
        this.interactionType = interactionType;
        this.interactionRoot = interactionRoot;
        this.tier = tier;
        this.rotation = rotation;
        this.fluidLevel = fluidLevel;
    }

    /**
     * Null or blank input yields an instance with every field null, never a null result.
     */
    public static DataFields parse(String dataRaw) {
        if (dataRaw == null || dataRaw.isBlank()) {
            return new DataFields(null, null, null, null, null, null, null, null, null);
        }

        Map<String, String> map = new HashMap<>();
        for (String part : dataRaw.split(" ")) {
            int i = part.indexOf('=');
            // Key and value must both be non-empty, so "=x" and "type=" are skipped. Only the
            // first '=' splits, so "a=b=c" gives key a and value b=c. A repeated key keeps its
            // last value.
            if (i > 0 && i < part.length() - 1) {
                map.put(part.substring(0, i), part.substring(i + 1));
            }
        }
        String interactionType = map.get("interaction_type");
        // interaction_type wins when both it and interaction are present.
        if (interactionType == null) {
            interactionType = map.get("interaction");
        }
        return new DataFields(
            map.get("type"),
            map.get("block_data"),
            map.get("replaced_type"),
            map.get("replaced_block_data"),
            interactionType,
            map.get("interaction_root"),
            map.get("tier"),
            map.get("rotation"),
            map.get("fluid_level")
        );
    }
}
