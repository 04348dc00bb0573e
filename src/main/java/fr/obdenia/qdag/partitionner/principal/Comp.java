/*
 * Sorts strings ascending by the float before the first separator match; equal floats fall back to
 * reverse lexicographic order of the whole strings.
 */
package fr.obdenia.qdag.partitionner.principal;

import java.util.Comparator;

class Comp implements Comparator<String> {

	private String separator = null;
	
	public Comp(String separator) {
		this.separator = separator;
	}

	
	@Override
	public int compare(String s, String s2) {

		// The separator is a regex, and a non-numeric leading field throws NumberFormatException.
		float d= Float.parseFloat(s.split(separator)[0]);
		float d2= Float.parseFloat(s2.split(separator)[0]);
		if(d>d2) return 1;
		else if(d<d2) return -1;
		return s2.compareTo(s); //same leading value: compare whole strings, reversed
	}
}
