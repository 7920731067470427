/*
 * Runs PruneOrders.main in-process against a newly built sample database for each test, feeding
 * scripted standard input and capturing standard output, then checks through JDBC which orders,
 * related rows, triggers and indexes remain. Each test first calls fresh to drop its database
 * files and the work folder, so the driver rebuilds the seven sample orders on the next connect.
 * prune adds the connection options and -w, while run leaves every argument to the test; rows and
 * counts reopen the database after the run to read the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.Test;

/**
 * Each job through PruneOrders.main on a new sample database of the DB2
 * stand-in (stubs/paymentmanager.sql), with the registry stand-in on PATH.
 */
public class PruneOrdersTest {

   /**
    * The seven sample orders as ORDERS lists them, sorted as strings, for example 1001/1 before
    * 1002/1.
    */
   private static final String ALL = "1001/1 1001/2 1001/3 1001/4 1002/1 1002/2 1002/3";
   private static final String ORDERS = "select merchantname || '/' || ordernumber from ETORDER order by 1";
   /**
    * A plain run leaves this and INDEXES at 0, an -i run at 10 and 11, as the tests below assert.
    */
   private static final String TRIGGERS = "select count(*) from INFORMATION_SCHEMA.TRIGGERS";
   private static final String INDEXES = "select count(distinct index_name) from INFORMATION_SCHEMA.SYSTEM_INDEXINFO where index_name like 'POU%'";

   /** Removes database db and what earlier runs left in work/. */
   private static void fresh(String db) {
      // mkdirs ensures the folder exists, so listFiles gives an array rather than null; emptying
      // it stops logs such as BadStateOrders.log from leaking between tests.
      new File("work").mkdirs();
      for (File f : new File("work").listFiles())
         f.delete();
      // db is absent before the first database is made, hence the null check; removing
      // db.properties makes the driver rebuild the database from its script on the next connect.
      File[] files = new File("db").listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
         if (files[i].getName().startsWith(db + "."))
            files[i].delete();
      }
   }

   /** Runs PruneOrders with the lines of answers on standard input, a line at a read as from a terminal. */
   private static String run(String[] answers, String... args) {
      // Each answer is its own stream, so a read from the SequenceInputStream returns at most that
      // one line; no answers give an input at end of stream.
      Vector<InputStream> lines = new Vector<InputStream>();
      for (String answer : answers)
         lines.add(new ByteArrayInputStream((answer + "\n").getBytes()));
      InputStream in = System.in;
      PrintStream out = System.out;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      System.setIn(new SequenceInputStream(lines.elements()));
      System.setOut(new PrintStream(captured, true));
      try {
         PruneOrders.main(args);
      } finally {
         // Restored in finally so a throwing main does not leave later tests on swapped streams.
         System.setIn(in);
         System.setOut(out);
      }
      return captured.toString();
   }

   private static String prune(String db, String... options) {
      // Yields -j jdbc:db2:db -p secret -w followed by the options; without -w the runs in
      // deletesNothingUnlessBothConfirmationsAreYes need two answers on standard input, and here
      // none are given.
      String[] args = new String[options.length + 5];
      System.arraycopy(new String[] {"-j", "jdbc:db2:" + db, "-p", "secret", "-w"}, 0, args, 0, 5);
      System.arraycopy(options, 0, args, 5, options.length);
      return run(new String[0], args);
   }

   /** The rows of a query, their columns and rows joined by spaces. */
   private static String rows(String db, String sql) throws Exception {
      // Loading the class runs its static block, which registers the driver before getConnection
      // looks for one.
      Class.forName("Db2StandInDriver");
      // Goes through the same driver, so a database that fresh removed is rebuilt here too, as
      // refusesIncompleteOrWrongInput relies on before any run.
      Connection connection = DriverManager.getConnection("jdbc:db2:" + db, "db2admin", "secret");
      StringBuilder result = new StringBuilder();
      try {
         ResultSet rs = connection.createStatement().executeQuery(sql);
         while (rs.next()) {
            // Columns and rows are joined alike, so counts gives one space-separated line such as
            // 1 1 0.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
               result.append(result.length() > 0 ? " " : "").append(rs.getString(i));
         }
      } finally {
         connection.close();
      }
      return result.toString();
   }

   private static String counts(String db, String... tables) throws Exception {
      String sql = "";
      // For ETCREDIT and ETBATCH this builds select (select count(*) from ETCREDIT), (select
      // count(*) from ETBATCH).
      for (String table : tables)
         sql += (sql.length() > 0 ? ", " : "select ") + "(select count(*) from " + table + ")";
      // values(0) supplies exactly one row, so the query returns a single row of counts.
      return rows(db, sql + " from (values(0))");
   }

   private static String read(String file) throws Exception {
      return new String(Files.readAllBytes(new File(file).toPath()));
   }

   @Test
   public void helpPrintsTheUsage() {
      // -h needs no database and no input.
      String out = run(new String[0], "-h");
      assertTrue(out.contains("PruneOrders Utility for WebSphere Payment Manager"));
      assertTrue(out.contains("-p <dbpassword> -t <mm/dd/yyyy[-mm/dd/yyy]> [options]"));
   }

   @Test
   public void prunesDeletableOrdersUpToTheDateWithAllThatHangsOffThem() throws Exception {
      fresh("prune");
      // With the 2026 date the three orders removed are 1001/1, 1001/2 and 1002/1, and the asserts
      // below check that their payments and binary data went with them.
      String out = prune("prune", "-t", "2026-01-01");
      assertTrue(out.contains("PruneOrders complete. 3 orders delete."));
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("prune", ORDERS));
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("prune", "select merchantname || '/' || ordernumber from ETPAYMENT order by 1"));
      assertEquals("103 104 106 107 203", rows("prune", "select uniquekey from ETBINARYDATA order by 1"));
      // 1001/4's credit, the kept SET order 1001/3 with its payment and batch content; no CyberCash or BankServACH row
      assertEquals("1 1 1 1 1 0 0 0 0 0", counts("prune", "ETCREDIT", "ETSETORDER", "ETSETPAYMENT", "ETBATCHCONTENT", "ETSETBATCHCONTENT",
         "CYBERCASHORDER", "CYBERCASHPAYMENT", "BANKSERVACHORDER", "BANKSERVACHPAYMENT", "BANKSERVACHPENDING"));
      // batch 1 was emptied and goes with its cassette rows; batch 2 holds the kept 1001/3
      assertTrue(out.contains("1 batches deleted"));
      assertEquals("2", rows("prune", "select uniquekey from ETBATCH"));
      assertEquals("2", rows("prune", "select uniquekey from ETSETBATCH"));
      assertEquals("12", rows("prune", "select batchnumber from BANKSERVACHBATCH"));
      // A run without -i leaves no triggers or POU indexes behind.
      assertEquals("0", rows("prune", TRIGGERS));
      assertEquals("0", rows("prune", INDEXES));
   }

   @Test
   public void prunesOnlyWithinADateRange() throws Exception {
      fresh("range");
      // Only 1001/2 and 1002/1 fall within the range, so 1001/1 stays although it is older.
      prune("range", "-t", "03/10/2025-04/30/2025");
      assertEquals("1001/1 1001/3 1001/4 1002/2 1002/3", rows("range", ORDERS));
   }

   @Test
   public void prunesOnlyTheMerchantsAccount() throws Exception {
      fresh("account");
      // Limiting to merchant 1001, account 1 removes just 1001/1 of the three deletable orders.
      prune("account", "-t", "2026-01-01", "-m", "1001", "-a", "1");
      assertEquals("1001/2 1001/3 1001/4 1002/1 1002/2 1002/3", rows("account", ORDERS));
   }

   @Test
   public void listsAndKeepsOrdersInOtherStatesUnlessForced() throws Exception {
      fresh("state");
      prune("state", "-t", "2026-01-01");
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("state", ORDERS));
      // Without -f, 1001/3 and 1002/2 are kept and listed here in fixed-width merchant and order
      // columns.
      String log = read("work/BadStateOrders.log");
      assertTrue(log, log.contains("1001           3          \n1002           2          \n"));

      // A second fresh resets the database and clears the log, so the assertFalse below shows that
      // the forced run wrote none.
      fresh("state");
      prune("state", "-t", "2026-01-01", "-f");
      // -f also deletes the two orders in other states, leaving only 1001/4 and 1002/3.
      assertEquals("1001/4 1002/3", rows("state", ORDERS));
      assertFalse(new File("work/BadStateOrders.log").exists());
   }

   @Test
   public void installsIndexesAndTriggersThatALaterRunKeeps() throws Exception {
      fresh("install");
      // An -i run installs and deletes nothing, so all seven orders stay.
      assertTrue(prune("install", "-t", "2026-01-01", "-i").contains("PruneOrders index/trigger install complete."));
      assertEquals(ALL, rows("install", ORDERS));
      assertEquals("10 11", rows("install", TRIGGERS) + " " + rows("install", INDEXES));

      // The later run finds the installed triggers, prunes as usual and leaves both counts at 10
      // and 11.
      String out = prune("install", "-t", "2026-01-01", "-k", "3");
      assertTrue(out.contains("Triggers already exist, none created."));
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("install", ORDERS));
      assertEquals("10 11", rows("install", TRIGGERS) + " " + rows("install", INDEXES));
   }

   @Test
   public void deletesOnlyTheFirstBatchOfOrders() throws Exception {
      fresh("loop");
      // With -b 1 and -l 1 only 1001/1, the first of the three deletable orders, is removed.
      prune("loop", "-t", "2026-01-01", "-b", "1", "-l", "1");
      assertEquals("1001/2 1001/3 1001/4 1002/1 1002/2 1002/3", rows("loop", ORDERS));
   }

   @Test
   public void takesWhatIsNotGivenFromTheRegistry() throws Exception {
      fresh("pm");
      // No -j is given, so the URL comes from the registry value 21db_jdbcurl, which is
      // jdbc:db2:pm, and the pm database is pruned.
      run(new String[0], "-p", "secret", "-t", "2026-01-01", "-w");
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("pm", ORDERS));
   }

   @Test
   public void debugAsksNoRegistryAndKeepsWhatItMade() throws Exception {
      fresh("debug");
      // With -z 1 the run reads nothing from the registry, keeps the triggers and indexes it made,
      // and writes a script file with the password masked.
      prune("debug", "-t", "2026-01-01", "-z", "1", "-s", "PUBLIC", "-u", "db2admin", "-d", "Db2StandInDriver");
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("debug", ORDERS));
      assertFalse(read("work/PruneOrders.log").contains("from registry"));
      assertEquals("10 11", rows("debug", TRIGGERS) + " " + rows("debug", INDEXES));
      assertTrue(read("work/PruneOIndex4.db2").contains("connect to debug user db2admin using ********"));
   }

   @Test
   public void deletesNothingUnlessBothConfirmationsAreYes() throws Exception {
      fresh("confirm");
      String[] args = {"-j", "jdbc:db2:confirm", "-p", "secret", "-t", "2026-01-01"};
      // Answering n to the first question ends the run with nothing deleted.
      run(new String[] {"n"}, args);
      // A y reaches the second question, whose text names the date; n there still deletes nothing.
      assertTrue(run(new String[] {"y", "n"}, args).contains("All orders less than or equal to"));
      assertEquals(ALL, rows("confirm", ORDERS));
      assertTrue(run(new String[] {"n"}, "-j", "jdbc:db2:confirm", "-p", "secret", "-t", "2026-01-01", "-m", "1001")
         .contains("for merchant number 1001."));
      assertEquals(ALL, rows("confirm", ORDERS));
      // Only two y answers let the prune go ahead.
      run(new String[] {"y", "y"}, args);
      assertEquals("1001/3 1001/4 1002/2 1002/3", rows("confirm", ORDERS));
   }

   @Test
   public void refusesIncompleteOrWrongInput() throws Exception {
      fresh("refused");
      assertEquals(ALL, rows("refused", ORDERS));
      String url = "jdbc:db2:refused";
      // Each run lacks or garbles one input and must stop with the quoted message before touching
      // the database.
      assertTrue(run(new String[0], "-j", url, "-t", "2026-01-01", "-w").contains("database userid or password has not been supplied"));
      assertTrue(run(new String[0], "-j", url, "-p", "secret", "-w").contains("No prune date was supplied"));
      assertTrue(run(new String[0], "-j", url, "-p", "secret", "-t", "yesterday", "-w").contains("Date format error for yesterday"));
      assertTrue(run(new String[0], "-j", url, "-p", "secret", "-t", "2026-01-01", "-a", "1", "-w")
         .contains("Account number specified without Merchant number."));
      // A URL that is not DB2 or Oracle is refused.
      assertTrue(run(new String[0], "-j", "jdbc:mysql:refused", "-p", "secret", "-t", "2026-01-01", "-w", "-z", "1", "-u", "db2admin")
         .contains("DB2 and oracle are the only currently supported databases."));
      assertEquals(ALL, rows("refused", ORDERS));
   }
}
