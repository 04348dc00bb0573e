package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.AggBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.CompositeValue;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

public class GrouperObjct {
	static ArrayList<BufferedReader> file_buffers = new ArrayList<>();
	
		 
	static ArrayList<Pair<CompositeKey,CompositeValue>> bfr_Top_Kies = new ArrayList<>();
	static TreeMap<CompositeKey, TreeSet<Integer>> top_kies = new TreeMap<>();
	static CompositeKey currentKey;
	static ArrayList<Boolean> flags =new ArrayList<>();
	static ArrayList<Integer> AggOperators = new ArrayList<>();
	static int compositekeySize;
	static AggBuffer inbfr;
	private ProcessingBuffer outBuffer ;
	private static ArrayList<Integer> types;
	Integer nbbfrFiles;

    public Pair<CompositeKey,ArrayList> apply_agg(Pair<CompositeKey,CompositeValue> p){
    	ArrayList<Object> values = new ArrayList<>();
    	for(int i = 0; i < AggOperators.size(); i++){
    		switch(AggOperators.get(i)) {
    		case 0: 
    			values.add(p.getU().aggAvg(i));
    			break;
    		case 1: 
    			values.add(p.getU().get(i));
    			break;
    		case 2: 
    			values.add(p.getU().get(i));
    			break;
    		case 3: 
    			values.add(p.getU().get(i));
    			break;
    		case 4: 
    			values.add(p.getU().get(i));
    			break;
    		case 5: 
    			values.add(p.getU().aggSum(i));
    			break;
    		case 6: 
    			values.add(p.getU().size());
    			break;
    		}
    	}
		return new Pair<CompositeKey, ArrayList>((CompositeKey) p.getT(), (ArrayList<Object>)  values);
	}
    
    public GrouperObjct(int nbbfrFiles, AggBuffer inBfr, ArrayList<Integer> AggOperators, ArrayList<Integer> types) {
	}

    public GrouperObjct(Integer nbbfrFiles, AggBuffer inBfr, ProcessingBuffer outBuffer,ArrayList<Integer> AggOperators, ArrayList<Integer> types, int compositekeySize) throws IOException{
    	this.types = types ;
    	this.AggOperators = AggOperators;
    	this.inbfr = (AggBuffer) inBfr; 
    	this.nbbfrFiles = nbbfrFiles;
    	this.outBuffer = outBuffer ; 
    	this.compositekeySize = compositekeySize;

    }

    public void  prepareRun() throws IOException {
    	for(int i = 1 ; i<inbfr.getCurrent_tmpFile_Id();i++){
    		BufferedReader bfr = new BufferedReader(new FileReader(Integer.toString(i)));
    		file_buffers.add(bfr);
    	}
    	get_first_kies();
    	System.out.println("Prepare Grouper ...");
    }
    
    /**
     * Fills the output buffer with aggregated groups while it accepts them.
     *
     * @return 1 when no group is left, 0 when the output buffer is full
     */
    public int run() throws IOException{
    	System.out.println("Run Grouper ...");
    	while(outBuffer.can_Add()) {
    		Pair<CompositeKey,CompositeValue> p = (Pair<CompositeKey, CompositeValue>) get_next_group();
    		if(p == null) return 1 ;
    		outBuffer.addKey(this.apply_agg(p));
    	}
    	
    	return 0;
    }
    
    /**
     *
     * Method to get the next key.
     * The smallest key must be found first,
     * and this search is made over different indexes of buffers
     *
     */
    public static Object get_next_group() throws IOException{
    	Pair<CompositeKey,CompositeValue> p = null ;
    	if(top_kies.isEmpty())
    		return null;
    	boolean first = true;
    	for(Integer s : top_kies.firstEntry().getValue()){
    		if(s == 0){
    			
    			
    			if(first) {
    				p = new Pair<>(inbfr.firstEntry().getKey(),inbfr.firstEntry().getValue());
    				first = false;
    			}else {
    				p.setU(inbfr.Aggregate(p.getU(),inbfr.firstEntry().getValue()));
    			}
    			inbfr.remove(inbfr.firstEntry().getKey());
    			
    			if(!inbfr.isEmpty()){
    				Pair<CompositeKey,CompositeValue> pair = new Pair<>(inbfr.firstEntry().getKey(),inbfr.firstEntry().getValue());
    				bfr_Top_Kies.set(0,pair);
    				if(top_kies.containsKey(pair.getT())){
    					top_kies.get(pair.getT()).add(s);
    				}else{
    					TreeSet<Integer> bfrs = new TreeSet<>();
    					bfrs.add(s);
    					top_kies.put(pair.getT(),bfrs);
    				}
    			}
    		}else{
    			if(first) {
    				p = bfr_Top_Kies.get(s);
    				first = false;
    			}else {
    				p.setU(inbfr.Aggregate(p.getU(),bfr_Top_Kies.get(s).getU()));
    			}
    			Pair<CompositeKey,CompositeValue> pp = next_line(file_buffers.get(s-1));
    			if(pp != null){
    				bfr_Top_Kies.set(s,pp);
    				if(top_kies.containsKey(pp.getT())){
    					top_kies.get(pp.getT()).add(s);
    				}else{
    					TreeSet<Integer> bfrs = new TreeSet<>();
    					bfrs.add(s);
    					top_kies.put(pp.getT(),bfrs);
    				}
    			}
    		}
    	}
    	top_kies.remove(top_kies.firstKey());
    	return (Object) p ;
    }
    
    /**
     *
     * Method to preparing the first keys per each pointers of each source files
     *
     */
    static void get_first_kies() throws IOException {

        // index 0 is the in-memory buffer, file i is index i + 1
        Pair<CompositeKey,CompositeValue> pair = new Pair<>(inbfr.firstKey(),inbfr.firstEntry().getValue());
        bfr_Top_Kies.add(pair);
        TreeSet<Integer> bfrs = new TreeSet<>();
        bfrs.add(0);
        top_kies.put(pair.getT(),bfrs);
		for (int i = 0; i < file_buffers.size(); i++) {
			pair = next_line(file_buffers.get(i));
			bfr_Top_Kies.add(pair);
			if (top_kies.containsKey(pair.getT())) {
				top_kies.get(pair.getT()).add(i + 1);
			} else {
				bfrs = new TreeSet<>();
				bfrs.add(i + 1);
				top_kies.put(pair.getT(), bfrs);
			}
		}
    }
    
    /**
     * Method to get the next line of the source file,
     * by reading the current line of the file buffer.
     *
     * @param file_bfr (BufferedReader)
     * @return If there are remaining lines for reading, a key
     * else, a null return will indicates the EOF
     */
    @SuppressWarnings("unchecked")
    static Pair<CompositeKey,CompositeValue> next_line(BufferedReader file_bfr) throws IOException {
        String line;
        if((line=file_bfr.readLine()) != null) {
            return parse_line(line);
        }
        return null;
    }
    
    private static Pair<CompositeKey,CompositeValue> parse_line(String line) {
		ArrayList<String> keysEValues =  new ArrayList<>(Arrays.asList(line.split(","))); // Parse the line (separator:',')
		ArrayList<GradeasID> intArray = new ArrayList<GradeasID>();

		for (int i = 0; i < compositekeySize; i++) {
			intArray.add(new GradeasID(Integer.parseInt(keysEValues.get(i)),0,0));
		}
		CompositeKey key = new CompositeKey(intArray);
		CompositeValue value = new CompositeValue(keysEValues.subList(compositekeySize,keysEValues.size()),AggOperators, types);
		return new Pair<>(key,value);
	}

    public static ArrayList<Integer> getAggOperators() {
		return AggOperators;
	}
    public static void setAggOperators(ArrayList<Integer> aggOperators) {
		AggOperators = aggOperators;
	}

	public void fillBuffer() throws IOException {
		for(HyperEdge he : inbfr.getEdges()) {
			inbfr.addVerified(he);
		}
		inbfr.setResetEdges();
	}

}
