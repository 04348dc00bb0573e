package com.jaldabex.pqdag.structs;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.TreeSet;

public class SelectivityGraph extends TreeMap<Integer, TreeMap<Integer, TreeSet<Integer>>> {

	public void loadSelectivityGraph(String Path){
		try (BufferedReader br = Files.newBufferedReader(Paths.get(Path))) {
			// each line: id;...;...;neighbor predicate,neighbor predicate,...
			String line;
			while ((line = br.readLine()) != null){
				String[] sgStat= line.split(";");
				Integer id1= Integer.parseInt(sgStat[0]);
				String[] neighbors= sgStat[3].split(",");
				for (String neighbor: neighbors){
					String[] Statneighbor= neighbor.split(" ");
					Integer id2= Integer.parseInt(Statneighbor[0]);
					if(id2!=0){
						Integer predicat= Integer.parseInt(Statneighbor[1]);
						if(!containsKey(id1)){
							TreeMap<Integer, TreeSet<Integer>> PredNeighbors= new TreeMap<>();
							put(id1, PredNeighbors);
						}
						if(!get(id1).containsKey(predicat)){
								TreeSet<Integer> neighborsSet= new TreeSet<>();
								get(id1).put(predicat, neighborsSet);
						}
						get(id1).get(predicat).add(id2);;
					}
				}
			}
		} catch (IOException e) {
			System.err.format("IOException: %s%n", e);
		}
	}


	public Pair<TreeSet<Integer>, TreeSet<Integer>> PrunFragments(TreeSet<Integer> firstSet, Integer predicate, TreeSet<Integer> secondSet ){
		TreeSet<Integer> newFirstSet= new TreeSet<>();
		TreeSet<Integer> newSecondSet = new TreeSet<>();
		for (Integer id1: firstSet){
			if(containsKey(id1) && get(id1).containsKey(predicate)){
				for(Integer id2: secondSet){
					if(get(id1).get(predicate).contains(id2)){
						newFirstSet.add(id1);
						newSecondSet.add(id2);
					}
				}
			}
		}
		return new Pair<TreeSet<Integer>, TreeSet<Integer>>(newFirstSet, newSecondSet);
	}

}
