/*
 * Holds an inclusive range of strings with its lowest and highest line numbers, and tests whether
 * a string falls within that range.
 */
package fr.obdenia.qdag.partitionner.entities;

public class IndexEntry {
    String lowest_string,highest_string;
    Integer lowest_lineNb,highest_lineNb;


    public IndexEntry(String lowest_string, String highest_string, Integer lowest_lineNb, Integer highest_lineNb) {
        this.lowest_string = lowest_string;
        this.highest_string = highest_string;
        this.lowest_lineNb = lowest_lineNb;
        this.highest_lineNb = highest_lineNb;
    }

    public String getLowest_string() {
        return lowest_string;
    }

    public void setLowest_string(String lowest_string) {
        this.lowest_string = lowest_string;
    }

    public String getHighest_string() {
        return highest_string;
    }

    public void setHighest_string(String highest_string) {
        this.highest_string = highest_string;
    }

    public Integer getLowest_lineNb() {
        return lowest_lineNb;
    }

    public void setLowest_lineNb(Integer lowest_lineNb) {
        this.lowest_lineNb = lowest_lineNb;
    }

    public Integer getHighest_lineNb() {
        return highest_lineNb;
    }

    public void setHighest_lineNb(Integer highest_lineNb) {
        this.highest_lineNb = highest_lineNb;
    }

    /**
     * String.compareTo orders by UTF-16 code unit and both ends are inclusive: for range "b".."d",
     * "c" and "d" match but "da" does not, as it sorts after "d". A null s throws
     * NullPointerException.
     */
    public boolean stringBelongtoThisEntry(String s){
        if(s.compareTo(lowest_string) >= 0 && s.compareTo(highest_string)<=0)
            return true;
        return false;
    }
}
