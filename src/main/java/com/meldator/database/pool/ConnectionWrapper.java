/*
 * Wraps a driver Connection with the lease state a pool needs: lease and expireLease set and clear
 * an in-use flag, lease also stamps the time, and close hands the wrapper to its ConnectionPool
 * through returnConnection instead of closing the driver connection. Every other Connection method
 * passes straight to the wrapped connection, so statements, transactions and metadata are the
 * driver's own. A caller leases before use and gives the wrapper back with close; validate checks
 * the driver connection with a five-second isValid and turns an SQLException into false.
 */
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
    /**
     * The driver connection every delegating method calls; only the constructor assigns it, so
     * getConnection returns this same object for the wrapper's whole life.
     */
    private Connection m_connection;
    /**
     * The pool that close() hands this wrapper back to; the wrapper uses it for nothing else.
     */
    private ConnectionPool m_pool;
    /**
     * True between a successful lease() and the next expireLease(); it starts false, so a new
     * wrapper can be leased at once.
     */
    private boolean m_inUse = false;
    /**
     * Epoch milliseconds of the last successful lease(); 0 until the first one, and expireLease
     * leaves it unchanged.
     */
    private long m_lastUse = 0;

    /**
     * Takes no lease and checks nothing: the wrapper starts free with a last use of 0, and neither
     * argument is tested for null.
     */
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
        // The check and the set happen under the same lock: of two threads racing for a free
        // wrapper, only the first sees false here and gets true back.
        if (m_inUse)
            return false;
        m_inUse = true;
        // The time is stamped only on success, so a refused lease keeps the previous time.
        m_lastUse = System.currentTimeMillis();
        return true;
    }

    /**
     * A snapshot only; lease() is the call that decides ownership, since it checks and sets under
     * the lock.
     */
    public boolean inUse()
    {
        return m_inUse;
    }

    /**
     * Time of the last lease, comparable with System.currentTimeMillis() to tell how long the
     * wrapper has been held or idle.
     */
    public long getLastUse()
    {
        return m_lastUse;
    }

    /**
     * Frees the wrapper for the next lease(); it touches neither the driver connection nor
     * m_lastUse, and on a free wrapper it changes nothing.
     */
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
            // isValid waits at most 5 seconds for the driver to answer; an SQLException from the
            // driver counts as invalid instead of reaching the caller.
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
        // Closing the object returned here closes the driver connection itself, so that call does
        // not go through the pool.
        return m_connection;
    }

    /**
     * Hands the connection back to the pool instead of closing it.
     */
    public void close() throws SQLException
    {
        // Neither the driver connection nor m_inUse is touched here; what becomes of the lease is
        // left to returnConnection.
        m_pool.returnConnection(this);
    }

    /**
     * From here on each method forwards to m_connection with the same arguments, result and
     * exceptions; isClosed and isValid therefore report on the driver connection, so a wrapper
     * given back through close() still reads as open.
     */
    public void abort(java.util.concurrent.Executor executor) throws SQLException { m_connection.abort(executor); }
    public void clearWarnings() throws SQLException { m_connection.clearWarnings(); }
    public void commit() throws SQLException { m_connection.commit(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return m_connection.createArrayOf(typeName, elements); }
    public Blob createBlob() throws SQLException { return m_connection.createBlob(); }
    public Clob createClob() throws SQLException { return m_connection.createClob(); }
    public NClob createNClob() throws SQLException { return m_connection.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return m_connection.createSQLXML(); }
    public Statement createStatement() throws SQLException { return m_connection.createStatement(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return m_connection.createStatement(resultSetType, resultSetConcurrency); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return m_connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return m_connection.createStruct(typeName, attributes); }
    public boolean getAutoCommit() throws SQLException { return m_connection.getAutoCommit(); }
    public String getCatalog() throws SQLException { return m_connection.getCatalog(); }
    public Properties getClientInfo() throws SQLException { return m_connection.getClientInfo(); }
    public String getClientInfo(String name) throws SQLException { return m_connection.getClientInfo(name); }
    public int getHoldability() throws SQLException { return m_connection.getHoldability(); }
    public DatabaseMetaData getMetaData() throws SQLException { return m_connection.getMetaData(); }
    public int getNetworkTimeout() throws SQLException { return m_connection.getNetworkTimeout(); }
    public String getSchema() throws SQLException { return m_connection.getSchema(); }
    public int getTransactionIsolation() throws SQLException { return m_connection.getTransactionIsolation(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return m_connection.getTypeMap(); }
    public SQLWarning getWarnings() throws SQLException { return m_connection.getWarnings(); }
    public boolean isClosed() throws SQLException { return m_connection.isClosed(); }
    public boolean isReadOnly() throws SQLException { return m_connection.isReadOnly(); }
    public boolean isValid(int timeout) throws SQLException { return m_connection.isValid(timeout); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return m_connection.isWrapperFor(iface); }
    public String nativeSQL(String sql) throws SQLException { return m_connection.nativeSQL(sql); }
    public CallableStatement prepareCall(String sql) throws SQLException { return m_connection.prepareCall(sql); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return m_connection.prepareStatement(sql); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return m_connection.prepareStatement(sql, columnNames); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return m_connection.prepareStatement(sql, autoGeneratedKeys); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return m_connection.prepareStatement(sql, columnIndexes); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { m_connection.releaseSavepoint(savepoint); }
    public void rollback() throws SQLException { m_connection.rollback(); }
    public void rollback(Savepoint savepoint) throws SQLException { m_connection.rollback(savepoint); }
    public void setAutoCommit(boolean autoCommit) throws SQLException { m_connection.setAutoCommit(autoCommit); }
    public void setCatalog(String catalog) throws SQLException { m_connection.setCatalog(catalog); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { m_connection.setClientInfo(properties); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { m_connection.setClientInfo(name, value); }
    public void setHoldability(int holdability) throws SQLException { m_connection.setHoldability(holdability); }
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException { m_connection.setNetworkTimeout(executor, milliseconds); }
    public void setReadOnly(boolean readOnly) throws SQLException { m_connection.setReadOnly(readOnly); }
    public Savepoint setSavepoint() throws SQLException { return m_connection.setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return m_connection.setSavepoint(name); }
    public void setSchema(String schema) throws SQLException { m_connection.setSchema(schema); }
    public void setTransactionIsolation(int level) throws SQLException { m_connection.setTransactionIsolation(level); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { m_connection.setTypeMap(map); }
    /**
     * unwrap and isWrapperFor ask the driver connection, not this wrapper, so a request for
     * ConnectionWrapper itself is answered by the driver.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return m_connection.unwrap(iface); }
}
