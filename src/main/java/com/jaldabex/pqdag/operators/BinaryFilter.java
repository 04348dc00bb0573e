/*
 * Declares one filter operation run over an edge writer buffer, an execution plan and a subquery
 * matcher.
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.buffers.EdgesWriterBuffer;
import com.jaldabex.pqdag.structs.ExecutionPlan;

abstract public interface BinaryFilter  {
	
		
	abstract public void runFilter(EdgesWriterBuffer ewb, ExecutionPlan executionPlan ,SQMatcher sQ) ;
}
