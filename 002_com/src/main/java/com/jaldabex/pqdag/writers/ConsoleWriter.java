package com.jaldabex.pqdag.writers;

import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.GroupesWriterBuffer;
import com.jaldabex.pqdag.buffers.OrderingWriterBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.query.ProjectParam;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Operator;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

public class ConsoleWriter extends Operator {

	ProcessingBuffer buffer;	
	private Integer  size= 0;
	private ExecutionPlan plan;
	TreeMap<Integer, TreeSet<Integer>> positionsToPrint;
	BufferedWriter out;

	public ConsoleWriter(Configuration conf, ProcessingBuffer prevBuffer, ExecutionPlan plan) throws UnsupportedEncodingException{
		buffer= prevBuffer;
		this.plan=plan;
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileDescriptor.out), "ASCII"), conf.printBfrSize);
		extractProjectPositions();
	}

	@Override
	public void run() throws IOException {
		switch (buffer.getType()) {
			case 'a':
				writeAggResults((GroupesWriterBuffer) buffer); 
				break;
			case 'e':
				writeEdgesResults((EdgesWriterBuffer) buffer);
				break;
			case 'o':
				writeSortResults((OrderingWriterBuffer) buffer);
				break;
			default:
				break;
		}
	}

	private void writeSortResults(OrderingWriterBuffer bffer) throws IOException {		
		for (Pair<CompositeKey,CompositeKey> result : bffer) {
			out.write(result.getU().toString());
			out.write('\n');
		}
		size+= buffer.getSize();
		buffer.clear();
	}

	private void writeAggResults(GroupesWriterBuffer  bffer ) throws IOException{
		for ( Pair<CompositeKey,ArrayList> result : bffer) {
					out.write(result.getT()+" "+result.getU());
					out.write('\n');
				}
		size+= buffer.getSize();
		buffer.clear();
		}


	private void writeEdgesResults(EdgesWriterBuffer bffer) throws IOException {
		for (HyperEdge he : bffer) {
			out.write(he.PrintPred(positionsToPrint, plan.getNbStarQueries()));
			out.write('\n');
		}
		size+=buffer.getSize();
		buffer.clear();
	}

	public int getSize() throws IOException{
		out.flush();
		return size;
	}
	
	void extractProjectPositions(){
		
		this.positionsToPrint = new TreeMap<>();
		for(ProjectParam x: plan.getQuery().getProjectParams()){
			if(x.getType()=='v'){
				Pair<Integer, Integer> pos=plan.findLevelHyperEdge(x.getValue());
				if(!positionsToPrint.containsKey(pos.getT())){
					TreeSet<Integer> index= new TreeSet<>();
					positionsToPrint.put(pos.getT(), index);
				}
				positionsToPrint.get(pos.getT()).add(pos.getU());
			}
		}
				
		
	}

}
