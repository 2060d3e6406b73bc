package com.meldator.database.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A connection pool
 *
 */
public class ConnectionPool
{  
    /**
     * This class is a Key for a connection pool. Two keys
     * are equal if URL, user and password match, ignoring case.
     */
    public static final class Key
    {
        private String url;
        private String user;
        private String password;
        protected int hashcode;

        private Key(String url, String user, String password)
        {
            this.url = url;
            this.user = user;
            this.password = password;

            // The hash uses the lower-cased fields, so keys that differ only in case get the same
            // hash, as equals needs. The weights are 1, 17 and 289 (17 squared). A null url, user
            // or password throws NullPointerException here.
            hashcode =
                url.toLowerCase().hashCode() +
                17 * user.toLowerCase().hashCode() +
                289 * password.toLowerCase().hashCode();
        }

        public boolean equals(Object rhs)
        {
            if (rhs instanceof Key)
            {
                Key other = (Key) rhs;

                // The cached hash is compared first as a cheap early rejection before the three
                // case-insensitive string compares.
                return (hashcode == other.hashcode)
                    &&  (url.equalsIgnoreCase(other.url))
                    &&  (user.equalsIgnoreCase(other.user))
                    &&  (password.equalsIgnoreCase(other.password));
            }
            return false;
        }

        public int hashCode()
        {
            return hashcode;
        }
    }

    public static Key createKey(String url, String user, String password)
    {
        return new Key(url, user, password);
    }

    /**
     *  The actual connections
     */
    protected List m_connections;
    /**
     *  reap dead connections after this many msecs.
     */
    protected long m_timeout = 60 * 1000;
    /**
     *  the reaper to weed out the dead connections.
     */
    protected ConnectionReaper m_reaper;
    /**
     *  the initial poolsize.
     */
    protected int m_poolsize = 10;
    /**
     * The cnx enhancer called for every new created cnx.
     */
    protected IConnectionEnhancer m_enhancer;
    /**
     *  Key of this pool
     */
    private Key m_key;
    /**
     * Set once the pool has been shut down.
     */
    protected boolean m_shutdown = false;

    /**
     * Creates a new ConnectionPool
     */
    public ConnectionPool(Key key)
    {
        m_key = key;
        // m_poolsize is only the initial Vector capacity. getConnection adds wrappers with no
        // upper limit.
        m_connections = new Vector(m_poolsize);
        // m_key must be assigned before this line, because the reaper builds its thread name from
        // pool.m_key.url. The thread starts before the constructor returns.
        m_reaper = new ConnectionReaper(this);
        m_reaper.start();
    }

    /**
     * Removes connections from the pool that are in use, have not
     * been used within the timeout and no longer validate.
     */
    public synchronized void reapConnections()
    {
        // Cutoff for idleness, m_timeout being 60,000 ms. For example, now = 1,000,000 gives stale
        // = 940,000.
        long stale = System.currentTimeMillis() - m_timeout;
        Iterator iter = m_connections.iterator();
        while ((iter != null) && (iter.hasNext()))
        {
            ConnectionWrapper cnx = (ConnectionWrapper)iter.next();
            // An entry is dropped only when all three hold: it is leased, it was last used before
            // the cutoff, and validate() fails. Dropped entries are not closed here.
            if (((cnx.inUse()) && (stale > cnx.getLastUse()))
                && (!cnx.validate()))
                iter.remove();
        }
    }

    /**
     * Shutdown the pool...close the underlying connections.
     *
     */
    public synchronized void shutdown()
    {
        // The flag is set first, so later getConnection calls throw and connections handed back
        // through returnConnection get closed. The reaper loop also ends after its current sleep.
        m_shutdown = true;
        Iterator iter = m_connections.iterator();
        while ((iter != null) && (iter.hasNext()))
        {
            ConnectionWrapper cnx = (ConnectionWrapper)iter.next();
            // The entry leaves the list before the close attempt, so a failing close still leaves
            // it out of the pool.
            iter.remove();
            try
            {
                Connection c = cnx.getConnection();
                if (!c.isClosed())
                    c.close();
            }
            catch (java.sql.SQLException sqle)
            {
                // A close failure is only printed, and the remaining connections are still closed.
                sqle.printStackTrace();
            }
        }
    }

    /**
     * Obtain a connection from the pool.
     *
     * If no connection is available, a new one will be created
     * and added to the pool.
     *
     * @throws IllegalStateException if {@link #shutdown} has been called.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        if (m_shutdown)
        {
            throw new IllegalStateException("Pool has been shutdown, cannot give any connection.");
        }

        for (int i = 0; i < m_connections.size(); i++)
        {
            ConnectionWrapper c = (ConnectionWrapper)m_connections.get(i);
            // The first wrapper whose lease() returns true is handed out. The caller gets the
            // wrapper, not the raw driver connection.
            if (c.lease())
            {
                return c;
            }
        }

        // didn't find a connection. Let's make a new one.
        if (m_enhancer != null)
            m_enhancer.prepareNewConnection();
        
        // An SQLException from either enhancer hook or from the driver propagates, and nothing is
        // added to the pool; a connection already opened is closed first.
        Connection c = DriverManager.getConnection(m_key.url, m_key.user, m_key.password);
        
        if (m_enhancer != null)
        {
            try
            {
                m_enhancer.onNewConnection(c);
            }
            catch (SQLException e)
            {
                c.close();
                throw e;
            }
        }
        
        ConnectionWrapper cw = new ConnectionWrapper(c, this);
        // The new wrapper is leased before it enters the list, so it is never listed unleased.
        cw.lease();

        m_connections.add(cw);
        return cw;
    }

    /**
     * Return a connection to the pool.
     */
    public synchronized void returnConnection(ConnectionWrapper c)
    {
        // see if we have to shutdown
        if (m_shutdown)
        {
            // close the connection
            try
            {
                // After shutdown, a returned connection is closed and its lease is still expired
                // below.
                c.getConnection().close();
            }
            catch (java.sql.SQLException e)
            {
                e.printStackTrace();
            }
        }
        // return the lease.
        c.expireLease();
    }

    /**
     * Thread class that reaps the connections...
     *
     */
    static class ConnectionReaper extends Thread
    {
        private ConnectionPool pool;
        /**
         * 1000 * 60 * 5 = 300,000 ms between reap passes. This is independent of m_timeout.
         */
        private final long delay = 1000 * 60 * 5; // 5 minutes.

        ConnectionReaper(ConnectionPool pool)
        {
            super("CnxReaper-" + pool.m_key.url);
            this.pool = pool;
        }

        /**
         * Call the reaper to reap connections ever delay msecs.
         */
        public void run()
        {
            // The flag is checked only before each sleep, so after shutdown the thread can sleep
            // up to 5 more minutes and run one more reap pass.
            while (!pool.m_shutdown)
            {
                try
                {
                    // An interrupt is swallowed and only makes the next reap pass come early.
                    sleep(delay);
                }
                catch (InterruptedException e)
                {
                }
                pool.reapConnections();
            }
        }
    }

    /**
     * @return Returns the enhancer.
     */
    public IConnectionEnhancer getEnhancer()
    {
        return m_enhancer;
    }

    /**
     * @param enhancer The enhancer to set.
     */
    public void setEnhancer(IConnectionEnhancer enhancer)
    {
        m_enhancer = enhancer;
    }

    /**
     * @return Returns the key of this pool.
     */
    public Key getKey()
    {
        return m_key;
    }



}
