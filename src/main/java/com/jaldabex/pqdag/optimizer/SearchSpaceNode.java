/*
 * Holds one candidate state of the plan search: the chosen edges, the plan built so far and
 * per-level cost estimates. setCostSQ0 fills level 0 for the first star query, and each later
 * setCostSQi call fills the next level, capped by the mappings of the level before. Each level
 * records the data stars read per segment (input_DS) and the mappings made per segment and edge
 * label (output_MP). getNDS, getNMP and getTTCost sum these maps into a cost, and clone copies a
 * state so the search can branch from it.
 */
package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.query.QueryNodeEdge;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.QDAG_BitSet;

import java.util.Map;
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
	/**
	 * Filled by setCost as level, then segment id, then edge label, then estimated mappings;
	 * getNMP sums every value.
	 */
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
		// Only the outer maps are copied, since TreeMap.clone is shallow, so each level's inner
		// map is shared with this node; setCost puts fresh level maps and so never changes the
		// original's.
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

		// Looks levels up by index, so the keys must be exactly 0 to size-1, which setCostSQ0
		// followed by setCostSQi calls keeps; a gap would give null.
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
		// Total cost, with data stars read and mappings made weighted equally.
		return getNDS()+getNMP();
	}

	/** the cost of the plan's first star: the data stars it reads and the mappings it makes, per segment */
	public void setCostSQ0(TreeMap<Integer, Fragments.Stats> FGs, StarQuery sq, TreeMap<String, GradeasID> consts) {
		setCost(0, -1, FGs, sq, consts);
	}

	/** the cost of a next star: it reads at most as many data stars as the previous star made mappings */
	public void setCostSQi(TreeMap<Integer, Fragments.Stats> FGs, StarQuery sq, TreeMap<String, GradeasID> consts) {
		// The next free level, because levels are written in order from 0.
		int level = input_DS.size();
		double mappings = 0;
		// Needs the previous level in output_MP, so setCostSQ0 must run first; otherwise get
		// returns null here.
		for (TreeMap<Integer, Double> mp : output_MP.get(level - 1).values())
			for (double n : mp.values())
				mappings += n;
		setCost(level, mappings, FGs, sq, consts);
	}

	private void setCost(int level, double maxStars, TreeMap<Integer, Fragments.Stats> FGs, StarQuery sq, TreeMap<String, GradeasID> consts) {
		TreeMap<Integer, Double> inputs = new TreeMap<Integer, Double>();
		TreeMap<Integer, TreeMap<Integer, Double>> outputs = new TreeMap<Integer, TreeMap<Integer, Double>>();
		GradeasID head = consts.get(sq.getHead());
		for (Map.Entry<Integer, Fragments.Stats> FG : FGs.entrySet()) {
			Fragments.Stats stats = FG.getValue();
			// Skips segments lacking any of the star's predicates, and those with no stars, which
			// also keeps the division below from dividing by zero stars.
			if (!stats.predicates.containsAll(sq.GetEdges()) || stats.stars == 0)
				continue;
			// With a bound head constant, only the head's outgoing or incoming segment is kept,
			// depending on the star's direction.
			if (head != null && FG.getKey() != (sq.isOut() ? head.get_out_sg() : head.get_in_sg()))
				continue;
			// A bound head matches a single data star.
			double stars = head != null ? 1 : stats.stars;
			// setCostSQ0 passes -1, meaning no cap.
			if (maxStars >= 0)
				stars = Math.min(stars, maxStars);
			inputs.put(FG.getKey(), stars);
			// the triples of a data star, spread over the segment's predicates
			TreeMap<Integer, Double> mappings = new TreeMap<Integer, Double>();
			for (QueryNodeEdge edge : sq.getEdges())
				mappings.put(edge.getEdgeLabel(), stars * stats.triples / stats.stars / stats.predicates.size());
			outputs.put(FG.getKey(), mappings);
		}
		// Replaces any entry at this level, and grows input_DS so that the next setCostSQi call
		// uses the level after.
		input_DS.put(level, inputs);
		output_MP.put(level, outputs);
	}
}
