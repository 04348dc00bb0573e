/*
 * Assembles an output string from pieces keyed by integer position. Each piece ends in '|', and
 * pieces are kept in position order whatever order they arrive in. positions maps each key to the
 * character offset of its piece.
 */
package com.jaldabex.pqdag.structs;

import java.util.Map;
import java.util.TreeMap;

public class OutputString {
    StringBuilder StringValue =  new StringBuilder("");
    TreeMap<Integer, Integer> positions = new TreeMap<>();

    public OutputString() {
        this.StringValue = new StringBuilder("");
    }

    // Places subvalue in the output ordered by position, shifting the offsets of later entries
    public void addMapping(String subvalue, Integer position)
    {
        subvalue = new StringBuilder(String.valueOf(subvalue)).append("|").toString();
        if (positions.size() == 0 || positions.lastKey() < position) {
            this.StringValue.append(subvalue);
            positions.put(position, this.StringValue.length() - subvalue.length());
        } else {
            // Inserts before the nearest existing position at or above the new one, then shifts
            // later offsets. Example: adding "a" at 5 gives "a|" with {5:0}. Adding "b" at 2 then
            // inserts at offset 0, giving "b|a|" with {2:0,5:2}.
            Map.Entry<Integer, Integer> x = positions.ceilingEntry(position);
            this.StringValue.insert(x.getValue(), subvalue);
            positions.put(position, x.getValue());
            if (positions.size() > 0)
                updatePositions(subvalue.length(), position);
        }
    }

    void updatePositions(int shift, int position)
    {
        for (Map.Entry<Integer, Integer> x: positions.entrySet())
            if (x.getKey() > position)
                x.setValue(x.getValue() + shift);
    }

    public String getStringValue() {
        return this.StringValue.toString();
    }
}
