/*
 * Looks up dictionary entries in SQLite. getValues, getValues_oneDic and getValuesWKB turn numeric
 * GradeasIDs into their stored text or geometry, using a statement from SqliteConnectionSinglton.
 * getExtactMATCH and getIDs go the other way: they open a connection per call and find the ids
 * whose indexed value matches a full-text expression. getValues_oneDic and getValuesWKB also test
 * each resolved id against the query's dictionary filters and queue failing hyperedges in the
 * SQMatcher. All methods write the same static stmt, c and query fields, and isMultiDicFils
 * chooses between per-subgraph tables dic_<sg> and the single dictionary dic_0 (dic_sp for
 * geometries).
 */
package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.Spatial.DependencyManager;
import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.Spatial.Entities.GeoFactory;
import com.jaldabex.pqdag.Spatial.Entities.Geometry;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.Pair;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DictionaryWrapper {
	/**
	 * Set only by getExtactMATCH and getIDs, which open, use and close it within one call.
	 */
	static Connection c = null;
	/**
	 * Statement from SqliteConnectionSinglton; each lookup method replaces it before running its
	 * query.
	 */
	static Statement stmt = null;
	/**
	 * Holds the SQL text of the latest lookup; every method rebuilds it from scratch.
	 */
	static String query;

	/**
	 * Read and written only through getCmp and setCmp in this class.
	 */
	private static Integer cmp = 0;
	/**
	 * While false, every lookup ignores the sg argument and reads dictionary 0 (sp for
	 * geometries); setMultiDicFilsMode turns it on and nothing here turns it off.
	 */
	static boolean isMultiDicFils = false;
	private static GeoFactory factory;
	static {
		factory = DependencyManager.getGeometryFactory();
	}

	/**
	 * Method to get a list of gradeas value from the list of gradeas ids
	 * @return 0 on success, 1 on failure
	 */
	public static int getValues(String dbName, String sg, Set<GradeasID> ids) {
		// The caller's sg only counts in multi-file mode. In single mode, ids 3 and 7 give the
		// query SELECT id,value FROM dic_0 where id in (3,7);
		if (!isMultiDicFils)
			sg = "0";
		TreeMap<Long, String> mappings = new TreeMap<Long, String>();
		try {
			stmt = SqliteConnectionSinglton.getConnectionToDb(dbName, sg);
			query = "SELECT id,value FROM dic_" + sg + " where id in (";

			boolean first = true;
			for (GradeasID id : ids) {
				if (first) {
					query += id.get_Long_Value();
					first = false;
				} else {
					query += "," + id.get_Long_Value();
				}
			}
			query += ");";
			ResultSet rs = stmt.executeQuery(query);			
			while (rs.next()) {
				long id = rs.getLong("id");
				String value = rs.getString("value");
				mappings.put(id, value);
			}
			rs.close();
			// each id takes the row of its own id: one the dictionary lacks shifts no other
			for (GradeasID gid : ids) {
				String value = mappings.get(gid.get_Long_Value());
				if (value != null) {
					gid.toStringGID();
					gid.set_String_ID_Value(value);
				}
			}

		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			// Any failure is printed and reported as 1 instead of being thrown; ids filled before
			// the failure keep their new value.
			return 1;
		}
		return 0;
	}

	/**
	 * Resolves the ids of one entry, whose TreeMap maps each GradeasID to (filter position,
	 * hyperedge) pairs, then checks each resolved id against the dictionary filters of subquery
	 * sQ. Rows sorted by id are merged with the TreeMap keys in a single pass, which requires the
	 * key order to rise with get_Long_Value. Returns 0 on success and 1 on failure.
	 */
	public static int getValues_oneDic(String dbName, String sg,
			Map.Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry, Query query_qdag,
			SQMatcher sQ) {
		if (!isMultiDicFils)
			sg = "0";
		TreeMap<Long, String> mappings = new TreeMap<Long, String>();
		try {
			stmt = SqliteConnectionSinglton.getConnectionToDb(dbName, sg);
			query = "SELECT id,value FROM " + "dic_" + sg + " where id in (";

			boolean first = true;
			for (GradeasID id : entry.getValue().keySet()) {
				if (first) {
					query += id.get_Long_Value();
					first = false;
				} else {
					query += "," + id.get_Long_Value();
				}
			}
			// The ORDER BY lets the loop below pair rows with map keys by walking both forward
			// once.
			query += ") ORDER BY id;";
			ResultSet rs = stmt.executeQuery(query);
			String value;
			GradeasID gid;
			Iterator<Map.Entry<GradeasID, ArrayList<Pair<Integer, Integer>>>> it = entry.getValue().entrySet().iterator();
			// Stops as soon as either the rows or the map keys run out.
			while (rs.next() && it.hasNext()) {
				long id = rs.getLong("id");
				if (id == 5021)
					System.out.println("here ==========================########################");
				value = rs.getString("value");
				Map.Entry<GradeasID, ArrayList<Pair<Integer, Integer>>> it_objetct = it.next();
				// the rows come in id order: pass the ids the dictionary lacks
				while (it_objetct.getKey().get_Long_Value() < id)
					it_objetct = it.next();
				gid = it_objetct.getKey();
				gid.toStringGID();
				gid.set_String_ID_Value(value);
				// Example: the pair (2, 15) means position 2 of subquery sQ uses this id; if the
				// filters there reject it, hyperedge 15 is queued for deletion.
				for (Pair<Integer, Integer> ref : it_objetct.getValue()) {
					if (!query_qdag.isDictionaryFliltersSatisfyed(sQ.getId(), ref.getT(), gid)) {
						sQ.addHyperEdgeToDelete(ref.getU());
					}

				}
			}
			rs.close();

		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Spatial counterpart of getValues_oneDic. For each sid it reads the bounds and the WKB
	 * geometry from dic_sp (dic_<sg> in multi-file mode) and stores the box, the parsed geometry
	 * and its string form on the GradeasID, then applies the same filter check. The SQL is built
	 * before the try, so only failures from running the query onward become a return of 1.
	 */
	public static int getValuesWKB(String dbName, String sg,
			Map.Entry<Integer, TreeMap<GradeasID, ArrayList<Pair<Integer, Integer>>>> entry, Query query_qdag,
			SQMatcher sQ) {
		if (!isMultiDicFils)
			sg = "sp";
		byte[] wkb_bytes;
		TreeMap<Long, String> mappings = new TreeMap<Long, String>();
		stmt = SqliteConnectionSinglton.getConnectionToDb(dbName, sg);
		query = "SELECT sid,xmin,ymin,xmax,ymax,s_object FROM dic_" + sg + " where sid in (";

		boolean first = true;
		for (GradeasID id : entry.getValue().keySet()) {
			if (first) {
				query += id.get_Long_Value();
				first = false;
			} else {
				query += "," + id.get_Long_Value();
			}
		}
		query += ") ORDER BY sid;";
		try {
			ResultSet rs = stmt.executeQuery(query);
			double xmin, ymin, xmax, ymax;
			Bbox box ;
			Geometry entryGeo; 
			GradeasID gid;
			Iterator<Map.Entry<GradeasID, ArrayList<Pair<Integer, Integer>>>> it = entry.getValue().entrySet().iterator();
			while (rs.next() && it.hasNext()) {
				wkb_bytes = rs.getBytes("s_object");
				xmin = rs.getDouble("xmin");
				ymin = rs.getDouble("ymin");
				xmax = rs.getDouble("xmax");
				ymax = rs.getDouble("ymax");
				// The box comes from the stored xmin, ymin, xmax and ymax columns, not from the
				// geometry.
				box = factory.createBbox(xmin, ymin, xmax, ymax);

				Map.Entry<GradeasID, ArrayList<Pair<Integer, Integer>>> it_objetct = it.next();
				// the rows come in sid order: pass the ids the dictionary lacks
				while (it_objetct.getKey().get_Long_Value() < rs.getLong("sid"))
					it_objetct = it.next();
				gid = it_objetct.getKey();
				gid.setBbox(box);
				// A parse failure is caught below and ends the whole entry with 1, which leaves
				// the later ids unresolved.
				entryGeo = factory.readWKB(wkb_bytes);
				gid.setGeoData(entryGeo);
				gid.set_String_ID_Value(entryGeo.toString());
				for (Pair<Integer, Integer> ref : it_objetct.getValue()) {
					if (!query_qdag.isDictionaryFliltersSatisfyed(sQ.getId(), ref.getT(), gid)) {
						sQ.addHyperEdgeToDelete(ref.getU());
					}

				}

			}
			rs.close();

		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Method to get a map of gradeas ids from the list of gradeas value
	 */
	public static TreeMap<Integer, String> verifyRegularExpressionForIDs(Integer sg, TreeSet<GradeasID> ids,
			String regularExpression) {
		return null;

	}

	/**
	 * Finds the ids whose indexed value equals CONSTANT exactly. It anchors CONSTANT with ^ and $
	 * inside its quotes and searches dic_<sg>_index with MATCH in the database file
	 * dbName/dic_<sg>. Each hit becomes a GradeasID built from id, sgin and sgout, mapped to its
	 * value.
	 */
	public static TreeMap<GradeasID, String> getExtactMATCH(String dbName, String sg, String CONSTANT) {
		if (!isMultiDicFils)
			sg = "0";
		// A value beginning with < is quoted here. Any other value must arrive with a quote at
		// each end, because the anchors go one character in from each end.
		if (CONSTANT.startsWith("<")) {
			CONSTANT = "\"" + CONSTANT + "\"";
		}
		TreeMap<GradeasID, String> mappings = new TreeMap<GradeasID, String>();
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:" + dbName + "/dic_" + sg);
			c.setAutoCommit(false);

			// Example: the text <a> becomes "<a>", then "^<a>", then "^<a>$", and matchArgument
			// passes ^<a>$ to MATCH.
			StringBuilder str = new StringBuilder(CONSTANT);
			str.insert(1, '^');
			str.insert(str.length() - 1, '$');
			query = "SELECT id,value,sgin,sgout FROM dic_" + sg + "_index where value MATCH ?;";
			// The expression is bound as a parameter, so its quotes and symbols reach MATCH as
			// text rather than as SQL.
			PreparedStatement ps = c.prepareStatement(query);
			ps.setString(1, matchArgument(str.toString()));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long id = rs.getLong("id");
				String value = rs.getString("value");
				int sgin = rs.getInt("sgin");
				int sgout = rs.getInt("sgout");
				GradeasID gid = new GradeasID(id, sgin, sgout);
				mappings.put(gid, value);
			}
			rs.close();
			ps.close();
			c.close();

		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			// Any failure stops the whole JVM with status 1, so a caller never receives a partial
			// map.
			System.exit(1);
		}
		return mappings;
	}

	/**
	 * Removes one pair of matching outer quotes, single or double, and turns each doubled quote
	 * inside into one; e.g. 'it''s' becomes it's. Text shorter than two characters, or not wrapped
	 * in the same quote at both ends, is returned unchanged.
	 */
	private static String matchArgument(String literal) {
		if (literal.length() >= 2) {
			char q = literal.charAt(0);
			if ((q == '"' || q == '\'') && literal.charAt(literal.length() - 1) == q) {
				String inner = literal.substring(1, literal.length() - 1);
				return inner.replace("" + q + q, String.valueOf(q));
			}
		}
		return literal;
	}

	/**
	 * Method to get a list of gradeas ids from the regular expression
	 */
	public static TreeMap<GradeasID, String> getIDs(String dbName, String sg, String regularExpression) {
		if (!isMultiDicFils)
			sg = "0";
		// Uses the same quoting and search as getExtactMATCH but without the ^ and $ anchors, so
		// it returns every indexed value the expression matches and prints each hit.
		if (regularExpression.startsWith("<")) {
			regularExpression = "\"" + regularExpression + "\"";
		}
		TreeMap<GradeasID, String> mappings = new TreeMap<GradeasID, String>();
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:" + dbName + "/dic_" + sg);
			c.setAutoCommit(false);
			query = "SELECT id,value,sgin,sgout FROM dic_" + sg + "_index where value MATCH ?;";
			System.out.println(query);
			PreparedStatement ps = c.prepareStatement(query);
			ps.setString(1, matchArgument(regularExpression));
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long id = rs.getLong("id");
				String value = rs.getString("value");
				int sgin = rs.getInt("sgin");
				int sgout = rs.getInt("sgout");
				GradeasID gid = new GradeasID(id, sgin, sgout);
				mappings.put(gid, value);
				System.out.println("ID = " + id);
				System.out.println("Value = " + value);
			}
			rs.close();
			ps.close();
			c.close();

		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			System.exit(1);
		}
		return mappings;
	}

	/**
	 * One-way switch to per-subgraph dictionaries; because the flag is static, it affects every
	 * later lookup by all callers.
	 */
	public static void setMultiDicFilsMode() {
		isMultiDicFils = true;
	}

	public static boolean isMuliFilesDic() {
		return isMultiDicFils;
	}

	public static Integer getCmp() {
		return cmp;
	}

	public static void setCmp(Integer cmp) {
		DictionaryWrapper.cmp = cmp;
	}

}
