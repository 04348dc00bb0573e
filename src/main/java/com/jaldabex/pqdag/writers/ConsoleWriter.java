/*
 * Writes query results to standard output, one line per entry. run picks a formatter from the
 * buffer's type character, then adds the buffer's size to a running total and clears it. For
 * hyperedge buffers it can log fragment ids per level into a static map shared by every instance,
 * and prints projected variables using positions computed once in the constructor. getSize flushes
 * before returning the total.
 */
package com.jaldabex.pqdag.writers;

import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.buffers.GroupesWriterBuffer;
import com.jaldabex.pqdag.buffers.OrderingWriterBuffer;
import com.jaldabex.pqdag.buffers.ProcessingBuffer;
import com.jaldabex.pqdag.client.Localqdagclient;
import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.query.ProjectParam;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Operator;
import com.jaldabex.pqdag.structs.OutputString;
import com.jaldabex.pqdag.structs.Pair;

import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class ConsoleWriter  extends Operator {
    ProcessingBuffer buffer;
    private Integer size = 0;
    private ExecutionPlan plan;
    TreeMap<Integer, TreeMap<Integer, Integer>> positionsToPrint;
    BufferedWriter out;
    OutputString output;
    /**
     * Shared by all instances and never cleared here; keys count down from the last fragment,
     * values are the fragment ids seen at that key.
     */
    public static HashMap<Integer, HashSet<Integer>> final_fragments = new HashMap<Integer, HashSet<Integer>>();
    public ConsoleWriter(Configuration conf , ProcessingBuffer prevBuffer,ExecutionPlan plan) throws UnsupportedEncodingException {
        buffer = prevBuffer;
        this.plan = plan;
        // A BufferedWriter of conf.printBfrSize chars over the stdout descriptor in ASCII; nothing
        // appears until the buffer fills or getSize flushes it.
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileDescriptor.out), "ASCII"), conf.printBfrSize);
        extractProjectPositions();
    }

    @Override
    public void run() throws IOException {
        // A type other than 'a', 'e' or 'o' writes nothing and leaves the buffer and size
        // unchanged.
        switch(buffer.getType()){
            case 'a':
                writeAggResults((GroupesWriterBuffer) buffer);
                break;
            case 'e':
                writeEdgesResults((EdgesWriterBuffer)buffer);
                break;
            case 'o':
                writeSortResults((OrderingWriterBuffer)buffer);
                break;
        }
    }

    private void writeSortResults(OrderingWriterBuffer bffer) throws IOException {
        for(Pair<CompositeKey,CompositeKey> result : bffer ){
            out.write(result.getU().toString());
            // then the ordering values
            out.write((result.getU().isEmpty() ? "" : ",") + result.getT());
            out.write('\n');
        }
        size +=  buffer.getSize();
        buffer.clear();
    }

    private void writeAggResults(GroupesWriterBuffer bffer) throws IOException {
        for(Pair<CompositeKey,ArrayList> result : bffer ){
            out.write(result.getT()+" "+result.getU());
            out.write('\n');
        }
        size +=  buffer.getSize();
        buffer.clear();
    }

    private void writeEdgesResults(EdgesWriterBuffer bffer) throws IOException {


        for(HyperEdge he : bffer ){

            output = new OutputString();
            if(Localqdagclient.loggingOn) {
				// record each fragment under its level, counted down from the last one
				int i = he.getFragments().size()-1;
				for (Integer gf : he.getFragments()) {
					if(!final_fragments.containsKey(i))
						final_fragments.put(i,new HashSet<>());
					final_fragments.get(i).add(gf);
					i--;
				}
            }
            if(Localqdagclient.showResults) {
				he.PrintPred(positionsToPrint, plan.getNbStarQueries(), output);
				out.write(output.getStringValue());
				out.write('\n');
			}
        }
        size +=  buffer.getSize();
        buffer.clear();
    }

    public int getSize() throws IOException {
        out.flush();
        return size;
    }


    /**
     * Gives each 'v' param its output column: findLevelHyperEdge returns a pair (T, U) and
     * positionsToPrint[T][U] gets the number of 'v' params seen before it. For params x('v'),
     * c(other), y('v'), x gets 0 and y gets 1, since other types do not advance i.
     */
    void extractProjectPositions() {

        int i = 0;
        positionsToPrint = new TreeMap<>();
        for (ProjectParam x : plan.getQuery().getProjectParams()) {
            if (x.getType() == 'v') {
                Pair<Integer, Integer> pos = plan.findLevelHyperEdge(x.getValue());
                if (!positionsToPrint.containsKey(pos.getT())) {
                    TreeMap<Integer, Integer> index = new TreeMap<>();
                    positionsToPrint.put(pos.getT(), index);
                }
                positionsToPrint.get(pos.getT()).put(pos.getU(), i);
                i++;
            }
        }
    }
}
