package com.meldator.database.pool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/**
 * A pooled connection: the Connection that ConnectionPool hands out. close() gives it back to its
 * pool, every other method goes to the driver's connection.
 */
public class ConnectionWrapper implements Connection
{
    private Connection m_connection;
    private ConnectionPool m_pool;
    private boolean m_inUse = false;
    private long m_lastUse = 0;

    public ConnectionWrapper(Connection connection, ConnectionPool pool)
    {
        m_connection = connection;
        m_pool = pool;
    }

    /**
     * Takes the connection when it is free, and marks it in use with the time.
     */
    public synchronized boolean lease()
    {
        if (m_inUse)
            return false;
        m_inUse = true;
        m_lastUse = System.currentTimeMillis();
        return true;
    }

    public boolean inUse()
    {
        return m_inUse;
    }

    public long getLastUse()
    {
        return m_lastUse;
    }

    public synchronized void expireLease()
    {
        m_inUse = false;
    }

    /**
     * True while the driver's connection still answers.
     */
    public boolean validate()
    {
        try
        {
            return m_connection.isValid(5);
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /**
     * The driver's connection.
     */
    public Connection getConnection()
    {
        return m_connection;
    }

    /**
     * Hands the connection back to the pool instead of closing it.
     */
    public void close() throws SQLException
    {
        m_pool.returnConnection(this);
    }

    public void abort(java.util.concurrent.Executor p0) throws SQLException { m_connection.abort(p0); }
    public void clearWarnings() throws SQLException { m_connection.clearWarnings(); }
    public void commit() throws SQLException { m_connection.commit(); }
    public Array createArrayOf(String p0, Object[] p1) throws SQLException { return m_connection.createArrayOf(p0, p1); }
    public Blob createBlob() throws SQLException { return m_connection.createBlob(); }
    public Clob createClob() throws SQLException { return m_connection.createClob(); }
    public NClob createNClob() throws SQLException { return m_connection.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return m_connection.createSQLXML(); }
    public Statement createStatement() throws SQLException { return m_connection.createStatement(); }
    public Statement createStatement(int p0, int p1) throws SQLException { return m_connection.createStatement(p0, p1); }
    public Statement createStatement(int p0, int p1, int p2) throws SQLException { return m_connection.createStatement(p0, p1, p2); }
    public Struct createStruct(String p0, Object[] p1) throws SQLException { return m_connection.createStruct(p0, p1); }
    public boolean getAutoCommit() throws SQLException { return m_connection.getAutoCommit(); }
    public String getCatalog() throws SQLException { return m_connection.getCatalog(); }
    public Properties getClientInfo() throws SQLException { return m_connection.getClientInfo(); }
    public String getClientInfo(String p0) throws SQLException { return m_connection.getClientInfo(p0); }
    public int getHoldability() throws SQLException { return m_connection.getHoldability(); }
    public DatabaseMetaData getMetaData() throws SQLException { return m_connection.getMetaData(); }
    public int getNetworkTimeout() throws SQLException { return m_connection.getNetworkTimeout(); }
    public String getSchema() throws SQLException { return m_connection.getSchema(); }
    public int getTransactionIsolation() throws SQLException { return m_connection.getTransactionIsolation(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return m_connection.getTypeMap(); }
    public SQLWarning getWarnings() throws SQLException { return m_connection.getWarnings(); }
    public boolean isClosed() throws SQLException { return m_connection.isClosed(); }
    public boolean isReadOnly() throws SQLException { return m_connection.isReadOnly(); }
    public boolean isValid(int p0) throws SQLException { return m_connection.isValid(p0); }
    public boolean isWrapperFor(Class<?> p0) throws SQLException { return m_connection.isWrapperFor(p0); }
    public String nativeSQL(String p0) throws SQLException { return m_connection.nativeSQL(p0); }
    public CallableStatement prepareCall(String p0) throws SQLException { return m_connection.prepareCall(p0); }
    public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException { return m_connection.prepareCall(p0, p1, p2); }
    public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException { return m_connection.prepareCall(p0, p1, p2, p3); }
    public PreparedStatement prepareStatement(String p0) throws SQLException { return m_connection.prepareStatement(p0); }
    public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException { return m_connection.prepareStatement(p0, p1); }
    public PreparedStatement prepareStatement(String p0, int p1) throws SQLException { return m_connection.prepareStatement(p0, p1); }
    public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException { return m_connection.prepareStatement(p0, p1); }
    public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException { return m_connection.prepareStatement(p0, p1, p2); }
    public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException { return m_connection.prepareStatement(p0, p1, p2, p3); }
    public void releaseSavepoint(Savepoint p0) throws SQLException { m_connection.releaseSavepoint(p0); }
    public void rollback() throws SQLException { m_connection.rollback(); }
    public void rollback(Savepoint p0) throws SQLException { m_connection.rollback(p0); }
    public void setAutoCommit(boolean p0) throws SQLException { m_connection.setAutoCommit(p0); }
    public void setCatalog(String p0) throws SQLException { m_connection.setCatalog(p0); }
    public void setClientInfo(Properties p0) throws SQLClientInfoException { m_connection.setClientInfo(p0); }
    public void setClientInfo(String p0, String p1) throws SQLClientInfoException { m_connection.setClientInfo(p0, p1); }
    public void setHoldability(int p0) throws SQLException { m_connection.setHoldability(p0); }
    public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException { m_connection.setNetworkTimeout(p0, p1); }
    public void setReadOnly(boolean p0) throws SQLException { m_connection.setReadOnly(p0); }
    public Savepoint setSavepoint() throws SQLException { return m_connection.setSavepoint(); }
    public Savepoint setSavepoint(String p0) throws SQLException { return m_connection.setSavepoint(p0); }
    public void setSchema(String p0) throws SQLException { m_connection.setSchema(p0); }
    public void setTransactionIsolation(int p0) throws SQLException { m_connection.setTransactionIsolation(p0); }
    public void setTypeMap(Map<String, Class<?>> p0) throws SQLException { m_connection.setTypeMap(p0); }
    public <T> T unwrap(Class<T> p0) throws SQLException { return m_connection.unwrap(p0); }
}
