package com.meldator.database.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An Enhancer is called always when a new 
 * connection needs to be created.
 */
public interface IConnectionEnhancer
{
    /**
     * Called right before a new connection is created.
     * It is up to the receiver of this call to do 
     * something with it.
     *
     */
    public void prepareNewConnection() throws SQLException;
    
    /**
     * Called when a new database connection has been created.
     * createds connection is passed as an argument.
     * 
     * @param c the connection just created.
     */
    public void onNewConnection(Connection c) throws SQLException;

}
