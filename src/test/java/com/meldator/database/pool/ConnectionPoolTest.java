/*
 * Exercises ConnectionPool on an in-memory H2 database: leasing, reuse after close, reaping of
 * stale leases and shutdown. The enhancer records both of its callbacks, so each test can count
 * how many driver connections were opened. Every test shuts the pool down afterwards.
 */
package com.meldator.database.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectionPoolTest
{
	private final List<String> calls = new ArrayList<>();
	private final ConnectionPool pool = new ConnectionPool(
			ConnectionPool.createKey("jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1", "sa", ""));

	ConnectionPoolTest()
	{
		pool.setEnhancer(new IConnectionEnhancer()
		{
			public void prepareNewConnection()
			{
				calls.add("prepare");
			}

			public void onNewConnection( Connection c )
			{
				// Records whether the enhancer saw the raw driver connection or the pool's
				// wrapper; the tests expect the raw one.
				calls.add("new " + (c instanceof ConnectionWrapper ? "wrapper" : "driver"));
			}
		});
	}

	@AfterEach
	void shutdown()
	{
		pool.shutdown();
	}

	@Test
	void handedBackConnectionIsReusedWithoutANewOne() throws Exception
	{
		Connection first = pool.getConnection();
		try( ResultSet rs = first.createStatement().executeQuery("select 1") )
		{
			assertTrue(rs.next());
		}
		// Closing the wrapper hands it back to the pool, while its driver connection stays open
		// for the next lease.
		first.close();
		assertFalse(((ConnectionWrapper) first).getConnection().isClosed());

		assertSame(first, pool.getConnection());
		assertEquals(List.of("prepare", "new driver"), calls);
	}

	@Test
	void leasedConnectionIsNotHandedOutTwice() throws Exception
	{
		Connection first = pool.getConnection();
		Connection second = pool.getConnection();
		assertNotSame(first, second);
		// Each concurrent lease opens its own driver connection, so both callbacks run twice.
		assertEquals(List.of("prepare", "new driver", "prepare", "new driver"), calls);
	}

	@Test
	void reaperDropsStaleLeasesThatNoLongerValidate() throws Exception
	{
		ConnectionWrapper dead = (ConnectionWrapper) pool.getConnection();
		ConnectionWrapper alive = (ConnectionWrapper) pool.getConnection();
		dead.getConnection().close();
		// A negative timeout makes every lease count as stale, so reapConnections checks each one;
		// only the lease whose driver connection was closed is removed.
		pool.m_timeout = -1;

		pool.reapConnections();

		assertEquals(List.of(alive), pool.m_connections);
	}

	@Test
	void shutDownPoolClosesItsConnectionsAndRefusesLeases() throws Exception
	{
		ConnectionWrapper c = (ConnectionWrapper) pool.getConnection();
		pool.shutdown();

		assertTrue(c.getConnection().isClosed());
		// Once the pool is shut down, a lease is refused with IllegalStateException.
		assertThrows(IllegalStateException.class, pool::getConnection);
	}
}
