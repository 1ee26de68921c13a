/*
 * Holds a fixed-length integer vector that equals compares element by element, so profiles with
 * the same values act as the same map key.
 */
package nlp.smt.sba;

import java.util.HashMap;
import java.util.Map;

public class SBAProfile {

	public int[] vec;
	public SBAProfile(int vecSize){
		this.vec=new int[vecSize];
		
		}
	
	public void output(){
		for(int id:vec) System.out.print(id+" ");
	}
	
	public void set(int id,int ret){
		vec[id]=ret;
	}
	
	@Override
	public boolean equals(Object obj){
		if (obj == null) {
			return false;
			}
		if (!obj.getClass().isInstance(this)) {
			return false;
			}
		SBAProfile pro=(SBAProfile)obj;
		if (this.vec.length==pro.vec.length) {
		for(int i=0;i<this.vec.length;i++){
			if(this.vec[i]!=pro.vec[i]) return false;
		}
		return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashing only the length stays consistent with equals, but it puts every profile of the
		// same length in one bucket.
		return vec.length;
	}

	
	public static void main(String[] args)
	{
		Map<SBAProfile,Integer> test=new HashMap<SBAProfile, Integer>();
		SBAProfile p1=new SBAProfile(3);
		SBAProfile p2=new SBAProfile(3);
		System.out.println(p1.equals(p2));
		test.put(p1, 1);
		test.put(p2, 2);
		// p1 and p2 are both zero vectors of length 3 and so are equal, which leaves one entry
		// with key p1 and value 3.
		test.put(p1, 3);
		
		for(SBAProfile key:test.keySet()){
			System.out.println(key.vec.length+" "+test.get(key));
		}
	} 
	
}
