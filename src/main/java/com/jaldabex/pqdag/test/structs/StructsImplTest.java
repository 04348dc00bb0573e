/*
 * Checks a GradeasID built from an int value and in/out segments: its text form, its segment
 * getters and compareTo on two equal grades; a CompositeValue is also built from three grades and
 * an index list and printed.
 */
package com.jaldabex.pqdag.test.structs;

import com.jaldabex.pqdag.structs.CompositeValue;
import com.jaldabex.pqdag.structs.GradeasID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.jupiter.api.Test;

public class StructsImplTest {
	
	@Test
	public final void testQID() {
		GradeasID gid1= new GradeasID(10, 1, 2);
		
		// The text form of the grade is its value's decimal digits, here "10".
		Assert.assertTrue("value Extract failed !", gid1.toString().equals("10"));
		Assert.assertTrue("in segment Extract failed !", gid1.get_in_sg()==1);
		Assert.assertTrue("out segment Extract failed !", gid1.get_out_sg()==2);
		
		// testing compareQID
		GradeasID gid2= new GradeasID(10, 1, 2);
		
		// Grades with the same value and segments must compare as equal, returning 0.
		Assert.assertTrue("compare two QIDs!", gid1.compareTo(gid2)==0);
		
	}
	
	@Test
	public final void testCompositeValue(){
		GradeasID gid1= new GradeasID(10, 1, 2);
		GradeasID gid2= new GradeasID(11, 1, 2);
		GradeasID gid3= new GradeasID(13, 1, 2);
		
		ArrayList<GradeasID> gIds= new ArrayList<>();
		gIds.add(gid1);
		gIds.add(gid2);
		gIds.add(gid3);
		
		List<Integer> ints= new ArrayList<>();
		ints.add(0);
		ints.add(1);
		ints.add(2);
		
		CompositeValue cValue= new CompositeValue(gIds, ints);
		
		// The composite's text is only printed for inspection; nothing about it is asserted.
		System.out.println(cValue);
		
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testAdd() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testSubstract() {
		Assert.fail("Not yet implemented");
	}

}
