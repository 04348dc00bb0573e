/*
 * Pairs a string id with a segment id as two Integer fields, set by constructor or setters with no
 * checks, so either may be null.
 */
package fr.obdenia.qdag.partitionner.entities;

public class StringEntry {
    Integer string_id,segment_id;

    public StringEntry(Integer string_id, Integer segment_id) {
        this.string_id = string_id;
        this.segment_id = segment_id;
    }

    public Integer getString_id() {
        return string_id;
    }

    public void setString_id(Integer string_id) {
        this.string_id = string_id;
    }

    public Integer getSegment_id() {
        return segment_id;
    }

    public void setSegment_id(Integer segment_id) {
        this.segment_id = segment_id;
    }
}
