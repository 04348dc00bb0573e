/*
 * Sends query results over a connected socket as writeUTF records, one per result, each a two-byte
 * length followed by modified UTF-8, so a reader needs readUTF. run formats by buffer type, logs a
 * label to stdout, then adds the buffer size to a running total and clears the buffer for every
 * type. releaseRessources closes the socket and stream.
 */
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
import com.jaldabex.pqdag.structs.OutputString;
import com.jaldabex.pqdag.structs.Pair;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;

public class NetworkWriter extends Operator {
	ProcessingBuffer buffer;
	private Integer size = 0;
	private ExecutionPlan plan;
	TreeMap<Integer, TreeMap<Integer, Integer>> positionsToPrint;
	private Socket socket;
	private DataOutputStream writer;


	public NetworkWriter(Configuration conf, ProcessingBuffer prevBuffer, ExecutionPlan plan,Socket socket) throws UnsupportedEncodingException {
		try {
			buffer = prevBuffer;
			this.plan = plan;

			this.socket = socket;
			// An IOException from getOutputStream is rethrown unchecked, so the constructor only
			// declares UnsupportedEncodingException.
			writer = new DataOutputStream(socket.getOutputStream());
			extractProjectPositions();
		}
		catch (IOException e){
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void run() throws IOException {
		switch (this.buffer.getType()) {
		case 'a':
			System.out.println("Aff results");
			for (Pair<CompositeKey, ArrayList> result : (GroupesWriterBuffer) this.buffer)
				this.writer.writeUTF(result.getT() + " " + result.getU());
			break;
		case 'e':
			System.out.println("Edges writer");
			this.writeEdgesResults((EdgesWriterBuffer) this.buffer);
			break;
		case 'o':
			System.out.println("Sort results");
			for (Pair<CompositeKey, CompositeKey> result : (OrderingWriterBuffer) this.buffer)
				this.writer.writeUTF(result.getU() + (result.getU().isEmpty() ? "" : ",") + result.getT());
			break;
		default:
			break;
		}
		size+=this.buffer.getSize();
		this.buffer.clear();
	}

	private void writeEdgesResults(EdgesWriterBuffer bffer) throws IOException {
		for (HyperEdge he : bffer) {
			OutputString output = new OutputString();
			he.PrintPred(this.positionsToPrint, this.plan.getNbStarQueries(), output);
			this.writer.writeUTF(output.getStringValue());
		}
	}

	public int getSize() throws IOException{
		return this.size;
	}
	
	void extractProjectPositions(){
		int i = 0;
		this.positionsToPrint = new TreeMap<>();
		for(ProjectParam x: this.plan.getQuery().getProjectParams()){
			if(x.getType()=='v'){
				Pair<Integer, Integer> pos=this.plan.findLevelHyperEdge(x.getValue());
				if(!this.positionsToPrint.containsKey(pos.getT())){
					TreeMap<Integer, Integer> index= new TreeMap<>();
					this.positionsToPrint.put(pos.getT(), index);
				}
				// i++ hands out columns only to 'v' params, in projection order.
				this.positionsToPrint.get(pos.getT()).put(pos.getU(), i++);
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
