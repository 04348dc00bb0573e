/*
 * Serializable record, read-only after construction, linking a cst string to a code string and two
 * int sg values; toString shows only cst and code.
 */
package com.jaldabex.pqdag.structs;

import java.io.Serializable;

public class CstMapping implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable while the fields keep matching.
	 */
	private static final long serialVersionUID = -3921386906381070549L;
	private String cst;
	private String code;
	private int sgIn;
	private int sgOut;
	
	public CstMapping(String cst, String code, int sgIn, int sgOut){
		this.cst=cst;
		this.code=code;
		this.sgIn = sgIn;
		this.sgOut = sgOut; 
	}
	
	public String getCst(){
		return this.cst;
	}
	
	public String getCode(){
		return this.code;
	}
	
	public int getSgIn(){
    	return this.sgIn;
    }
	
	public int getSgOut(){
    	return this.sgOut;
    }
	
	@Override
	public String toString(){
		return "cst:" + this.cst + " , code:" + this.code;
	}

}
