/*
 * Holds one static Hikari configuration for an embedded Derby database at db/rapidid. On the first
 * connection request it builds a single pooled data source from that configuration and reuses it
 * afterwards. The JPA helper reads the same user, password, driver and URL through
 * getHikariConfig, so both paths reach one database.
 */
package com.cytatix.rapidid.dbtool;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class DataSourceHelper {

	private static HikariConfig hikariConfig = null;
	private static DataSource dataSource = null;
	static {
		hikariConfig = new HikariConfig();
		hikariConfig.setJdbcUrl("jdbc:derby:db/rapidid");
		hikariConfig.setDriverClassName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
		hikariConfig.setUsername("rpc");
		hikariConfig.setPassword("rpc12");

	}

	private DataSourceHelper() {

	}

	public static Connection getConnection() throws SQLException {
		// The pool is built lazily, on the first call only; later calls share it.
		if (dataSource == null) {
			dataSource = new HikariDataSource(hikariConfig);
		}
		return dataSource.getConnection();
	}

	/**
	 * @return the hikariConfig
	 */
	public static HikariConfig getHikariConfig() {
		return hikariConfig;
	}

}
