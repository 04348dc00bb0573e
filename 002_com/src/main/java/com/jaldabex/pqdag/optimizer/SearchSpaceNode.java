package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.QDAG_BitSet;

import java.util.TreeMap;

public class SearchSpaceNode implements Cloneable {
	public QDAG_BitSet edges = new QDAG_BitSet();
	public ExecutionPlan plan;
	public double costnative;
	public QDAG_BitSet allowed;
	/*[parent , [child , Gr[n]]]*/
	public TreeMap<Integer ,TreeMap<Integer , Double>> input_DS = new TreeMap<Integer ,TreeMap<Integer , Double>>();
	public TreeMap<Integer ,TreeMap<Integer , Double>> valid_DS = new TreeMap<Integer ,TreeMap<Integer , Double>>();

	public TreeMap<Integer ,TreeMap<Integer ,TreeMap<Integer , Double>>> output_DS = new TreeMap<Integer ,TreeMap<Integer , TreeMap<Integer ,Double>>>();
	public TreeMap<Integer ,TreeMap<Integer , Double>> valid_MP = new TreeMap<Integer ,TreeMap<Integer , Double>>();
	public TreeMap<Integer ,TreeMap<Integer ,TreeMap<Integer , Double>>> output_MP = new TreeMap<Integer ,TreeMap<Integer , TreeMap<Integer ,Double>>>();

	public TreeMap<Integer, TreeMap<Integer, Double>> getValid_DS() {
		return valid_DS;
	}


	public void setValid_DS(TreeMap<Integer, TreeMap<Integer, Double>> valid_DS) {
		this.valid_DS = valid_DS;
	}


	public TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Double>>> getOutput_DS() {
		return output_DS;
	}


	public void setOutput_DS(TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Double>>> output_DS) {
		this.output_DS = output_DS;
	}

	public TreeMap<Integer, TreeMap<Integer, Double>> getValid_MP() {
		return valid_MP;
	}


	public void setValid_MP(TreeMap<Integer, TreeMap<Integer, Double>> valid_MP) {
		this.valid_MP = valid_MP;
	}


	public TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Double>>> getOutput_MP() {
		return output_MP;
	}


	public void setOutput_MP(TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Double>>> output_MP) {
		this.output_MP = output_MP;
	}


	@Override
	public SearchSpaceNode clone(){
		SearchSpaceNode n = new SearchSpaceNode();
		n.allowed = (QDAG_BitSet)allowed.clone();
		n.plan=plan.clone();
		n.edges = (QDAG_BitSet) edges.clone();
		n.input_DS=(TreeMap<Integer ,TreeMap<Integer , Double>>)input_DS.clone();
		n.valid_DS=(TreeMap<Integer ,TreeMap<Integer , Double>>)valid_DS.clone();
		n.output_DS=(TreeMap<Integer ,TreeMap<Integer , TreeMap<Integer ,Double>>>)output_DS.clone();
		n.valid_MP=(TreeMap<Integer ,TreeMap<Integer , Double>>)valid_MP.clone();
		n.output_MP=(TreeMap<Integer ,TreeMap<Integer , TreeMap<Integer ,Double>>>)output_MP.clone();
		n.costnative = costnative;
		return n;
	}


	public double getNDS() {
		double nds = 0;

		for (int i=0;i<input_DS.size();i++) {
			for (int FG:input_DS.get(i).keySet()) {
				nds+=input_DS.get(i).get(FG);
			}
		}
		return nds;
	}

	public double getNMP() {
		double nds = 0;
		if(!output_MP.isEmpty()) {
			for (int i=0;i<output_MP.size();i++) {
				for (int FG:output_MP.get(i).keySet()) {

					for(int p:output_MP.get(i).get(FG).keySet()) {
						nds+=output_MP.get(i).get(FG).get(p);
					}

				}
			}
		}

		return nds;
	}
	
	public double getNMP(String path) {
		double nds = 0;
		if(!output_MP.isEmpty()) {
			for (int i=0;i<output_MP.size();i++) {
				for (int FG:output_MP.get(i).keySet()) {

					for(int p:output_MP.get(i).get(FG).keySet()) {
						nds+=output_MP.get(i).get(FG).get(p);
					}

				}
			}
		}

		return nds;
	}
	
	public double getTTCost() {
		return getNDS()+getNMP();
	}
}
