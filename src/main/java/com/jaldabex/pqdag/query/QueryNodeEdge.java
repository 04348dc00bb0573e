package com.jaldabex.pqdag.query;

import java.io.Serializable;

/**
 * Pairs an int edge label with a String node label; two edges are equal when both labels match.
 */
public class QueryNodeEdge implements Serializable {

	private static final long serialVersionUID = 1L;


	private int edgeLabel;

   private String nodeLabel;


	public QueryNodeEdge() {

	}

	/**
	 * @param edge the edge label
	 * @param node the node label
	 */
	public QueryNodeEdge(int edge, String node) {
		this.edgeLabel = edge;
		this.nodeLabel = node;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		 return true;
	if (obj == null)
		 return false;
		// Exact class check, so an instance of a subclass never equals a QueryNodeEdge.
		if (getClass() != obj.getClass())
			return false;
		QueryNodeEdge other = (QueryNodeEdge) obj;
		// Gives the same result as a plain int comparison; zero is not treated specially.
		if (edgeLabel == 0) {
			if (other.edgeLabel != 0)
			 return false;
		} else if (edgeLabel != other.edgeLabel)
		 return false;
		// Two null node labels count as equal.
		if (nodeLabel == null) {
			if (other.nodeLabel != null)
			 return false;
		} else if (!nodeLabel.equals(other.nodeLabel))
		 return false;
		return true;
	}




	@Override
	public String toString() {
		return "NodeEdge [ edgeLabel=" + edgeLabel + ","
				+ " nodeLabel=" + nodeLabel + "]";
	}

	/**
	 * @return the edge label
	 */
	public int getEdgeLabel() {
		return edgeLabel;
	}

	/**
	 * @return the node label
	 */
	public String getNodeLabel() {
		return nodeLabel;
	}

	/**
	 * @param edgeLabel the edge label to set
	 */
	public void setEdgeLabel(int edgeLabel) {
		this.edgeLabel = edgeLabel;
	}

	/**
	 * @param nodeLabel the node label to set
	 */
	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}



}
