/*
 * Parses a function call written as text, such as name(args), into a name and an ordered list of
 * parameters. Each argument becomes a variable, a constant or a nested call, and nested calls are
 * parsed recursively. Two calls are equal when they have the same name and pairwise equal
 * arguments.
 */
package com.jaldabex.pqdag.query;

import java.io.Serializable;
import java.util.LinkedList;

public class FuncParam implements Serializable , ProjectParam {
	private String functionName;
	private LinkedList<ProjectParam> paramsList = new LinkedList<ProjectParam>();
	private char type;
	public FuncParam(String param){
	
		// The first '(' and last ')' bound the argument text, so brackets of nested calls stay
		// inside it.
		int firstBrac = param.indexOf('(');
		int lastBrac = param.lastIndexOf(')');
	
		functionName = param.substring(0, firstBrac);
		// split at the commas outside the brackets of a nested call
		String[] params = param.substring(firstBrac+1,lastBrac).split(",(?=(?:[^()]*\\([^()]*\\))*[^()]*$)");
		for (String par : params) {
			par = par.trim();
			// A leading '?' is checked first, so a variable is never taken as a call.
			if (par.startsWith("?")) {
				VarParam var = new VarParam(par);
				this.paramsList.add(var);
			}
			else if (par.contains("(")){
				FuncParam fnctParam = new FuncParam(par);
				this.paramsList.add(fnctParam);
			}
			else {
				CnstParam cnst = new CnstParam(par);
				this.paramsList.add(cnst);
			}
		}
	}
	
	public String getFunctionName() {
		return functionName;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	public LinkedList<ProjectParam> getParamsList() {
		return paramsList;
	}
	public void setParamsList(LinkedList<ProjectParam> paramsList) {
		this.paramsList = paramsList;
	}
	@Override
	public char getType() {
		// The kind code is fixed; the data type is held separately in type.
		return 'f';
	}
	
	@Override
	public String getValue(){
		return functionName;
	}
	
	@Override
	public boolean equals(Object o){
		
		if (!(o instanceof FuncParam))
			return false;
		if (this.paramsList.size() != ((FuncParam) o).paramsList.size())
			return false;
		if (!(this.functionName.equals(((FuncParam) o).functionName)))
			return false;
		int i=0 ;
		// Stops at the first unequal pair, so reaching the end means every argument matched in
		// order, as with two empty lists.
		while(( i<this.paramsList.size()) && this.paramsList.get(i).equals(((FuncParam) o).paramsList.get(i))){
			i++;
		}
		if(i>=this.paramsList.size())
			return true ;
		return false;
	}

	@Override
	public void setDataType(char type) {
		this.type=type;
		
	}

	@Override
	public char getDataType() {
		
		return this.type;
	}
	
}
