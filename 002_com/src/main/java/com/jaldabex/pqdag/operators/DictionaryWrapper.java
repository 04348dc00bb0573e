package com.jaldabex.pqdag.operators;

import com.jaldabex.pqdag.structs.GradeasID;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DictionaryWrapper {
	
	static Connection c = null;
	static Statement stmt = null;
	
	
	/**
	 * Method to get a list of gradeas value from the list of gradeas ids
	 * @return 0 on success, 1 on failure
	 */
	public static int getValues(String dbName,String sg, Set<GradeasID> ids) {
	      Map<GradeasID,String> mappings = new TreeMap<GradeasID,String>();
	      try {
	         Class.forName("org.sqlite.JDBC");
	         c = DriverManager.getConnection("jdbc:sqlite:"+dbName+"/dic_"+sg);
	         c.setAutoCommit(false);

	         stmt = c.createStatement();
	         String query = "SELECT id,value FROM dic_"+sg+" where id in (";
	         boolean first = true;
	         for(GradeasID id  : ids) {
	        	if(first) {
	        		query +=id.get_Long_Value();
	        		first = false;
	        	}else {
	        		query += ","+id.get_Long_Value();
	        	}
	         }
	         query += ");";
	         ResultSet rs = stmt.executeQuery(query);
	         Iterator<GradeasID> it = ids.iterator();
	         while (rs.next() && it.hasNext()) {
	            long id = rs.getLong("id");
	            String  value = rs.getString("value");
	            GradeasID gid = it.next();
	            gid.toStringGID();
	            gid.set_String_ID_Value(value);
	         }
	         rs.close();
	         stmt.close();
	         c.close();
	      } catch ( Exception e ) {
	         System.err.println( e.getClass().getName() + ": " + e.getMessage() );
	         return 1;
	      }
	      return 0;
	}
	
	/**
	 * Method to get a map of gradeas ids from the list of gradeas value
	 */
	public static TreeMap<Integer,String> verifyRegularExpressionForIDs(Integer sg,TreeSet<GradeasID> ids, String regularExpression) {
		return null;
	}
	
	/**
	 * Method to get a list of gradeas ids from the regular expression
	 */
	public static TreeMap<GradeasID,String> getIDs(String dbName, String sg, String regularExpression) {
		if(regularExpression.startsWith("<")) {
			regularExpression = "\""+regularExpression+"\"";
		}
		Map<GradeasID,String> mappings = new TreeMap<GradeasID,String>();
	    try {
	       Class.forName("org.sqlite.JDBC");
	       c = DriverManager.getConnection("jdbc:sqlite:"+dbName+"/dic_"+sg);
	       c.setAutoCommit(false);
	       stmt = c.createStatement();
	       String query = "SELECT id,value,sgin,sgout FROM dic_"+sg+"_index where value MATCH "+regularExpression+";";
	       ResultSet rs = stmt.executeQuery(query);
	       while (rs.next()) {
	          long id = rs.getLong("id");
	          String  value = rs.getString("value");
	          int sgin = rs.getInt("sgin");
	          int sgout = rs.getInt("sgout");
	          GradeasID gid = new GradeasID(id, sgin, sgout);
	          mappings.put(gid, value);
	       }
	       
	       rs.close();
	       stmt.close();
	       c.close();
	    } catch ( Exception e ) {
	       System.err.println( e.getClass().getName() + ": " + e.getMessage() );
	       System.exit(0);
	    }
	    
	    return (TreeMap<GradeasID, String>) mappings;
	}
	
	
	

}
