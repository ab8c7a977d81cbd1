package cn.jalrenia.cdc.stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stands in for the Oracle JDBC driver (no Oracle here). URL: jdbc:standin:oracle:&lt;H2 database&gt;, e.g.
 * jdbc:standin:oracle:mem:ora, opened as H2 in Oracle mode; user and password are ignored. Its connections
 * ignore ALTER SESSION, emulate auto-commit, and write redo on commit and rollback (see
 * {@link OracleStandInDatabase}), so DML must go through this driver to be mined.
 */
public class OracleStandInDriver implements Driver {
	public static final String PREFIX = "jdbc:standin:oracle:";

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection real = org.h2.Driver.load().connect("jdbc:h2:" + url.substring(PREFIX.length())
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1", new Properties());
		OracleStandInDatabase.install(real);
		real.setAutoCommit(false);
		return (Connection) proxy(Connection.class, new Session(real));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 11;
	}

	@Override
	public int getMinorVersion() {
		return 2;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** A proxy of type whose calls go to handler, with ALTER SESSION made a statement that does nothing. */
	static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			if (a != null && a.length > 0 && a[0] instanceof String
					&& ((String) a[0]).trim().regionMatches(true, 0, "alter session", 0, 13)) {
				a[0] = "set @alter_session = 0";
			}
			return handler.invoke(p, m, a);
		});
	}

	static Object call(Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** One connection: auto-commit is emulated here so that every commit writes its redo. */
	static class Session implements InvocationHandler {
		private final Connection real;
		private boolean autoCommit = true;

		Session(Connection real) {
			this.real = real;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			switch (m.getName()) {
			case "getAutoCommit":
				return autoCommit;
			case "setAutoCommit":
				if ((Boolean) a[0] && !autoCommit) {
					OracleStandInDatabase.endTransaction(real, true);
				}
				autoCommit = (Boolean) a[0];
				return null;
			case "commit":
				OracleStandInDatabase.endTransaction(real, true);
				return null;
			case "rollback":
				if (a == null) {
					OracleStandInDatabase.endTransaction(real, false);
					return null;
				}
				return call(m, real, a);
			case "createStatement":
			case "prepareStatement":
			case "prepareCall":
				String prepared = a != null && a[0] instanceof String ? (String) a[0] : null;
				Statement st = (Statement) call(m, real, a);
				return proxy(m.getReturnType(), (sp, sm, sa) -> {
					Object r = call(sm, st, sa);
					if (!sm.getName().startsWith("execute") || sm.getName().equals("executeQuery")) {
						return r;
					}
					String sql = sa != null && sa.length > 0 && sa[0] instanceof String ? (String) sa[0] : prepared;
					if (sql != null && sql.trim().regionMatches(true, 0, "create", 0, 6)) {
						OracleStandInDatabase.addRedoTriggers(real);
					}
					if (autoCommit) {
						OracleStandInDatabase.endTransaction(real, true);
					}
					return r;
				});
			default:
				return call(m, real, a);
			}
		}
	}
}
