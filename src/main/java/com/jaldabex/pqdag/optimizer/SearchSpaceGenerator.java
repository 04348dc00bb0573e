/*
 * Enumerates execution plans for a query as orders of its star queries, where each star's head
 * lies within MaxDistance hops of the previous star's head. The constructor computes the query's
 * Distances, then seeds one search from each star. generate_next extends a SearchSpaceNode
 * depth-first, while addStar and update_AllowedList maintain its edge signature and its set of
 * allowed next stars. All state is static, so building a new generator resets finalResults and
 * nbSolutions and replaces the query that every method reads.
 */
package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.QDAG_BitSet;

import java.util.ArrayList;
import java.util.Map;

public class SearchSpaceGenerator {

    static int MaxDistance = 1;
    static  int  nbSolutions = 0;
    static Query query;
    static Distances dists = new Distances();
    static int nbStars;
    public static ArrayList<ExecutionPlan> finalResults = new ArrayList <ExecutionPlan> ();

    public SearchSpaceGenerator(Query q)
    {
        // the plans of an earlier query are dropped
        finalResults.clear();
        nbSolutions = 0;
        query=q;
        dists.generate_Distances(q);
        // generate_next reads query.distances, so it must be set before the searches start.
        q.distances=dists;
        for (int g = 0; g < q.IdStars.size(); g++) {

            nbStars = q.IdStars.size();
            QDAG_BitSet alwed = new QDAG_BitSet(nbStars);

            // Stars with a constant head start as allowed; the others become allowed only once
            // addStar reaches one of their nodes.
            add_constants(alwed);
            SearchSpaceNode nd = new SearchSpaceNode();
            ExecutionPlan plan = new ExecutionPlan();
            nd.plan = plan;
            nd.allowed = alwed;
            nd.allowed.clear(g);
            addStar(q.IdStars.get(g), nd);
            generate_next(q.IdStars.get(g).getHeadId(), nd);
        }
    }

    private static void add_constants(QDAG_BitSet alwed)
    {
        for (Map.Entry<Integer,StarQuery> s:query.IdStars.entrySet()
        ) {
            if(!s.getValue().getHead().startsWith("?"))

                alwed.set(s.getKey());

        }
    }


    public static void generate_next(int node, SearchSpaceNode nd)
    {
        // When no star is left to add, the branch ends and its plan is recorded as a complete
        // solution.
        if(nd.allowed.isEmpty())
        {

            finalResults.add(nd.plan);
            nbSolutions++;
        }
        else
        {

            for(int i=nd.allowed.nextSetBit(0);i>=0;i=nd.allowed.nextSetBit(i+1))
            {

                // Only stars whose head is within MaxDistance hops of the last added head are
                // tried; with the value 1, that means the same node or a direct neighbour.
                if(query.distances.isInHOP(node,query.IdStars.get(i).getHeadId(),MaxDistance))
                {
                    SearchSpaceNode ndTmp=nd.clone();
                    ndTmp.allowed.clear(i);

                    addStar(query.IdStars.get(i),ndTmp);
                    generate_next(query.IdStars.get(i).getHeadId(),ndTmp);
                }
            }
        }
    }


    static void update_AllowedList(StarQuery sq, SearchSpaceNode nd)
    {
        StarQuery tmpStar;
        int j=nd.allowed.length();
        for(int i=0;i<j;i++)
        {
              i=nd.allowed.nextSetBit(i);
            tmpStar=query.IdStars.get(i);
            // A star whose whole signature is already in the accumulated edges adds nothing, so it
            // is dropped from the allowed set.
            if(nd.edges.include(tmpStar.getSignature()))
            {
                nd.allowed.clear(i);
            }
        }
        int k=sq.getNodeSignature().length();
        for(int ii=0;ii<k;ii++)
        {
            ii=sq.getNodeSignature().nextSetBit(ii);
            // For each node the new star touches, the stars listed under that node by getHeads are
            // enabled unless their edges are already covered.
            ArrayList<Integer> tmpArray=query.getHeads().get(ii);
            for (int kk : tmpArray) {
                tmpStar = query.IdStars.get(kk);
                if (!nd.edges.include(tmpStar.getSignature())) {
                    nd.allowed.set(kk);
                }
            }
        }
    }
    public static void addStar(StarQuery starQuery,SearchSpaceNode nd)
    {
        // The signature is merged first so that update_AllowedList clears the star just added.
        nd.edges.or(starQuery.getSignature());

        update_AllowedList( starQuery,nd);
         nd.plan.addStarQuery(starQuery);

    }
}
