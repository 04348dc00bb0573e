/*
 * Bundles two maps from string keys to integers, a segment map and a datastar map. The constructor
 * and setters keep the given maps themselves, not copies, so later caller changes show through the
 * getters.
 */
package fr.obdenia.qdag.partitionner.entities;

import java.util.Map;

public class SegmentStatistics {

    Map<String,Integer> segment_map;
    Map<String,Integer> datastar_map;

    public SegmentStatistics(Map<String, Integer> segment_map, Map<String, Integer> datastar_map) {
        this.segment_map = segment_map;
        this.datastar_map = datastar_map;
    }

    public Map<String, Integer> getSegment_map() {
        return segment_map;
    }

    public void setSegment_map(Map<String, Integer> segment_map) {
        this.segment_map = segment_map;
    }

    public Map<String, Integer> getDatastar_map() {
        return datastar_map;
    }

    public void setDatastar_map(Map<String, Integer> datastar_map) {
        this.datastar_map = datastar_map;
    }
}
