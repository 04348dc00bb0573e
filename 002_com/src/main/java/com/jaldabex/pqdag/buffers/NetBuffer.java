package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

public class NetBuffer extends TreeMap <Integer,TreeMap<GradeasID,ArrayList<HyperEdge>>> implements ProcessingBuffer{

    Integer limit=0 ;
    float partProcess=(float)0.7;
    float MaxAllocation=(float)1;
    int size=0;
    int current_tmpFile_Id=1;

    private Query query;
    private ExecutionPlan plan;
    private int level;
    private TreeMap<Integer, TreeSet<Pair<Integer,Integer>>> map_seg_files;
    private TreeMap<Integer, Integer> map_sg_nbResults;
    private TreeMap<Integer, TreeSet<Integer>> map_size_sgs;

    public NetBuffer(int limit, int level, Query query,ExecutionPlan plan) {
        this.limit=limit;
        this.level= level;
        this.query=query;
        this.plan=plan;
    }

    Boolean is_Full()
    {
        if(size >=limit)
            return true;
        else
            return false;
    }

    public void load_From_File(String fileName ) throws IOException, ClassNotFoundException
    {
        FileInputStream f_in =  new FileInputStream(fileName);

        ObjectInputStream obj_in
                = new ObjectInputStream (f_in);
        this.putAll((TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>>) obj_in.readObject());
        f_in.close();
    }

    public void store_Into_File(String fileName) throws IOException
    {
        FileOutputStream f_out =new FileOutputStream(fileName);
        ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
        obj_out.writeObject ( this);
        this.clear();
        f_out.flush();
        f_out.close();
        current_tmpFile_Id++;
    }

    public void add(Integer sg,GradeasID nextDS,HyperEdge he)
    {
        if(!can_Add())
            this.store_bigest_Segment();
        if(this.containsKey(sg))
        {
            if(this.get(sg).containsKey(nextDS))
            {
                this.get(sg).get(nextDS).add(he);
            }else
            {
                ArrayList<HyperEdge> edges = new ArrayList<>();
                edges.add(he);
                this.get(sg).put(nextDS, edges);
            }
        }
        else
        {
            ArrayList<HyperEdge> edges = new ArrayList<>();
            edges.add(he);
            TreeMap<GradeasID,ArrayList<HyperEdge>> idEdges = new TreeMap<>();
            idEdges.put(nextDS, edges);
            this.put(sg, idEdges);
        }
        size++;
    }

    private void store_bigest_Segment() {
    }

    @Override
    public TreeSet<HyperEdge> getEntrySet() {
        return null;
    }

    @Override
    public TreeSet<HyperEdge> getEntrySet2() {
        return null;
    }

    @Override
    public char getType() {
        return 0;
    }

    @Override
    public Boolean can_Add() {
        if(size<limit*MaxAllocation)
            return true;
        return false;
    }

    @Override
    public boolean is_Processable() {
        float part= (float)size/(float)limit;
        if(part>=partProcess)
            return true;
        else
            return false;
    }

    @Override
    public Pair<Integer, Pair<GradeasID, HyperEdge>> poll() {
        if(this.size()>0){
            Integer sg=this.firstEntry().getKey();
            GradeasID NextHead=this.firstEntry().getValue().firstEntry().getKey();
            HyperEdge he=this.firstEntry().getValue().firstEntry().getValue().get(0);
            this.firstEntry().getValue().firstEntry().getValue().remove(0);
            if(this.get(sg).get(NextHead).size()==0)
                this.get(sg).remove(NextHead);
            if(this.get(sg).size()==0)
                this.remove(sg);
            Pair<Integer,Pair<GradeasID,HyperEdge>> p=new Pair<Integer,Pair<GradeasID,HyperEdge>>();
            Pair<GradeasID,HyperEdge> pp=new Pair<GradeasID,HyperEdge>();
            pp.setT(NextHead);
            pp.setU(he);
            p.setT(sg);
            p.setU(pp);
            size--;
            return p;
        }else
            return null;

    }

    @Override
    public void addAll(ArrayList<HyperEdge> objctList) {

    }
    public GradeasID get_node_mapping(String var,HyperEdge he,int level)
    {
        HyperEdge TmpEdge=he;
        Pair<Integer,Integer> neededlevel=plan.findLevelHyperEdge(var);
        for(int i=level;i>neededlevel.getT();i--)
        {
            if(TmpEdge!=null)
                TmpEdge=TmpEdge.getPredecessor();
        }
        if(TmpEdge!=null)
            return (GradeasID) TmpEdge.getMappings().get(neededlevel.getU());
        return null;
    }

    private void gen_candidates_for_nextHead(HyperEdge he, ArrayList<HyperEdge> res) {
        int instanciateLevel=-1;
        String NextHead=null;
        boolean Isout=false;
        NextHead=((StarQuery) plan.getStarQueriesLevels().get(level+1)).getHead();
        Isout=((StarQuery) plan.getStarQueriesLevels().get(level+1)).isOut();
        if(plan.getVariables().containsKey(NextHead))//if NextHead is a variable, it is not instantiated
            instanciateLevel=plan.findLevelHyperEdge(NextHead).getT();
        for (HyperEdge h:res)
        {
            if(he!=null) {
                he.addSuccessor(h);
                h.setPredecessor(he);
            }
            if(instanciateLevel==-1){// head is instantiated
                GradeasID TmpID=(GradeasID) query.getConsts().get(NextHead);
                Integer sg;
                if(Isout) {
                    sg=TmpID.get_out_sg();
                }else
                {
                    sg=TmpID.get_in_sg();
                }
                  this.add(sg, TmpID, h);
            }else {
                GradeasID node = get_node_mapping(NextHead, h, level);
                Integer sg;
                if (Isout) {
                    sg = node.get_out_sg();
                } else {
                    sg = node.get_in_sg();
                }
                    this.add(sg, node, h);
            }
        }
    }

    @Override
    public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
        gen_candidates_for_nextHead(hEdge, hEdges);
    }

    @Override
    public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head) {
        return null;
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public boolean contains(Integer sg, GradeasID head) {
        return false;
    }

    @Override
    public void addFromAnotherBfr(
            TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave) {

    }

    @Override
    public void addKey(Pair<CompositeKey, ArrayList> apply_agg) {

    }

    @Override
    public void addSortKey(Pair<CompositeKey, CompositeKey> p) {

    }

    @Override
    public void deleteHyperEdge(Integer id) {

    }

    @Override
    public TreeMap<Integer, Pair<Integer, GradeasID>> getHyperEdges() {
        return null;
    }

    @Override
    public DataStarExtractor getStore() {
        return null;
    }

    @Override
    public void setAcceptedSegments(TreeSet<Integer> treeSet) {

    }



}
