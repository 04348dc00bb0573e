/*
 * List of GradeasID values that orders position by position, ascending or descending as chosen at
 * construction, and prints as a comma-joined string.
 */
package com.jaldabex.pqdag.structs;

import java.util.ArrayList;

public class CompositeKey extends ArrayList<GradeasID> implements Comparable<CompositeKey>{

	private boolean isAscending = true;
	public CompositeKey(ArrayList<GradeasID> values) {
		super.addAll(values);
	}
	
	public CompositeKey(ArrayList<GradeasID> values, boolean isAscending) {
		this.isAscending = isAscending;
		super.addAll(values);
	}
	
	/**
	 * Scans positions 0..this.size()-1 and returns at the first unequal one, so o2 needs at least
	 * that many elements; only this key's isAscending flag is read, so descending mode flips the
	 * sign (2 against 5 gives -1 ascending, 1 descending); all equal gives 0.
	 */
	public int compareTo(CompositeKey o2){
		if(this.isAscending){
			for(int i=0;i<this.size();i++) {
	    		if(this.get(i).compareTo(o2.get(i))<0) {
	    			return -1;
	    		} else if (this.get(i).compareTo(o2.get(i))>0) {
	    			return 1;
	    		}
	    	}
		}else {
			for(int i=0;i<this.size();i++) {

	    		if(this.get(i).compareTo(o2.get(i))<0) {
	    			return 1;
	    		} else if (this.get(i).compareTo(o2.get(i))>0) {
	    			return -1;
	    		}
	    	}
		}
    	return 0;
	}
	@Override
	public String toString() {
	    String serializer = "";
	    for(int i=0;i<this.size();i++) {
	    	serializer+=this.get(i).toString();
	    	if(i<this.size()-1) {
	    		serializer+=",";
	    	}
	    }
	    return serializer;
	}
}
