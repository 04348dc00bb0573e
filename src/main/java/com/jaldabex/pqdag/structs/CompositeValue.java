/*
 * Holds one group's running aggregate states, one element per entry of opts, and merges them. The
 * string constructor rebuilds states from a serialized row, the GradeasID constructor seeds them
 * from a single row, and the add methods fold another CompositeValue into this one position by
 * position. Positions must line up, since every method casts get(i) by the aggregate kind at index
 * i. toString writes the per-aggregate layout the string constructor reads, and aggAvg and aggSum
 * turn stored states into results.
 */
package com.jaldabex.pqdag.structs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class CompositeValue extends ArrayList<Object>{
	/**
	 * Weighted count kept apart from ArrayList.size(): an average adds 2, a distinct set adds its
	 * element count in the string constructor but 1 in the GradeasID constructor, and every other
	 * kind adds 1; the distinct merges keep it in step with set sizes.
	 */
	private int size = 0;
	/**
	 * Aggregate kind per position, using the codes listed below; toString switches on it, so it
	 * needs an entry for each stored element.
	 */
	List<Integer> opts;
	/**
	 * Type codes, read only by the string constructor, at offset i+opts.size()-1 for aggregate i.
	 */
	ArrayList<Integer> types;
	
	// opts: 0 avg, 1 sum, 2 count, 3 max, 4 min, 5 distinct sum, 6 distinct count
	// types: 0 long, 1 int, 2 float, 3 double, 5 short
	public CompositeValue(List<String> values,List<Integer> opts,ArrayList<Integer> types) {
		// Parses values.get(i) by aggregate kind opts.get(i); a type code other than 0, 1, 2, 3 or
		// 5 matches no case and appends null, and a malformed number throws NumberFormatException.
		this.opts=opts;
		this.types = types;
		for(int i=0;i<opts.size();i++) {
			switch(opts.get(i)) {
			case 0:
				// An average arrives as "sum;count": the sum is parsed by type and the count as an
				// int, so "10;4" gives Pair(GradeasID of 10, 4).
				String[] pair = values.get(i).split(";");
				Object value = null;
				// Type lookups skip the first opts.size()-1 entries of types; with two aggregates,
				// position 0 reads types[1] and position 1 reads types[2].
				switch (types.get(i+opts.size()-1)) {
	 	      	case 0: //long
	 	      		value = new Pair<GradeasID,Integer>(new GradeasID(Long.parseLong(pair[0]),0,0),Integer.parseInt(pair[1]));
	  	    		break;
	  	    	case 1:
	  	    		value = new Pair<GradeasID,Integer>(new GradeasID(Integer.parseInt(pair[0]),0,0),Integer.parseInt(pair[1]));
	  	    		break;
	  	    	case 2:
	  	    		value = new Pair<GradeasID,Integer>(new GradeasID(Float.parseFloat(pair[0]),0,0),Integer.parseInt(pair[1]));
	  	    		break;
	  	    	case 3:
	  	    		value = new Pair<GradeasID,Integer>(new GradeasID(Double.parseDouble(pair[0]),0,0),Integer.parseInt(pair[1]));
	  	    		break;
	  	    	case 5: // short
	  	    		value = new Pair<GradeasID,Integer>(new GradeasID(Short.parseShort(pair[0]),0,0),Integer.parseInt(pair[1]));
	  	    		break;
	 	    	}
				add(value);
				// The average holds two numbers, sum and count, so it weighs 2.
				setSize(this.getSize()+2);
				break;
			case 1:
				value = null;
				switch (types.get(i+(opts.size()-1))) {
	 	      	case 0: //long
	 	      		value = new GradeasID(Long.parseLong(values.get(i)),0,0);
	  	    		break;
	  	    	case 1:
	  	    		value = new GradeasID(Integer.parseInt(values.get(i)),0,0);
	  	    		break;
	  	    	case 2:
	  	    		value = new GradeasID(Float.parseFloat(values.get(i)),0,0);
	  	    		break;
	  	    	case 3:
	  	    		value = new GradeasID(Double.parseDouble(values.get(i)),0,0);
	  	    		break;
	  	    	case 5: // short
	  	    		value = new GradeasID(Short.parseShort(values.get(i)),0,0);
	  	    		break;
	 	    	}
				add(value);
				setSize(this.getSize()+1);
				break;
			case 2:
				// A count is parsed as a plain Integer whatever its type code.
				Integer countValue = Integer.parseInt(values.get(i));
				add(countValue);
				setSize(this.getSize()+1);
				break;
			case 3:
				value = null;
				switch (types.get(i+opts.size()-1)) {
	 	      	case 0: //long
	 	      		value = new GradeasID(Long.parseLong(values.get(i)),0,0);
	  	    		break;
	  	    	case 1:
	  	    		value = new GradeasID(Integer.parseInt(values.get(i)),0,0);
	  	    		break;
	  	    	case 2:
	  	    		value = new GradeasID(Float.parseFloat(values.get(i)),0,0);
	  	    		break;
	  	    	case 3:
	  	    		value = new GradeasID(Double.parseDouble(values.get(i)),0,0);
	  	    		break;
	  	    	case 5: // short
	  	    		value = new GradeasID(Short.parseShort(values.get(i)),0,0);
	  	    		break;
	 	    	}
				add(value);
				setSize(this.getSize()+1);
				break;
			case 4:
				value = null;
				switch (types.get(i+opts.size()-1)) {
	 	      	case 0: //long
	 	      		value = new GradeasID(Long.parseLong(values.get(i)),0,0);
	  	    		break;
	  	    	case 1:
	  	    		value = new GradeasID(Integer.parseInt(values.get(i)),0,0);
	  	    		break;
	  	    	case 2:
	  	    		value = new GradeasID(Float.parseFloat(values.get(i)),0,0);
	  	    		break;
	  	    	case 3:
	  	    		value = new GradeasID(Double.parseDouble(values.get(i)),0,0);
	  	    		break;
	  	    	case 5: // short
	  	    		value = new GradeasID(Short.parseShort(values.get(i)),0,0);
	  	    		break;
	 	    	}
				add(value);
				setSize(this.getSize()+1);
				break;
			case 5:
				TreeSet<GradeasID> value2set = new TreeSet<GradeasID>();
				// Values arrive separated by semicolons; the TreeSet keeps values that compare
				// equal only once, so size grows by the number of distinct values.
				String[] StringValue = values.get(i).split(";");
				for(int j=0;j<StringValue.length;j++) {
	 	      		 switch (types.get(i+opts.size()-1)) {
	 	      		 case 0: //long
	 	      			value2set.add(new GradeasID(Long.parseLong(StringValue[j]),0,0));
	 	      			break;
	 	      		 case 1:
	 	      			value2set.add(new GradeasID(Integer.parseInt(StringValue[j]),0,0));
	 	      			break;
	 	      		 case 2:
	 	      			value2set.add(new GradeasID(Float.parseFloat(StringValue[j]),0,0));
	 	      			break;
	 	      		 case 3:
	 	      			value2set.add(new GradeasID(Double.parseDouble(StringValue[j]),0,0));
	 	      			break;
	 	      		 case 5: // short
	 	      			value2set.add(new GradeasID(Short.parseShort(StringValue[j]),0,0));
	 	      			break;
	 	      		 }
	 	      	}
	   	    	add(value2set);
				setSize(this.getSize()+value2set.size());
				break;
			case 6:
				TreeSet<GradeasID> value2set2 = new TreeSet<GradeasID>();
				 // Parsed the same way as the distinct sum; the whole set is stored so that later
				 // merges can union it.
				 StringValue = values.get(i).split(";");
				for(int j=0;j<StringValue.length;j++) {
	 	      		 switch (types.get(i+opts.size()-1)) {
	 	      		 case 0: //long
	 	      			value2set2.add(new GradeasID(Long.parseLong(StringValue[j]),0,0));

	 	      			break;
	 	      		 case 1:

	 	      			value2set2.add(new GradeasID(Integer.parseInt(StringValue[j]),0,0));

	 	      			break;
	 	      		 case 2:

	 	      			value2set2.add(new GradeasID(Float.parseFloat(StringValue[j]),0,0));

	 	      			break;
	 	      		 case 3:

	 	      			value2set2.add(new GradeasID(Double.parseDouble(StringValue[j]),0,0));

	 	      			break;
	 	      		 case 5: // short

	 	      			value2set2.add(new GradeasID(Short.parseShort(StringValue[j]),0,0));
	 	      			break;
	 	      		 }
	 	      	}
	   	    	add(value2set2);
				setSize(this.getSize()+value2set2.size());
				break;
			}
		}
	}
	
	/**
	 * Seeds the state from one input row, one GradeasID per aggregate: an average starts as
	 * (value, 1), a count as 1, sum, max and min as the value, and the distinct kinds as a
	 * one-element set; types is not set here.
	 */
	public CompositeValue(ArrayList<GradeasID> values,List<Integer> list) {
		this.opts=list;
		for(int i=0;i<list.size();i++) {
			switch(list.get(i)) {
			case 0:
				Object value = new Pair<GradeasID,Integer>(values.get(i),1);
				add(value);
				setSize(this.getSize()+2);
				break;
			case 1:
				value = values.get(i);
				add(value);
				setSize(this.getSize()+1);
				break;
			case 2:
				value = 1;
				add(value);
				setSize(this.getSize()+1);
				break;
			case 3:
				value = values.get(i);
				add(value);
				setSize(this.getSize()+1);
				break;
			case 4:
				value = values.get(i);
				add(value);
				setSize(this.getSize()+1);
				break;
			case 5:
				value = new TreeSet<GradeasID>();
				((TreeSet<GradeasID>) value).add(values.get(i));
				add(value);
				// The singleton set adds 1 to size, matching its element count.
				setSize(this.getSize()+1);
				break;
			case 6:
				value = new TreeSet<GradeasID>();
				((TreeSet<GradeasID>) value).add(values.get(i));
				add(value);
				setSize(this.getSize()+1);
				break;
			}
		}
	}
	
	/**
	 * Adds value2's sum and count into the Pair at i in place, so (10,2) merged with (6,1) becomes
	 * (16,3); value2 is only read, and size stays unchanged.
	 */
	@SuppressWarnings("unchecked")
	public void addAvgValue(int i, CompositeValue value2) {
		Pair<GradeasID,Integer> tmpVal = (Pair<GradeasID, Integer>) this.get(i);
		Pair<GradeasID,Integer> tmpVal2 = (Pair<GradeasID, Integer>) value2.get(i);
		tmpVal.setT(tmpVal.getT().sumWith(tmpVal2.getT()));
		tmpVal.setU(tmpVal.getU()+tmpVal2.getU());

	}
	
	/**
	 * Replaces position i with the sumWith result of both sums; every add method expects value2 to
	 * share this object's opts layout.
	 */
	public void addSumValue(int i, CompositeValue value2) {
		GradeasID tmpVal = (GradeasID) this.get(i);
		GradeasID tmpVal2 = (GradeasID) value2.get(i);
		this.set(i, tmpVal.sumWith(tmpVal2));
	}
	
	/**
	 * Counts add as ints, so 4 and 3 give 7.
	 */
	public void addCountValue(int i, CompositeValue value2) {
		Integer tmpVal =  (Integer) this.get(i);
		Integer tmpVal2 =  (Integer) value2.get(i);
		this.set(i, tmpVal+tmpVal2);
	}
	
	public void addMaxValue(int i, CompositeValue value2) {
		GradeasID tmpVal = (GradeasID) this.get(i);
		GradeasID tmpVal2 = (GradeasID) value2.get(i);
		this.set(i, tmpVal.max(tmpVal2));
	}
	
	public void addMinValue(int i, CompositeValue value2) {
		GradeasID tmpVal = (GradeasID) this.get(i);
		GradeasID tmpVal2 = (GradeasID) value2.get(i);
		this.set(i, tmpVal.min(tmpVal2));
}
	
	/**
	 * Takes the old set size off size, unions value2's set into this one, then adds the new size
	 * back; with size 5, an old set of 2 and a union of 3, size goes 5-2+3=6.
	 */
	@SuppressWarnings("unchecked")
	public void addDstctSumValue(int i, CompositeValue value2) {
		TreeSet<GradeasID> tmpVal = (TreeSet<GradeasID>) this.get(i);
		this.setSize(this.getSize()-tmpVal.size());
		TreeSet<GradeasID> tmpVal2 = (TreeSet<GradeasID>) value2.get(i);
		tmpVal.addAll(tmpVal2);
		this.setSize(this.getSize()+tmpVal.size());
}
	
	/**
	 * Same size bookkeeping as the distinct sum merge; value2's set is read and left as it was.
	 */
	@SuppressWarnings("unchecked")
	public void addDstctCount(int i, CompositeValue value2) {
		TreeSet<GradeasID> tmpVal = (TreeSet<GradeasID>) this.get(i);
		this.setSize(this.getSize()-tmpVal.size());
		TreeSet<GradeasID> tmpVal2 = (TreeSet<GradeasID>) value2.get(i);
		tmpVal.addAll(tmpVal2);
		this.setSize(this.getSize()+tmpVal.size());
}
	
	/**
	 * Writes positions separated by commas in the layout the string constructor reads: an average
	 * as sum;count, a distinct set as its elements in TreeSet order joined by semicolons, and
	 * other kinds by their own toString.
	 */
	@SuppressWarnings("unchecked")
	public String toString() {
		String serializer = "";
		for(int i=0;i<this.size();i++){
			switch(opts.get(i)) {
			case 0:
				serializer = serializer + ((Pair<GradeasID,Integer>) this.get(i)).getT().toString() + ";" + ((Pair<GradeasID,Integer>) this.get(i)).getU().toString();
				break;
			case 1:
				serializer = serializer +  this.get(i).toString() ;
				break;
			case 2:
				serializer = serializer +  this.get(i).toString() ;
				break;
			case 3:
				serializer = serializer +  this.get(i).toString() ;
				break;
			case 4:
				serializer = serializer +  this.get(i).toString() ;
				break;
			case 5:
				 Iterator<Object> it = ((TreeSet<Object>) this.get(i)).iterator();
		         while (it.hasNext()) {
		             serializer = serializer + it.next().toString();
		             if (it.hasNext()) {
		                 serializer = serializer + ";" ;
		             }
		         }
				break;
			case 6:
				it = ((TreeSet<Object>) this.get(i)).iterator();
		         while (it.hasNext()) {
		             serializer = serializer+ it.next().toString();
		             if (it.hasNext()) {
		                 serializer = serializer + ";" ;
		             }
		         }
				break;
			}
			if(i<this.size()-1) {
	    		serializer = serializer + ",";
	    	}
		}
		return serializer;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	@SuppressWarnings("unchecked")
	public Object aggAvg(int i) {
		return ((Pair<GradeasID,Integer>) this.get(i)).getT().devide(((Pair<GradeasID,Integer>) this.get(i)).getU());
	}
	
	@SuppressWarnings("unchecked")
	public Object aggSum(int i) {
		// first() is the smallest element, and tailSet with false excludes it so it is counted
		// once; an empty set makes first() throw NoSuchElementException.
		GradeasID sum = ((TreeSet<GradeasID>) this.get(i)).first();
		// the values after the first are added to it; the stored set keeps them all
		 for(GradeasID s:((TreeSet<GradeasID>) this.get(i)).tailSet(sum, false))
			    sum = sum.sumWith(s);
		 return sum;
	}
}
