package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.structs.GradeasID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

class MappingGenerator {
	/**
	 * Static, so every instance shares these; getMappings replaces them on each call.
	 */
	static ArrayList<ArrayList<GradeasID>> finalResults;
	private static Query query;
	private static ArrayList<String> vars;

	// Heap's algorithm over the first n elements
	public static void genAllPermutations(int n, GradeasID[] elements, char delimiter) {

		if (n > 1) {
			for (int i = 0; i < n - 1; i++) {
				genAllPermutations(n - 1, elements, delimiter);
				// Heap's rule: for even n swap position i with the last, for odd n swap the first
				// with the last.
				if (n % 2 == 0) {
					swap(elements, i, n - 1);
				} else {
					swap(elements, 0, n - 1);
				}
			}
			genAllPermutations(n - 1, elements, delimiter);
		} else {
			addToFinalResults(elements);
		}
	}

	private static void addToFinalResults(GradeasID[] input) {
		if (verify(input))
			finalResults.add(new ArrayList<GradeasID>(Arrays.asList(input)));

	}

	private static void swap(GradeasID[] input, int a, int b) {
		GradeasID tmp = input[a];
		input[a] = input[b];
		input[b] = tmp;
	}

	/*
	 * arr[] ---> Input Array data[] ---> Temporary array to store current
	 * combination i ---> Current index in arr[] index ---> Current index in
	 * data[] r ---> Size of a combination
	 */
	static void combinationUtil(GradeasID arr[], int n, int r, int index, GradeasID data[], int i) {
		// Current combination is complete, add its permutations
		if (index == r) {

			// Copy because the permutation step swaps in place, while data is overwritten by later
			// combinations.
			GradeasID tmpData[] = Arrays.copyOf(data, data.length);
			MappingGenerator.genAllPermutations(tmpData.length, tmpData, '\n');
			return;
		}

		// When no more elements are there to put in data[]
		if (i >= n)
			return;

		// current is included, put next at next location
		data[index] = arr[i];
		combinationUtil(arr, n, r, index + 1, data, i + 1);

		// current is excluded, replace it with next (Note that i+1 is passed,
		// but index is not changed)
		combinationUtil(arr, n, r, index, data, i + 1);
	}

	private static boolean verify(GradeasID[] arr) {
		for (int i = 0; i < arr.length; i++) {
			// Order matters: the node at index i is checked against variable i, so each
			// permutation is a distinct mapping.
			if (!query.verify_filtering(vars.get(i), arr[i]))
				return false;
		}
		return true;
	}

	// Generates all combinations of size r in arr[] of size n
	static void genCombination(GradeasID arr[], int n, int r) {
		// A temporary array to store all combination one by one
		GradeasID data[] = new GradeasID[r];

		combinationUtil(arr, n, r, 0, data, 0);
	}

	public ArrayList<ArrayList<GradeasID>> getMappings(TreeSet<GradeasID> nodes, ArrayList<String> vars, Query query) {
		new StringBuilder("nodes: ").append(nodes.size()).append(" vars: ").append(vars).append("\r\n");
		finalResults = new ArrayList<>();
		GradeasID[] arr = new GradeasID[nodes.size()];
		arr = nodes.toArray(arr);
		MappingGenerator.query = query;
		MappingGenerator.vars = vars;
		if (vars.size() == 1) {
			// one variable: each node that passes the filter is a mapping
			genMappings(nodes);
		} else {
			// Each r-subset is permuted, giving n!/(n-r)! candidates; 4 nodes and 2 variables give
			// 6 pairs times 2 orders = 12. More variables than nodes yields none.
			genCombination(arr, arr.length, vars.size());
		}
		return finalResults;

	}

	private void genMappings(TreeSet<GradeasID> nodes) {
		ArrayList<GradeasID> list;
		for (GradeasID node : nodes) {
			if (query.verify_filtering(vars.get(0), node)) {
				list = new ArrayList<GradeasID>();
				list.add(node);
				finalResults.add(list);
			}
		}
	}

}
