/*
 * Hands out one JDBC Statement per sg value, opening the SQLite database at dbName/dic_sg on the
 * first request and caching the statement for later calls.
 */
package com.jaldabex.pqdag.operators;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqliteConnectionSinglton {

    private static HashMap<String,Statement> statments=new HashMap<>();

    public static Statement getConnectionToDb(String dbName,String sg) {
        // The cache is keyed by sg alone, so a later call with another dbName but the same sg gets
        // the first statement.
        Statement statement=statments.get(sg);
        if (statement!=null)
            return statement;
        Connection connection;
        
        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbName + "/dic_"+sg);
            // With auto-commit off, changes made through the statement need an explicit commit on
            // its connection.
            connection.setAutoCommit(false);
            statement = connection.createStatement();
            statments.put(sg, statement);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SqliteConnectionSinglton.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);

        } catch (SQLException ex) {
            Logger.getLogger(SqliteConnectionSinglton.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        return statement;
    }
}
