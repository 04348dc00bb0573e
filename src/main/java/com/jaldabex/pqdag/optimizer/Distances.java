/*
 * Computes, for every node of a query, the hop distances to the other nodes by walking the edges
 * of the in- and out-star queries attached to each node. generate_Distances runs one breadth-first
 * walk per node label, using the static fields visted and current as scratch state. add_Distances
 * then turns the labels reached into integer node ids, which add stores. The result maps a node id
 * to a map from hop count to the ids reached at that count, and isInHOP answers whether one node
 * lies within a given number of hops of another.
 */
package com.jaldabex.pqdag.optimizer;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.QueryNodeEdge;
import com.jaldabex.pqdag.query.StarQuery;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keyed by source node id; each value maps a hop count to the set of node ids first reached at
 * that count.
 */
public class Distances extends TreeMap <Integer,TreeMap <Integer, TreeSet<Integer>>> {

    /**
     * Maps each label to the hop at which it was first reached in the current walk; it is static,
     * so every instance shares it, and it is cleared at the start of each walk.
     */
    static TreeMap<String, Integer> visted = new TreeMap<String, Integer>();
    /**
     * Frontier of the walk: maps a hop number to the labels queued at that hop.
     */
    static  TreeMap <Integer, TreeSet<String>> current = new TreeMap <Integer, TreeSet<String>> ();
    /**
     * Largest distance ever passed to add; clear() does not reset it.
     */
    static  int MaxHop = 0;


    // Breadth-first walk from every query node, recording hop distances.
    public void generate_Distances(Query q)
    {
        clear(); // the distances of this query only
         for (Map.Entry<String,Integer> s : q.nodes.entrySet()
        ) {
            visted.clear();
            current.clear();
            int i = 0;
            TreeSet <String> nds = new TreeSet<String>();
            nds.add(s.getKey());
            // The walk starts at hop 0 with the source alone, so every node gets distance 0 to
            // itself.
            current.put(i,nds);
            // The loop stops once Next has queued nothing at hop i+1, because hop i is removed
            // right after Next runs.
            while(!current.isEmpty())
            {
                Next(q,i);
                current.remove(i);
                i++;
            }
            add_Distances(s.getKey(),visted,q);
        }
    }

    public void add(Integer node1, Integer node2, Integer distance)
    {
        if(MaxHop<distance)
            MaxHop=distance;
        if(this.containsKey(node1))
        {
            if(this.get(node1).containsKey(distance))
            {
                this.get(node1).get(distance).add(node2);
            }
            else
            {
                TreeSet <Integer> nds = new TreeSet<Integer>();
                nds.add(node2);
                this.get(node1).put(distance, nds);
            }
        }
        else
        {
           TreeSet <Integer> nds = new TreeSet<Integer>();
            nds.add(node2);
            TreeMap<Integer, TreeSet<Integer>> distances = new TreeMap <Integer, TreeSet<Integer>> ();
            distances.put(distance,nds);
            this.put(node1,distances);
        }
    }

    void  Next(Query q,int i)
    {

        for(String str: current.get(i))
        {
            // A label first seen at a smaller hop keeps that hop. On a chain A-B-C whose stars
            // link both ways, a walk from A queues A again at hop 2 through B but skips it, and
            // records C at 2.
            if(!visted.containsKey(str))
            {
                visted.put(str,i);

                if(q.getInStarQueries().containsKey(str))

                {
                    StarQuery Tmpsq = q.getInStarQueries().get(str);
                    for(QueryNodeEdge em: Tmpsq.getEdges())
                    {
                        // The next-hop set is created on first use; duplicate labels collapse in
                        // the TreeSet.
                        if(!current.containsKey(i+1))
                        {
                            TreeSet<String> nds = new TreeSet <String>();
                            nds.add(em.getNodeLabel());
                            current.put(i + 1, nds);
                        }
                        else
                        {
                            current.get(i+1).add(em.getNodeLabel());
                        }
                    }
                }
                if(q.getOutStarQueries().containsKey(str))
                {
                    StarQuery sq2 = q.getOutStarQueries().get(str);
                    for(QueryNodeEdge em: sq2.getEdges())
                    {
                        if(!current.containsKey(i+1))
                        {
                            TreeSet <String> nds = new TreeSet<String>();
                            nds.add(em.getNodeLabel());
                            current.put(i + 1, nds);
                        }
                        else
                        {
                            current.get(i+1).add(em.getNodeLabel());
                        }
                    }
                }
            }
        }
    }

    void add_Distances(String node, TreeMap<String, Integer> visted, Query q)
    {
        for (Map.Entry<String,Integer> s : visted.entrySet()
        ) {
           // Labels are turned into ids through q.nodes, so every visited label must be a key
           // there.
           this.add(q.nodes.get(node), q.nodes.get(s.getKey()), s.getValue());
        }
    }
    public boolean isInHOP(int i,int j, int hop)
    {
        boolean isIn=false;
        // Hops 0 through hop are checked inclusively, so a node is within hop 0 of itself, and hop
        // 1 also accepts its direct neighbours.
        for(int k=0;k<=hop;k++)
        {
            if(this.get(i).containsKey(k))
            {
                if(this.get(i).get(k).contains(j))
                { isIn=true;
                    break;}
            }
        }
        return isIn;
    }

}
