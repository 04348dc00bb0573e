/*
 * Sortable key of two ints, recId and sqNumber, equal when both match and ordered by recId
 * ascending, then sqNumber descending.
 */
package com.jaldabex.pqdag.structs;

public class CompKeyWorkerSq implements Comparable<CompKeyWorkerSq>{
	private int recId;
	private int sqNumber;
	
	public CompKeyWorkerSq(int recId, int sqNumber){
		this.recId = recId;
		this.sqNumber=sqNumber;
	}
    
	public int getRecId(){
    	return this.recId;
    }
	
	public int getSqNumber(){
    	return this.sqNumber;
    }
	
	@Override
	public String toString(){
		return "recId:" + this.recId + " , SqNumber:" + this.sqNumber;
	}
	
	@Override
    public int hashCode() {
        // A product, so (2,3) and (3,2) share hash 6 and any key with a zero part hashes to 0;
        // equal keys still hash alike.
        return this.recId * this.sqNumber;
    }
	
    @Override
    public int compareTo(CompKeyWorkerSq obj) {
       // On equal recId the arguments are swapped, so for (1,5) against (1,3) Integer.compare(3,5)
       // gives -1 and the larger sqNumber sorts first.
       if(Integer.compare(this.recId,obj.getRecId())==0){
            return Integer.compare(obj.getSqNumber(),this.sqNumber);
        } else {
            return Integer.compare(this.recId,obj.getRecId());
        }
    }
    
	@Override
	public boolean equals(Object obj){
		if(obj instanceof CompKeyWorkerSq){
			CompKeyWorkerSq compKey = (CompKeyWorkerSq) obj;
			if((this.recId == compKey.getRecId() && this.sqNumber == compKey.getSqNumber())){
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}

}
