/*
 * Keeps values whose decoded text fully matches a pattern in which each '*' stands for any text.
 */
package com.jaldabex.pqdag.Spatial.Filters;

import java.io.Serializable;
import java.util.regex.Pattern;

import com.jaldabex.pqdag.operators.Filter;
import com.jaldabex.pqdag.structs.GradeasID;

/** ?v matches "regex", '*' standing for any text (as Query.satisfyRegexBound) */
public class RegexFilter implements Filter, Serializable {
	private static final long serialVersionUID = 1L;
	private final Pattern pattern;

	public RegexFilter(String regex) {
		// The rest stays regex syntax, so "a*b" becomes "a(.*)b" and matches "axyzb".
		this.pattern = Pattern.compile(regex.replaceAll("\\*", "(.*)"));
	}

	@Override
	public boolean isFilterSatisfied(GradeasID id) {
		// matches() needs the whole text to fit, and a value with no decoded text is rejected.
		return id.get_String_ID_Value() != null && pattern.matcher(id.get_String_ID_Value()).matches();
	}
}
