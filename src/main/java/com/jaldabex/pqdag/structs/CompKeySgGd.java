/*
 * Composite map key made of an int sgId and a GradeasID; two keys are equal only when both parts
 * match, and the hash combines both so that equal keys hash alike.
 */
package com.jaldabex.pqdag.structs;

public class CompKeySgGd {
	private int sgId;
	private GradeasID gradeasID;
	
	public CompKeySgGd(int sgId, GradeasID gradeasID){
		this.sgId = sgId;
		this.gradeasID=gradeasID;
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj instanceof CompKeySgGd){
			CompKeySgGd compKey = (CompKeySgGd) obj;
			if((this.sgId == compKey.getSgId() && this.gradeasID.equals(compKey.getGradeasID()))){
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}
	
	public int getSgId() {
		return this.sgId;
	}
	
	public GradeasID getGradeasID() {
		return this.gradeasID;
	}
	
	@Override
	public String toString(){
		return "sgId:" + this.sgId + " , gradeasId:" + gradeasID;
	}
	
	@Override
    public int hashCode() {
        // Multiplies the two hashes, so every key with sgId 0 hashes to 0.
        return Integer.hashCode(this.sgId) * this.gradeasID.hashCode();
    }

}
