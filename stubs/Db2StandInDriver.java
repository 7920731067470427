/*
 * Routes jdbc:db2: URLs to HSQLDB file databases built on first connect, and wraps each
 * connection, and each statement a call returns, in a proxy that drops "mode db2sql" from CREATE
 * TRIGGER text and appends an SQLSTATE to error messages, turning HSQLDB's 42504 and 42501 into
 * 42710 and 42704.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for DB2's JDBC driver, for machines without DB2. It accepts
 * jdbc:db2:NAME and hands on to HSQLDB's file database db/NAME under the
 * current folder, made from paymentmanager.sql (the Payment Manager tables
 * and sample orders) when it doesn't exist yet. Over HSQLDB it adds only
 * what DB2 does and PruneOrders relies on: CREATE TRIGGER takes
 * "mode db2sql", and an error's message ends with DB2's SQLSTATE.
 */
public class Db2StandInDriver implements Driver, InvocationHandler {

   private static final String PREFIX = "jdbc:db2:";

   static {
      try {
         DriverManager.registerDriver(new Db2StandInDriver());
      } catch(SQLException e) {
         throw new RuntimeException(e);
      }
   }

   private final Object target;

   public Db2StandInDriver() {
      this(null);
   }

   private Db2StandInDriver(Object target) {
      this.target = target;
   }

   public boolean acceptsURL(String url) {
      return url != null && url.startsWith(PREFIX);
   }

   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url))
         return null;
      String name = url.substring(PREFIX.length());
      boolean fresh = !new File("db", name + ".properties").exists();
      Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:db/" + name + ";shutdown=true", info);
      if (fresh)
         runScript(connection);
      return (Connection) wrap(connection, Connection.class);
   }

   private static void runScript(Connection connection) throws SQLException {
      StringBuilder script = new StringBuilder();
      try {
         BufferedReader in = new BufferedReader(new InputStreamReader(
            Db2StandInDriver.class.getResourceAsStream("/paymentmanager.sql"), "UTF-8"));
         String line;
         while ((line = in.readLine()) != null) {
            if (!line.trim().startsWith("--"))
               script.append(line).append('\n');
         }
         in.close();
      } catch(Exception e) {
         throw new SQLException("Can not read paymentmanager.sql", e);
      }
      Statement stmt = connection.createStatement();
      for (String sql : script.toString().split(";")) {
         if (sql.trim().length() > 0)
            stmt.execute(sql);
      }
      stmt.close();
   }

   private static Object wrap(Object target, Class<?> type) {
      return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Db2StandInDriver(target));
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (args != null && args.length > 0 && args[0] instanceof String
          && ((String) args[0]).trim().toLowerCase().startsWith("create trigger"))
         args[0] = ((String) args[0]).replaceAll("(?i)\\bmode\\s+db2sql\\b", "");
      try {
         Object result = method.invoke(target, args);
         if (result != null && Statement.class.isAssignableFrom(method.getReturnType()))
            return wrap(result, method.getReturnType());
         return result;
      } catch(InvocationTargetException e) {
         if (!(e.getCause() instanceof SQLException))
            throw e.getCause();
         SQLException cause = (SQLException) e.getCause();
         String state = cause.getSQLState();
         if ("42504".equals(state))
            state = "42710";     // the object exists already
         else if ("42501".equals(state))
            state = "42704";     // the object isn't there
         throw new SQLException(cause.getMessage() + "  SQLSTATE=" + state, state, cause.getErrorCode(), cause);
      }
   }

   public int getMajorVersion() {
      return 1;
   }

   public int getMinorVersion() {
      return 0;
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
      return new DriverPropertyInfo[0];
   }

   public boolean jdbcCompliant() {
      return false;
   }

   public Logger getParentLogger() {
      return Logger.getLogger("Db2StandInDriver");
   }
}
