package com.jaldabex.pqdag.writers;

import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.query.ProjectParam;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Operator;
import com.jaldabex.pqdag.structs.Pair;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.TreeMap;
import java.util.TreeSet;

public class NetworkWriter extends Operator {
	ProcessingBuffer buffer;
	private Integer size = 0;
	private ExecutionPlan plan;
	TreeMap<Integer, TreeSet<Integer>> positionsToPrint;
	private Socket socket;
	private DataOutputStream writer;
	String clientAddr;


	public NetworkWriter(Configuration conf, ProcessingBuffer prevBuffer, ExecutionPlan plan,String clientAddr) throws UnsupportedEncodingException {
		try {
			this.clientAddr= clientAddr;
			buffer = prevBuffer;
			this.plan = plan;

			socket = new Socket(clientAddr, 20010);
			writer = new DataOutputStream(socket.getOutputStream());
			extractProjectPositions();
		}
		catch (IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void run() throws IOException {
		switch (this.buffer.getType()) {
		case 'a':
			System.out.println("Aff results");
			break;
		case 'e':
			System.out.println("Edges writer");
			this.writeEdgesResults((EdgesWriterBuffer) this.buffer);
			break;
		case 'o':
			System.out.println("Sort results");
			break;
		default:
			break;
		}

	}

	private void writeEdgesResults(EdgesWriterBuffer bffer) throws IOException {
		for (HyperEdge he : bffer) {
			this.writer.writeUTF(he.PrintPred(this.positionsToPrint, this.plan.getNbStarQueries()));
		}
		size+=this.buffer.getSize();
		this.buffer.clear();
	}

	public int getSize() throws IOException{
		return this.size;
	}
	
	void extractProjectPositions(){
		this.positionsToPrint = new TreeMap<>();
		for(ProjectParam x: this.plan.getQuery().getProjectParams()){
			if(x.getType()=='v'){
				Pair<Integer, Integer> pos=this.plan.findLevelHyperEdge(x.getValue());
				if(!this.positionsToPrint.containsKey(pos.getT())){
					TreeSet<Integer> index= new TreeSet<>();
					this.positionsToPrint.put(pos.getT(), index);
				}
				this.positionsToPrint.get(pos.getT()).add(pos.getU());
			}
		}
				
		
	}
	
	public void releaseRessources(){
		try {
			this.socket.close();
			this.writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
