/*
 * Deletes old orders from a payment database over JDBC, in batches bounded by creation time. main
 * opens a log under the work directory. init parses options, fills gaps from the registry, asks
 * for confirmation and reads which payment systems are configured. createIndexes and
 * createTriggers then add indexes and after-delete triggers, so that deleting an ETORDER row
 * cascades to its dependent tables, and prune removes the qualifying orders. close drops the
 * indexes and triggers again unless they are kept, installing or in debug mode. All steps share
 * instance fields set during init, so they must run in that order.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import san.util.Messages;

/**
 * A single-use tool object: main creates one instance and drives it through init, index and
 * trigger setup, pruning and close, and the fields carry options and discovered configuration
 * between those steps.
 */
class PruneOrders { 

   private String database;
   /**
    * Database user from -u, or from the registry when still null; it is also written into the
    * generated runstats script.
    */
   private String userid;
   /**
    * Set by -p; masked as ******** in the logged argument list and in an index script kept by -z.
    */
   private String password;
   /**
    * JDBC URL; its second colon-separated token gives the database type and its last token the
    * database name used by the index script, e.g. jdbc:db2:pm gives db2 and pm.
    */
   private String url;
   /**
    * Driver class name that getConnection loads before connecting.
    */
   private String jdbcDriver;
   /**
    * Owner prefix placed before every table and index name; it holds either "" or a name ending in
    * '.', e.g. -s PM gives "PM.", so schema + "ETORDER" forms a qualified name.
    */
   private String schema       = null;
   /**
    * Only "db2", "udb" and "oracle" pass init; the value selects trigger syntax and which error
    * texts count as harmless when creating or dropping objects.
    */
   private String dbtype       = null;
   private String deletedate   = null;
   private String orderrange   = null;
   /**
    * Opened in init only after every check passes; close sets it to null, which turns later close
    * calls into no-ops.
    */
   private Connection connection = null;
   private Statement stmt        = null;
   /**
    * When non-null, close issues a commit on it before closing it.
    */
   private Statement lockstmt    = null;
   /**
    * Running total of ETORDER rows deleted, summed from executeUpdate results and reported by
    * main.
    */
   private int     count         = 0;
   /**
    * Cap on the number of delete batches, set by -l; the default -1 never equals the batch
    * counter, which is 1 after the first batch, so no cap applies.
    */
   private int     loopcount     = -1;
   /**
    * Set by -h; init then prints usage and returns false.
    */
   private boolean help          = false;  
   /**
    * Set by -w; both interactive confirmations in init are skipped.
    */
   private boolean noWarning     = false;
   /**
    * Set by -f; the currentstate filter is dropped, so orders in any state are deleted, and no
    * bad-state report is written.
    */
   private boolean force         = false;
   /**
    * Set by -z; the generated index script is kept with its password masked, and dropIndexes and
    * dropTriggers return without dropping anything.
    */
   private boolean debug         = false;
   /**
    * Set by -k 1 or -k 3; close then leaves the indexes in place.
    */
   private boolean keepIndexes   = false;
   /**
    * Set by -k 2 or -k 3; close and finalize then leave the triggers in place.
    */
   private boolean keepTriggers  = false;
   /**
    * Set by -i; indexes and triggers are created, no orders are deleted, and close leaves the
    * objects in place.
    */
   private boolean install       = false;
   /**
    * Set by -z with a positive value; init then skips the registry lookup entirely.
    */
   private boolean vajtest       = false;
   
   /**
    * Taken from the first ETCASSETTECFG row read; init continues only when it starts with '2' or
    * '3'.
    */
   private String frameworkVer  = null;
   /**
    * This field and the next six stay null unless ETCASSETTECFG has a row for the matching payment
    * system; a non-null value switches on that system's indexes, trigger fragments and subordinate
    * deletes.
    */
   private String setVer        = null;
   private String visanetVer    = null;
   private String cybercashVer  = null;
   private String testVer       = null;
   private String offlinecardVer= null;
   private String customofflineVer   = null;
   private String bankservachVer   = null;
   /**
    * Parsed from -t; when pruneDate2 is null it is the only, upper bound, otherwise it is the
    * lower bound of an inclusive range.
    */
   private Date pruneDate1      = null;
   private Date pruneDate2      = null;
   /**
    * Order-number bounds added to the selection queries when non-negative; -1 means no bound.
    */
   private long orderRange1    = -1;
   private long orderRange2    = -1;
   /**
    * Set by -m; restricts the selects, the batch deletes and the ETBATCH cleanup to one
    * merchantname.
    */
   private String merchantName  = null;
   /**
    * Set by -a; init refuses it unless a merchant is also given.
    */
   private String accountNumber = null;
   private String cassetteName  = "ETSET";
   private String[] cassetteNames={"ETSET","CYBERCASH","OFFLINECARD","CUSTOM","VISANET","BANKSERVACH"};
   /**
    * Batch size from -b; a value below 1 falls back to MAX_DELETE_DEFAULT, and a non-numeric value
    * leaves the current size.
    */
   private int MAX_ORDERS_TO_DELETE = 100;
   private final int MAX_DELETE_DEFAULT = 100;
   /**
    * Appended to under WORKDIR by main; the bad-state report and the index script are also written
    * under WORKDIR.
    */
   private final String LOGFILE = "PruneOrders.log"; 
  
   private final String WORKDIR = "work";
   /**
    * Trigger names are created without the schema prefix and dropped by the same bare names, so
    * both lists must stay in step when a name changes.
    */
   private final String TRIGGER_NAME  = "OrderDelete";
   private final String SET_TRIGGER_NAME2  = "SetDelete2";
   private final String CYBER_TRIGGER_NAME2  = "CyberDelete2";
   private final String VISA_TRIGGER_NAME2  = "VisaDelete2";
   private final String CUSTOM_TRIGGER_NAME2  = "CustomDelete2";
   private final String OFFLINE_TRIGGER_NAME2  = "OfflineDelete2";
   private final String BANKSERV_TRIGGER_NAME2  = "BankDelete2";
   private final String TEST_TRIGGER_NAME2  = "TestDelete2";
   private final String SET_TRIGGER_NAME3  = "OrderDelete3";
   private final String TRIGGER_NAME4  = "OrderDelete4";
   private final String INDEX_NAME1   = "OrderDelete";
   
  
   public PruneOrders() {
     super();
   }
   
   /**
    * Tears down in a fixed order: drop indexes, drop triggers, close the shared statement, commit
    * and close the lock statement, then close the connection. Each of the first four steps has its
    * own catch, so one failure is logged and the later steps still run; only a failing
    * connection.close reaches the outer catch. Dropping is skipped when the matching keep flag or
    * install is set.
    */
   private void close() {
      Messages.println("close", true);
      if (connection !=null) {
         try {        
            try {
               if (!keepIndexes && !install) {
                  dropIndexes();
               }
            } catch(Exception e) {
               Messages.println(e.getMessage(), true);
               e.printStackTrace(Messages.getLogFile());
            }
            try {
               if (!keepTriggers && !install) {
                  dropTriggers();
               }
            } catch(Exception e) {
               Messages.println(e.getMessage(), true);
               e.printStackTrace(Messages.getLogFile());
            }
            try {
               if (stmt != null) {
                  stmt.close();
               }
               stmt = null;
            } catch(Exception e){
               stmt = null;
               Messages.println(e.getMessage(), true);
               e.printStackTrace(Messages.getLogFile());
            }
            
            //Commit and release the lock statement...
            try {
               if (lockstmt != null) {
                  lockstmt.execute("commit work");
                  lockstmt.close();
               }
            } catch(Exception e){
               lockstmt = null;
               Messages.println(e.getMessage(), true);
               e.printStackTrace(Messages.getLogFile());
            }
            
            connection.close();
            Messages.println("DB connection closed.", true);
            // Nulling the connection makes the second close call, which main makes after a
            // successful run, do nothing but log.
            connection = null;
         } catch(SQLException e){
            Messages.println(e.getMessage(), true);
            e.printStackTrace(Messages.getLogFile());
         }
      }
   
   }

   /**
    * Runs CREATE INDEX with the schema placed before defn, which itself begins with the bare index
    * name, e.g. "PM." + "POU1809 ON PM.ETORDER (...)". Returns true only for a newly created
    * index. For db2/udb or oracle, an error whose message holds that type's marker text is treated
    * as an existing index and gives false, and any other error is rethrown.
    */
   private boolean createIndex(String defn, Statement lstmt) throws SQLException {
      Messages.println("createIndex", true);
      Messages.println(defn, true);
      boolean rc = false;
      try {               
         lstmt.execute("CREATE INDEX " + schema + defn);
         rc = true;
      } catch(SQLException e) {
         //if the index was created already, don't complain, if other error, terminate
         Messages.println("SQLState = " + e.getSQLState(), true);
         if ( (dbtype.equals("db2") || dbtype.equals("udb")) && e.getMessage().indexOf("01550")==-1) {
           throw e;
         } else if(dbtype.equals("oracle") && e.getMessage().indexOf("already exists")==-1) {
           throw e;
         }
      }
      return rc;
   }
   
   /**
    * Creates the ETORDER indexes plus those for each payment system init found, remembers which
    * ones were newly made, and for db2/udb writes and runs a script that gathers runstats on just
    * those. SQL and file errors are logged rather than thrown, and the number of new indexes is
    * reported at the end.
    */
   private void createIndexes() throws SQLException
   {
      Messages.println("createIndexes", true);
      
      Messages.println("Creating indexes...this may take a few minutes.");

      Statement lstmt=null;
      String indfilename = "PruneOIndex4.db2";
      String dbname = null;
      String cmdprefix = "";
      String userDir=System.getProperty("user.dir");
      String fileSeparator=System.getProperty("file.separator");
      // The script path is <user.dir>/work/PruneOIndex4.db2, so the work directory must exist
      // under the current directory for the write to succeed.
      String indFullFileName = userDir + fileSeparator + WORKDIR + fileSeparator + indfilename;
      String indcmd = indFullFileName;
      
      String osName = System.getProperty("os.name");
      // On Windows or OS/2 the db2 command is run through the db2cmd prefix, and the script path
      // is wrapped in quotes so that spaces in user.dir stay inside one argument.
      if (osName.indexOf("Windows") > -1 ||
          osName.indexOf("OS/2") >-1) {
         cmdprefix = "db2cmd /w /c ";
         indcmd = "\"" + indFullFileName + "\"";
      }
      Messages.println("index script filename " + indFullFileName, true);
     
      // Keeps the last colon-separated token of the URL, e.g. jdbc:db2:pm gives pm; a URL with no
      // tokens leaves dbname null and index creation is skipped entirely.
      StringTokenizer st = new StringTokenizer(url, ":");
      while (st.hasMoreTokens()) {
         dbname = st.nextToken();
      }
      if (dbname == null) {
         Messages.println("Could not determine database name from " + url);
         return;
      }
      
      int cnt=0;
      // Records the names of indexes created on this call; only these get runstats lines and count
      // toward the final message.
      Hashtable HT = new Hashtable();      
      
      try {                  
         String defn = null;
         lstmt = connection.createStatement();
         // The two ETORDER indexes are requested on every call; each later index depends on a
         // payment-system version field being non-null.
         defn = "POU1809 ON " + schema + "ETORDER (ACCOUNTNUMBER ASC, MERCHANTNAME ASC, TIMECREATED ASC, CURRENTSTATE ASC)";
         if (createIndex(defn, lstmt)) 
            HT.put("POU1809", new Boolean(true));            
         defn = "POU2468 ON " + schema + "ETORDER (MERCHANTNAME DESC, TIMECREATED DESC)";
         if (createIndex(defn, lstmt)) 
            HT.put("POU2468", new Boolean(true));            
         // Indexes on the three SET tables are requested only when setVer is set; each other
         // configured system gets one batchnumber index on its batch table.
         if (setVer != null) { 
            defn = "POU206 ON " + schema + "ETBATCHCONTENT (ORDERNUMBER DESC, MERCHANTNAME DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU206", new Boolean(true));            
            defn = "POU234 ON " + schema + "ETSETBATCH (UNIQUEKEY DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU234", new Boolean(true));            
            defn = "POU258 ON " + schema + "ETSETMESSAGES (ORDERNUMBER DESC, MERCHANTNAME DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU258", new Boolean(true));            
         }
         if (testVer != null) {
            defn = "POU236 ON " + schema + "TESTBATCH (BATCHNUMBER DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU236", new Boolean(true));            
         }
         if (customofflineVer != null) {
            defn = "POU237 ON " + schema + "CUSTOMBATCH (BATCHNUMBER DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU237", new Boolean(true));            
         }
         if (offlinecardVer != null) {
            defn = "POU238 ON " + schema + "OFFLINECARDBATCH (BATCHNUMBER DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU238", new Boolean(true));            
         }
         if (cybercashVer != null) {
            defn = "POU239 ON " + schema + "CYBERCASHBATCH (BATCHNUMBER DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU239", new Boolean(true));            
         }
         if (visanetVer != null) {
            defn = "POU240 ON " + schema + "VISANETBATCH (BATCHNUMBER DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU240", new Boolean(true));            
         }
         if (bankservachVer != null) {
            defn = "POU241 ON " + schema + "BANKSERVACHBATCH (BATCHNUMBER DESC)";
            if (createIndex(defn, lstmt)) 
               HT.put("POU241", new Boolean(true));            
         }
         
         // The runstats script is produced only for db2/udb and only when at least one index is
         // new, so a rerun that finds every index already present writes no file.
         if (HT.size() > 0 && (dbtype.equals("db2") || dbtype.equals("udb")) ) {
            PrintWriter fp = new PrintWriter(new FileWriter(indFullFileName));
            fp.println("-- PruneOrders index creation");
            // The script connects with the same database name, userid and password as the JDBC
            // session, and ends with connect reset and terminate.
            fp.println("connect to " + dbname + " user " + userid + " using " + password);
            // Each runstats line is tied to an index created on this call; indexes that already
            // existed keep their current statistics.
            if (HT.get("POU1809") != null)
               fp.println("runstats on table " + schema + "ETORDER for index " + schema + "POU1809");
            if (HT.get("POU2468") != null)
               fp.println("runstats on table " + schema + "ETORDER for index " + schema + "POU2468");
            if (HT.get("POU206") != null)
               fp.println("runstats on table " + schema + "ETBATCHCONTENT for index " + schema + "POU206");
            if (HT.get("POU234") != null)
               fp.println("runstats on table " + schema + "ETSETBATCH for index " + schema + "POU234");
            if (HT.get("POU258") != null)
               fp.println("runstats on table " + schema + "ETSETMESSAGES for index " + schema + "POU258");
            if (HT.get("POU236") != null)
               fp.println("runstats on table " + schema + "TESTBATCH for index " + schema + "POU236");
            if (HT.get("POU237") != null)
               fp.println("runstats on table " + schema + "CUSTOMBATCH for index " + schema + "POU237");
            if (HT.get("POU238") != null)
               fp.println("runstats on table " + schema + "OFFLINECARDBATCH for index " + schema + "POU238");
            if (HT.get("POU239") != null)
               fp.println("runstats on table " + schema + "CYBERCASHBATCH for index " + schema + "POU239");
            if (HT.get("POU240") != null)
               fp.println("runstats on table " + schema + "VISANETBATCH for index " + schema + "POU240");
            if (HT.get("POU241") != null)
               fp.println("runstats on table " + schema + "BANKSERVACHBATCH for index " + schema + "POU241");
            fp.println("connect reset");
            fp.println("terminate");
            fp.close();

            try {         
               // On a non-Windows system this runs, e.g., db2 -f /home/u/work/PruneOIndex4.db2;
               // the process is awaited first, and its standard output is then copied line by line
               // to the log.
               String tmpstr = cmdprefix + "db2" + " -f " + indcmd;
               Messages.println(tmpstr, true);
               Process process = Runtime.getRuntime().exec(tmpstr);
               process.waitFor();
               Messages.println("db2cmd exit value " + process.exitValue(), true);
               BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
               String nl       = null;
               while ((nl = is.readLine()) !=null) {
                  Messages.println(nl, true);
               }         
               is.close();
               // The error and input streams are closed as well, so no stream of the finished
               // process is left open.
               process.getErrorStream().close();
               process.getOutputStream().close();
            } catch(IOException e) {
               Messages.println("Error executing " + indcmd);
               Messages.println(e.toString());
               e.printStackTrace(Messages.getLogFile());
            } catch(InterruptedException e) {
              //process is interrupted
            }
            // Without -z the script, which holds the password in plain text, is deleted; with -z
            // it is rewritten in place with " using <password>" replaced by asterisks so it can
            // still be inspected.
            if (!debug) {
               File f = new File(indFullFileName);
               if (f != null) {
                  f.delete();
               }
            } else {
               //keep the script without the password
               Path p = Paths.get(indFullFileName);
               Files.write(p, new String(Files.readAllBytes(p)).replace(" using " + password, " using ********").getBytes());
            }
         }
      } catch(IOException e) {
        Messages.println("PruneOrders: Error creating index file " + indFullFileName);
        Messages.println(e.getMessage());

      } catch(SQLException e) {
        Messages.println("PruneOrders: Error creating indexes.");
        Messages.println(e.getMessage());
      }
      // lstmt is closed after the catch blocks, so it is released whether index creation succeeded
      // or logged an error.
      if (lstmt!=null)
         lstmt.close();
      cnt = HT.size();
      if (cnt > 0) {
         Messages.println(cnt + " Indexes created.");
      } else {
         Messages.println("Indexes already exist, none created.");
      }
      return;
   }

   /**
    * Executes one CREATE TRIGGER statement and returns true if the trigger was created. For
    * db2/udb or oracle, a failure whose message carries that type's marker is logged and treated
    * as an existing trigger, returning false; any other failure is rethrown to createTriggers,
    * which logs the statement and aborts.
    */
   public boolean createTrigger(String strStmt, Statement lstmt) throws SQLException
   {
      Messages.println("createTrigger", true);
      boolean rc = false;
      try {         
         Messages.println(strStmt, true);
         lstmt.execute(strStmt);
         rc = true;
      } catch(SQLException e) {
         //if the trigger was created already, don't complain, if other error, terminate
         Messages.println(e.toString(), true);
         if ( (dbtype.equals("db2") || dbtype.equals("udb")) && e.getMessage().indexOf("42710")==-1) {
           throw e;
         } else if(dbtype.equals("oracle") && e.getMessage().indexOf("already exists")==-1) {
           throw e;
         }                  
      }
      return rc; 
   }
   
   /**
    * Builds after-delete triggers so that deleting one ETORDER row removes its payments, credits
    * and binary data and the matching rows of each configured system's order table, whose own
    * triggers then remove that system's payment, credit and, for some, pending rows. An ETBATCH
    * trigger likewise removes per-system batch rows. Statements are assembled from fragments that
    * are empty for unconfigured systems, so only their tables appear.
    */
   private void createTriggers() throws SQLException
   {
      Messages.println("createTriggers", true);

      Statement lstmt=null;
      String trigstmt = null;
      
      int cnt = 0;
      Hashtable HT = new Hashtable();      
      
      try {
         lstmt = connection.createStatement();
         
         // The defaults are oracle syntax: the old row is referenced as :o and the body ends with
         // END;.
         String mode1 = "";
         String mode2 = "";
         String delimit1 = ":o";
         String delimit2 = "END;";
      
         // db2/udb needs mode db2sql and BEGIN ATOMIC, refers to the old row as o without a colon,
         // and ends the body with END without a semicolon, e.g. o.merchantname instead of
         // :o.merchantname.
         if (dbtype.equals("udb") || dbtype.equals("db2")) {
            mode1 = "mode db2sql";
            mode2 = "atomic";
            delimit1 = "o";
            delimit2 = "END";
         } 
         
         String etcsetordstmt = "";
         String cybordstmt = "";
         String visaordstmt = "";
         String bankordstmt = "";
         String customordstmt = "";
         String offlineordstmt = "";
         String testordstmt = "";
         String etcsetbatstmt = "";
         String cybbatstmt = "";
         String visabatstmt = "";
         String bankbatstmt = "";
         String custombatstmt = "";
         String offlinebatstmt = "";
         String testbatstmt = "";
         
         if (setVer != null) {
            // Each per-system pair of fragments stays empty unless init found that system; a
            // non-empty order fragment also gates creation of that system's second-level trigger
            // further down.
            etcsetordstmt = "   delete from " + schema + "ETSETORDER where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            etcsetbatstmt = "   delete from " + schema + "ETSETBATCH where uniquekey = " + delimit1 + ".uniquekey; ";
         }
         if (customofflineVer != null) {
            // The per-system order tables key on merchantnumber, which is matched against the
            // merchantname of the deleted ETORDER row.
            customordstmt = "   delete from " + schema + "CUSTOMORDER where merchantnumber = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            custombatstmt = "   delete from " + schema + "CUSTOMBATCH where batchnumber = " + delimit1 + ".batchnumber; "; 
         }
         if (offlinecardVer != null) {
            offlineordstmt = "   delete from " + schema + "OFFLINECARDORDER WHERE merchantnumber = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            offlinebatstmt = "   delete from " + schema + "OFFLINECARDBATCH WHERE batchnumber = " + delimit1 + ".batchnumber; ";
         }
         if (cybercashVer != null) {
            cybordstmt = "   delete from " + schema + "CYBERCASHORDER where merchantnumber = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            cybbatstmt = "   delete from " + schema + "CYBERCASHBATCH where batchnumber = " + delimit1 + ".batchnumber; "; 
         }
         if (visanetVer != null) {
            visaordstmt = "   delete from " + schema + "VISANETORDER where merchantnumber = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            visabatstmt = "   delete from " + schema + "VISANETBATCH where batchnumber = " + delimit1 + ".batchnumber; "; 
         }
         if (bankservachVer != null) {
            bankordstmt = "   delete from " + schema + "BANKSERVACHORDER where merchantnumber = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            bankbatstmt = "   delete from " + schema + "BANKSERVACHBATCH where batchnumber = " + delimit1 + ".batchnumber; "; 
         }
         if (testVer != null) {
            testordstmt = "   delete from " + schema + "TESTORDER where merchantnumber = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; ";
            testbatstmt = "   delete from " + schema + "TESTBATCH where batchnumber = " + delimit1 + ".batchnumber; ";
         }
         
         
         // The main cascade trigger deletes from the per-system order tables first, then from
         // ETPAYMENT, ETCREDIT and the ETBINARYDATA row whose uniquekey equals the order's
         // persistfdskey.
         trigstmt =
            "create trigger " + TRIGGER_NAME + " after delete on " + schema + "ETORDER " +
            "referencing old as o " +
            "FOR EACH ROW " + mode1 + " BEGIN " + mode2 +
            etcsetordstmt + cybordstmt + visaordstmt + bankordstmt + customordstmt + offlineordstmt + testordstmt +
            "   delete from " + schema + "ETPAYMENT where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " +
            "   delete from " + schema + "ETCREDIT where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " +
            "   delete from " + schema + "ETBINARYDATA where uniquekey = " + delimit1 + ".persistfdskey; " + delimit2;
         if (createTrigger(trigstmt, lstmt)) 
            HT.put(TRIGGER_NAME, new Boolean(true));      
            
         // The ETBATCH trigger body holds only per-system batch fragments, removing rows whose
         // uniquekey or batchnumber equals that of the deleted ETBATCH row.
         trigstmt =
           "create trigger " + TRIGGER_NAME4 + " after delete on " + schema + "ETBATCH " +
           "referencing old as o " +
           "for each row " + mode1 + " begin " + mode2 +
           etcsetbatstmt + cybbatstmt + visabatstmt + bankbatstmt + custombatstmt + offlinebatstmt + testbatstmt + delimit2;
         if (createTrigger(trigstmt, lstmt)) 
           HT.put(TRIGGER_NAME4, new Boolean(true));

         // When SET is configured, two more triggers follow: one clears the SET child tables and
         // the order's ETBATCHCONTENT rows, and the second cascades each ETBATCHCONTENT delete
         // into ETSETBATCHCONTENT.
         if (etcsetordstmt.length() > 0) {
	         trigstmt =
              "create trigger " + SET_TRIGGER_NAME2 + " after delete on " + schema + "ETSETORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "ETBINARYDATA where uniquekey = " + delimit1 + ".persistfdskey; " +
              "   delete from " + schema + "ETSETPAYMENT where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "ETSETCREDIT where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " + 
              "   delete from " + schema + "ETSETMESSAGES where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "ETACQOPERATIONS where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "ETBATCHCONTENT where merchantname = " + delimit1 + ".merchantname and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(SET_TRIGGER_NAME2, new Boolean(true));

           trigstmt =
              "create trigger " + SET_TRIGGER_NAME3 + " after delete on " + schema + "ETBATCHCONTENT " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "ETSETBATCHCONTENT where uniquekey = " + delimit1 + ".uniquekey; " + delimit2;
           if (createTrigger(trigstmt, lstmt)) 
	           HT.put(SET_TRIGGER_NAME3, new Boolean(true));
         }

         // The remaining blocks repeat one pattern for each system's payment and credit tables,
         // plus a pending table for three of them, keyed on the merchantnumber and ordernumber of
         // the deleted row.
         if (cybordstmt.length() > 0) {
	         trigstmt =
              "create trigger " + CYBER_TRIGGER_NAME2 + " after delete on " + schema + "CYBERCASHORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "CYBERCASHPAYMENT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "CYBERCASHCREDIT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "CYBERCASHPENDING where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(CYBER_TRIGGER_NAME2, new Boolean(true));
         }

         if (visaordstmt.length() > 0) {
	         trigstmt =
              "create trigger " + VISA_TRIGGER_NAME2 + " after delete on " + schema + "VISANETORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "VISANETPAYMENT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "VISANETCREDIT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "VISANETPENDING where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(VISA_TRIGGER_NAME2, new Boolean(true));
         }

         if (bankordstmt.length() > 0) {
	         trigstmt =
              "create trigger " + BANKSERV_TRIGGER_NAME2 + " after delete on " + schema + "BANKSERVACHORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "BANKSERVACHPAYMENT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "BANKSERVACHCREDIT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "BANKSERVACHPENDING where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(BANKSERV_TRIGGER_NAME2, new Boolean(true));
         }

         if (offlineordstmt.length() > 0) {
	         trigstmt =
              "create trigger " + OFFLINE_TRIGGER_NAME2 + " after delete on " + schema + "OFFLINECARDORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "OFFLINECARDPAYMENT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "OFFLINECARDCREDIT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(OFFLINE_TRIGGER_NAME2, new Boolean(true));
         }

         if (customordstmt.length() > 0) {
            trigstmt =
              "create trigger " + CUSTOM_TRIGGER_NAME2 + " after delete on " + schema + "CUSTOMORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "CUSTOMPAYMENT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "CUSTOMCREDIT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(CUSTOM_TRIGGER_NAME2, new Boolean(true));
         }
         
         if (testordstmt.length() > 0) {
            trigstmt =
              "create trigger " + TEST_TRIGGER_NAME2 + " after delete on " + schema + "TESTORDER " +
              "referencing old as o " +
              "for each row " + mode1 + " begin " + mode2 +
              "   delete from " + schema + "TESTPAYMENT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              "   delete from " + schema + "TESTCREDIT where merchantnumber = " + delimit1 + ".merchantnumber and ordernumber = " + delimit1 + ".ordernumber; " +
              delimit2;
           if (createTrigger(trigstmt, lstmt)) 
              HT.put(TEST_TRIGGER_NAME2, new Boolean(true));
         }
         
      } catch(SQLException e) {
         Messages.println("SQLException creating triggers");
         Messages.println(trigstmt);
         Messages.println(e.toString());
         throw e;
      } finally {
         // The finally closes and nulls lstmt on both success and failure, so the statement is
         // released even when a trigger definition is rejected.
         if (lstmt != null) {
            lstmt.close();
            lstmt = null;
         }
      }
   
      if (lstmt!=null)
         lstmt.close();
         
      // Only triggers created on this call are counted, since createTrigger returns false for ones
      // that already exist.
      cnt = HT.size();
      if (cnt > 0) {
         Messages.println(cnt + " Triggers created.");
      } else {
         Messages.println("Triggers already exist, none created.");
      }
      return; 
   }

   /**
    * Drops one schema-qualified index. For db2/udb or oracle, a message holding that type's
    * not-found marker is ignored, so dropping an index that was never created, for example one for
    * an unconfigured system, does no harm; other errors propagate.
    */
   public void dropIndex(String indstr, Statement lstmt) throws SQLException {
     Messages.println("dropIndex", true);
     try {
       lstmt.execute("DROP INDEX " + schema + indstr);
     } catch(SQLException e) {
        //if already dropped, don't complain, if other error, terminate
        if ( (dbtype.equals("db2") || dbtype.equals("udb")) && e.getMessage().indexOf("42704")==-1) {
          throw e;
        } else if(dbtype.equals("oracle") && e.getMessage().indexOf("01418")==-1) {
          throw e;
        }                  
     }
   }
   
   /**
    * Asks to drop all eleven indexes that createIndexes can make, whichever of them exist, and
    * relies on dropIndex to ignore missing ones. In debug mode nothing is dropped. An unexpected
    * error from one drop skips the rest and reaches close, which logs it.
    */
   private void dropIndexes() throws SQLException {
      Messages.println("dropIndexes", true);
      if (debug)
         return;
         
      if (connection != null) {        
         Statement lstmt=null; 
         try {                  
            lstmt = connection.createStatement();
            dropIndex("POU1809", lstmt);
            dropIndex("POU2468", lstmt);
            dropIndex("POU206", lstmt);
            dropIndex("POU234", lstmt);
            dropIndex("POU258", lstmt);
            dropIndex("POU236", lstmt);
            dropIndex("POU237", lstmt);
            dropIndex("POU238", lstmt);
            dropIndex("POU239", lstmt);
            dropIndex("POU240", lstmt);
            dropIndex("POU241", lstmt);
         } finally {
            if (lstmt != null) {
               lstmt.close();
            }
         }
      }
   }

   /**
    * Drops a trigger by its bare name and never throws: for oracle, errors other than the
    * missing-trigger marker are logged, and for db2/udb every error is ignored without a message.
    */
   public void dropTrigger(String trigstr, Statement lstmt) {
      Messages.println("dropTrigger", true);
      try {
        lstmt.execute("DROP TRIGGER " + trigstr);
      } catch(SQLException e) {
        //drop failures are not fatal; oracle errors other than a missing trigger are logged
        if (dbtype.equals("oracle") && e.getMessage().indexOf("04080")==-1) {
            Messages.println(e.getMessage(), true);
        } 
      }
   }
   
   /**
    * Asks to drop all ten trigger names, whichever of them exist; because dropTrigger swallows its
    * errors, one failed drop cannot stop the others. In debug mode nothing is dropped.
    */
   private void dropTriggers() throws SQLException {
      Messages.println("dropTriggers", true);
      if (debug)
         return;
         
      if (connection != null) {        
         Statement lstmt=null; 
         try {           
            lstmt = connection.createStatement();
            dropTrigger(TRIGGER_NAME, lstmt);
            dropTrigger(SET_TRIGGER_NAME2, lstmt);
            dropTrigger(CYBER_TRIGGER_NAME2, lstmt);
            dropTrigger(VISA_TRIGGER_NAME2, lstmt);
            dropTrigger(CUSTOM_TRIGGER_NAME2, lstmt);
            dropTrigger(OFFLINE_TRIGGER_NAME2, lstmt);
            dropTrigger(TEST_TRIGGER_NAME2, lstmt);
            dropTrigger(SET_TRIGGER_NAME3, lstmt);
            dropTrigger(TRIGGER_NAME4, lstmt);
            dropTrigger(BANKSERV_TRIGGER_NAME2, lstmt);
         } finally {
            if (lstmt != null) {
               lstmt.close();
            }
         }
      }
   }
   
   /**
    * If the connection is still open when the object is finalized, triggers are dropped unless
    * kept or installing, and the statement and connection are closed; indexes are not dropped on
    * this path.
    */
   public void finalize() {
      Messages.println("finalize");
      if (connection != null) {
          try {
            if (!keepTriggers && !install)
               dropTriggers();
            if (stmt!=null) {
               stmt.close();
            }
            if (connection!=null) {
               connection.close();
            }
          } catch(SQLException e){
            Messages.println(e.getMessage());
            e.printStackTrace(Messages.getLogFile());
          }
      }
      try {
         super.finalize();
      } catch (Throwable t) {
         Messages.println(t.toString(), true);
      }
   }

   /**
    * Loads the class named by jdbcDriver so that it registers with DriverManager, then connects
    * with url, userid and password. A missing driver class is reported and rethrown, so init fails
    * before any database work.
    */
   private Connection getConnection() throws Exception {
      Messages.println("getConnection", true);
      //load jdbc driver
      try {
         Class.forName(jdbcDriver);
      }catch(Exception e){
         Messages.println("Can not find database driver " + jdbcDriver);
         Messages.println(e.getMessage());
         throw e;
      }
      //create connection to db
      return DriverManager.getConnection(url, userid, password);
   }
   
   /**
    * Fills only the settings that are still null after command-line parsing, so explicit options
    * take precedence. The registry's owner gets a trailing '.', or becomes "" when absent,
    * matching the form that -s produces.
    */
   private void getParmsFromRegistry() {
      Messages.println("getParmsFromRegistry", true);
      RegistryObject ro = new RegistryObject();
      if (System.getProperty("os.name").indexOf("Windows") > -1) {
         ro.setKeyRoot(-2147483646); // HKEY_LOCAL_MACHINE
      }
      String key = "SOFTWARE\\IBM\\Payment Server\\2.1\\";
      if (userid==null) {
         ro.setKeyName(key + "21db_dbAdminUserid");
         userid=(String)ro.getValue();
         Messages.println("Got userid " + userid + " from registry", true);
      }
      if (schema==null) {
         ro.setKeyName(key + "21db_dbOwnerUserid");
         schema=(String)ro.getValue();
         Messages.println("Got dbowner " + schema + " from registry", true);
         if (schema==null) {
            schema = "";
         } else {
            schema += ".";
         }
      }
      if (dbtype==null) {
         ro.setKeyName(key + "21db_dbtype");
         dbtype=(String)ro.getValue();
         Messages.println("Got dbtype " + dbtype + " from registry", true);
      }
      if (url==null) {
         ro.setKeyName(key + "21db_jdbcurl");
         url=(String)ro.getValue();
         Messages.println("Got jdbc url " + url + " from registry", true);
      }
      if (jdbcDriver==null) {
         ro.setKeyName(key + "21db_jdbcDriverClassname");
         jdbcDriver=(String)ro.getValue();
         Messages.println("Got jdbcdriver " + jdbcDriver + " from registry", true);
      }
   }
   
   /**
    * Prints usage to standard output; the classpath example uses %CLASSPATH% on Windows and
    * $CLASSPATH elsewhere, so it matches the local shell.
    */
   private void help() {
      Messages.println("help", true);
      
      String pathSeparator = System.getProperty("path.separator");
      String fileSeparator=System.getProperty("file.separator");
      String cp = "";
      if( System.getProperty("os.name").indexOf("Windows") > -1) {
         cp = "%CLASSPATH%";
      } else {
         cp = "$CLASSPATH";
      }
      
      System.out.println("PruneOrders Utility for WebSphere Payment Manager");
      System.out.println();
      System.out.println("java -classpath ." + fileSeparator+ "PruneOrders.jar" + pathSeparator + "." + pathSeparator + cp + " PruneOrders \\ "); 
      System.out.println("     -p <dbpassword> -t <mm/dd/yyyy[-mm/dd/yyy]> [options]");
      System.out.println();
      System.out.println(" The following are supported options: ");
      System.out.println();
      System.out.println(" -m Merchant#   Merchant number for which orders are to be deleted. If this");
      System.out.println("                is not supplied orders will be deleted for all merchants.");
      System.out.println(" -a Account#    Account number for merchant for which orders are to be");
      System.out.println("                deleted. If this is not supplied all orders for all accounts");
      System.out.println("                for the merchant will be deleted.");
      System.out.println(" -t Date        This is a required parameter. If it is specified in the form");
      System.out.println("                mm/dd/yyyy, it is a request to delete all orders less");
      System.out.println("                than or equal to the specified date. If it is specified in the");
      System.out.println("                form MM/dd/yyyy-MM/dd/yyyy, it is a request to delete all orders");
      System.out.println("                within the specified range of dates, inclusive.");
      System.out.println(" -t Date        This is a required parameter.  If it is");
      System.out.println("                specified in the form yyyy-mm-dd it is a");
      System.out.println("                request to delete all orders less than the");
      System.out.println("                specified date.  If it is specified in the");
      System.out.println("                form yyyy-mm-dd:yyyy-mm-dd it is a request");
      System.out.println("                to delete all orders within the specified");
      System.out.println("                range of dates.");
      System.out.println("                For example:");
      System.out.println("                     -t 2000-01-31:2001-02-12");
      System.out.println("                would be a request to delete all the orders");
      System.out.println("                with a date greater or eaual to");
      System.out.println("                January 31,2000 and less than February 12,2001.");
      System.out.println("                     -t 2000-02-29");
      System.out.println("                would, on the other hand, be a request to");
      System.out.println("                delete all orders with a date before");
      System.out.println("                February 29,2000.");
      System.out.println(" -b Batchsize   This is the number of orders that will be deleted in one");
      System.out.println("                transaction. The default is 100.");
      System.out.println(" -u Userid      This is an optional database userid to be used to connect to");
      System.out.println("                the database. The default value is taken from the registry.");
      System.out.println(" -p Password    This is a required parameter. This is the database password for");
      System.out.println("                the Userid.");
      System.out.println(" -j URL         This is the database url. The default value is taken from the");
      System.out.println("                registry. An example would be jdbc:db2:pm.");
      System.out.println(" -d jdbcDrive   This is the database jdbc driver. The default value is taken");
      System.out.println("                from the registry.");
      System.out.println("                An example would be COM.ibm.db2.jdbc.app.DB2Driver");
      System.out.println(" -s schema      This is the database owner id (schema). The default value is");
      System.out.println("                taken from the registry.");
      System.out.println(" -k value       This is used to specify that the required indexes");
      System.out.println("                and/or the required triggers should be kept and");
      System.out.println("                not dropped. This option should be used when");
      System.out.println("                the indexes are managed by the user. The index");
      System.out.println("                names must match those required by this utility.");
      System.out.println("                They are listed in the readme file.");
      System.out.println("                1 = keep indexes do not keep triggers");
      System.out.println("                2 = keep triggers do not keep indexes");
      System.out.println("                3 = keep indexes and triggers");
      System.out.println(" -i             Install indexes and triggers only. Do not delete orders at this");
      System.out.println("                time.");
      System.out.println(" -f             This is a 'force' indicator, which should be used to indicate");
      System.out.println("                that orders should be deleted even if they are in the ORDERED");
      System.out.println("                or REFUNDABLE state.");
      System.out.println(" -w             If this option is specified, warning messages will be suppressed.");
      System.out.println("                Warnings sometimes require input to continue, so this option");
      System.out.println("                should be used for unattended operation.");
      System.out.println(" -h             If this option is specified, this help information is displayed.");
   }
   
   /**
    * Validates and completes the settings before any database change. It logs the arguments with
    * the password masked, parses them, derives the database type, consults the registry, checks
    * required values and asks for confirmation, then connects and reads ETCASSETTECFG to learn the
    * configured systems and framework version. It returns true only when all of this succeeds and
    * the version starts with 2 or 3; on false, main does nothing more.
    */
   private boolean init(String args[]) throws Exception {
      
      boolean rc = false;
      boolean nextPwd = false;
      String rparms = "";
      // Whatever follows -p is masked, e.g. the arguments -p secret -t 2000-01-31 are logged as "
      // -p ******** -t 2000-01-31".
      for (int i=0; i < args.length; i++) {
         String tmp2 = "";
         if (nextPwd) {
            tmp2 = "********";
            nextPwd = false;
         } else if (args[i].equals("-p")) {
            nextPwd = true;
            tmp2 = args[i];
         } else {
            tmp2 = args[i];
         }
         rparms += (" " + tmp2);
      } 
      Messages.println("init: " + rparms, true); 
      
      parseCommandLine(args);
      
      if (help) {
         help();
         return rc;
      }
      
      // From jdbc:db2:pm the second token gives db2; any type other than db2 or oracle is
      // discarded here, so that the registry or the fallback below can supply one.
      if (url != null) {
         StringTokenizer st = new StringTokenizer(url, ":");
         st.nextToken();  //jdbc
         dbtype = st.nextToken().toLowerCase();    //database type - db2/oracle
         if (!dbtype.equals("db2") && !dbtype.equals("oracle")) 
            dbtype = null;         
      }
      
      if (!vajtest)
         getParmsFromRegistry(); //sets defaults for null values
      
      if (url == null) {
         Messages.println("url has not been supplied");
         help();
         return rc;
      }
      
      // The fallback takes the second-to-last token, so jdbc:udb:pm yields udb, a value the first
      // check dropped but the final validation accepts.
      if (dbtype==null) {
         StringTokenizer st = new StringTokenizer(url, ":");
         String t1 = "";
         String t2 = "";
         while (st.hasMoreTokens()) {
            t1 = t2;
            t2 = st.nextToken();
         }
         dbtype = t1;
      }
      //confirm we have required parameters
      if (userid==null || password==null) {
         Messages.println("database userid or password has not been supplied");
         help();
         return rc;
      }
      // A missing -t date ends the run without printing help.
      if (pruneDate1 == null) {
         Messages.println("No prune date was supplied");
         return rc;
      }   
      if (dbtype==null) {
         throw new Exception("Can not determine database type. DB2 and Oracle are the only currently supported databases.");      
      } else if(!dbtype.equals("db2") && !dbtype.equals("udb") && !dbtype.equals("oracle")) {
         throw new Exception("DB2 and oracle are the only currently supported databases.");
      }
      // An account filter alone is refused because prune adds the account condition only inside
      // the merchant condition.
      if (accountNumber!=null && merchantName==null) {
         Messages.println("Account number specified without Merchant number.");
         return false;
      }
      // Without -w, and when not installing, the user must type exactly y to continue, twice when
      // no merchant is given; any other answer returns false.
      if (!noWarning) {
         if (!install) {
            if (merchantName==null) {
               Messages.println("No merchant number has been specified. Orders for all merchants will be deleted.");
               System.out.print("Do you want to continue? (y/n)");
               BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
               if (!br.readLine().equals("y")) {
                  return rc;
               }
            }
            String mstr = "";
            if (merchantName != null) {
               mstr = " for merchant number " + merchantName + ".";
            } else {
               mstr = ".";
            }
            System.out.println("**************** WARNING ****************");
            if (pruneDate2==null) {
               System.out.println("All orders less than or equal to " + pruneDate1 + " will be deleted" + mstr);
            } else {
               System.out.println("All orders between " + pruneDate1 + " and " + pruneDate2 + " inclusive will be deleted" + mstr);
            }
            System.out.println("No other delete order operations should occur while this utility is running.");
            System.out.print("Do you want to continue? (y/n)"); 
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            if (!br.readLine().equals("y")) {
               return rc;
            }
         }
      }
      
      if (schema.equals(userid)) {
         schema = "";
      } 
      
      // The connection is opened only after every check and confirmation has passed, so a declined
      // run never touches the database.
      connection = getConnection();
      Statement lstmt = connection.createStatement();
      // Each ETCASSETTECFG row names a payment system; the text after the first '=' in growth3
      // becomes that system's version, e.g. "v=3" gives "3", and with no '=' the version stays
      // null, so that system counts as not configured.
      String stmt = "select paymentsystemname, frameworkversion, growth3 from " + schema + "ETCASSETTECFG";
      ResultSet RS = null;
      RS = lstmt.executeQuery(stmt);
      while (RS.next()) {
         String name = RS.getString(1);
         String cfg = RS.getString(3);
         String p1 = null;
         int pos = cfg.indexOf('=');
         if (pos > -1) 
            p1 = cfg.substring(pos+1);
         Messages.println(">> " + name + " " + p1, true);
         // Rows with other system names are read but leave every version field unchanged.
         if        (name.equals("SET"))            { setVer       = p1;
         } else if (name.equals("Test"))           { testVer      = p1;
         } else if (name.equals("CyberCash"))      { cybercashVer = p1;
         } else if (name.equals("VisaNet"))        { visanetVer   = p1;
         } else if (name.equals("OfflineCard"))    { offlinecardVer = p1;
         } else if (name.equals("CustomOffline"))  { customofflineVer = p1;
         } else if (name.equals("BankServACH"))    { bankservachVer = p1;
         }
         // The framework version is taken from the first row returned.
         if (frameworkVer==null)
            frameworkVer = RS.getString(2);
      }
      Messages.println(">> Framework version " + frameworkVer, true);
      lstmt.close();
      
      // A framework version starting with 2 or 3 is the only way for init to return true.
      if ( (frameworkVer != null) && (frameworkVer.charAt(0) == '2' 
                                     || frameworkVer.charAt(0) == '3') ) {
         return true;
      } else {
         Messages.println("Could not determine Payment Manager version or is not 2.x or 3.x");
         return rc;
      }
   }
   
   /**
    * Opens the log in append mode, then runs init and, if it succeeds, createIndexes,
    * createTriggers and, unless -i was given, prune, reporting counts and elapsed time. Any
    * exception is logged with its stack trace instead of ending the program abruptly.
    */
   public static void main (String args[]) {
      PruneOrders po = new PruneOrders();
      PrintWriter pw = null;
      // The log path is relative to the working directory, e.g. work/PruneOrders.log; if it cannot
      // be opened, the reason is printed and the run goes on.
      String LOGFILE = po.WORKDIR + System.getProperty("file.separator") + po.LOGFILE;
      try {
         pw = new PrintWriter(new FileWriter(LOGFILE, true));
         Messages.setLogFile(pw);
         Messages.setEcho(true);
         Messages.setLog(true);
         Messages.println("----------------------------------------------------------------------", true);
         Messages.println("PruneOrders started: " + Calendar.getInstance().getTime());
      } catch (IOException e) {
         System.out.println("Could not create PruneOrders.log file " + LOGFILE + "...proceeding");
         System.out.println(e.getMessage());      
      }
      //Timing information
      long start,end,elapse;
      try {
         start = System.currentTimeMillis();
         
         if (po.init(args)) {
            po.createIndexes();  
            po.createTriggers();
            
            if (!po.install) {      
               po.prune();                   
               Messages.println("PruneOrders complete. " + po.count + " orders delete.");
            } else {
               Messages.println("PruneOrders index/trigger install complete.");
            }
            po.close();
            end = System.currentTimeMillis();
            elapse = end - start;
            // e.g. 12345 ms is reported as 12.345 seconds.
            Messages.println(elapse/1000.0 + " elapsed time in seconds.");
         }         
      } catch (Exception e) {
         Messages.println("Prune Order utility abnormally terminated.");
         Messages.println(e.toString());
         e.printStackTrace(Messages.getLogFile());
      }
      // This close runs after success and after failure alike; after a successful run the earlier
      // close has already nulled the connection, so this call only logs.
      po.close();
      if (pw!=null)
         pw.close();
   
   }
   
   /**
    * Scans the arguments left to right, acting on the second character of each '-' option. Value
    * options take the next argument only when it does not start with '-', so "-m -t x" leaves the
    * merchant unset and goes on to -t. The first unknown option or stray value stops parsing with
    * a message; only bad -t, -z and -k values throw.
    */
   private void parseCommandLine(String args[]) throws Exception
   {
      Messages.println("parseCommandLine", true);
      int scanindex=0;
      while (scanindex < args.length)
      {
         String currarg=args[scanindex];
         if (currarg.charAt(0) == '-' && currarg.length() > 1)
         {
            if (currarg.charAt(1) == 'm')
            {
               scanindex++;
               merchantName=parseSwitch(scanindex,args);
               if (merchantName!=null)
                  scanindex++;
            }
            else if (currarg.charAt(1) == 'a')
            {
               scanindex++;
               accountNumber=parseSwitch(scanindex,args);
               if (accountNumber!=null)
                  scanindex++;
            }
            else if (currarg.charAt(1) == 't')
            {
               scanindex++;
               String temp=parseSwitch(scanindex,args);
               if (temp!=null)
               {
                  scanindex++;
                  try
                  {
                     // The format is chosen by content: a '/' means MM/dd/yyyy with '-' marking a
                     // range, e.g. 01/31/2000-02/12/2001; otherwise yyyy-MM-dd with ':' marking a
                     // range, e.g. 2000-01-31:2001-02-12. With no separator the whole value is one
                     // date, e.g. 2000-02-29.
                     char separator = '-';  // Use this format if first to parse 
                     int separatorGuess = temp.indexOf(separator);// assume its the separator
                     DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                     if (temp.indexOf('/') == -1) { // Unless slash (solidus) found
                       df = new SimpleDateFormat("yyyy-MM-dd"); // then use this format 
                       separator = ':';
                       separatorGuess = temp.indexOf(separator);
                     }
                     if (separatorGuess > -1)
                     {
                        pruneDate1 = df.parse(temp.substring(0,separatorGuess));
                        // A trailing separator, e.g. 2000-01-31:, leaves an empty second part,
                        // which parse rejects with a ParseException.
                        if (separatorGuess < temp.length())
                           pruneDate2 = df.parse(temp.substring(separatorGuess+1));
                        else
                           throw new ParseException("second date following " + separator + " is invalid",separatorGuess);
                     }
                     else
                     {
                        pruneDate1 = df.parse(temp);
                     }
                  }
                  catch (ParseException pe)
                  {
                     Messages.println("Parameter error " + currarg);
                     Messages.println("Date format error for " + temp);
                     Messages.println(pe.getMessage());
                     // Both dates are cleared before the exception is rethrown, so no half-parsed
                     // range remains in the fields.
                     pruneDate1 = null;
                     pruneDate2 = null;
                     throw pe;
                  }
               }
            }
            else if (currarg.charAt(1) == 'u')
            {
               scanindex++;
               userid=parseSwitch(scanindex,args);
               if (userid!=null)
                  scanindex++;
            }
            else if (currarg.charAt(1) == 'p')
            {
               scanindex++;
               password=parseSwitch(scanindex,args);
               if (password!=null)
                  scanindex++;
            }
            else if (currarg.charAt(1) == 'j')
            {
               scanindex++;
               url=parseSwitch(scanindex,args);
               if (url!=null)
                  scanindex++;
            } 
            else if (currarg.charAt(1) == 'c')
            {
               scanindex++;
               cassetteName=parseSwitch(scanindex,args);
               if (cassetteName!=null)
                  scanindex++;
            } 
            else if (currarg.charAt(1) == 'd')
            {
               scanindex++;
               jdbcDriver=parseSwitch(scanindex,args);
               if (jdbcDriver!=null)
                  scanindex++;
            } 
            else if (currarg.charAt(1) == 's')
            {
               scanindex++;
               schema=parseSwitch(scanindex,args);
               // -s adds the trailing '.' used as a table prefix; -s with no value sets "", which
               // leaves tables unqualified and keeps the registry from supplying an owner.
               if (schema!=null) {
                  scanindex++;
                  schema += ".";
               } else {
                  schema="";
               }
            }
            else if (currarg.charAt(1) == 'l')
            {
               scanindex++;
               String value=parseSwitch(scanindex,args);
               if (value!=null)
               {
                  scanindex++;
                  try {
                     // loopcount caps the number of delete batches in prune; an invalid value is
                     // logged and the previous cap is kept.
                     loopcount = Integer.parseInt(value);
                  } catch(NumberFormatException e) {
                     Messages.println("Invalid loop count " + value);
                  }
               }
            }
            else if (currarg.charAt(1) == 'b')
            {
               scanindex++;
               String value=parseSwitch(scanindex,args);
               if (value!=null)
               {
                  scanindex++;
                  try {
                     MAX_ORDERS_TO_DELETE = Integer.parseInt(value);
                  } catch(NumberFormatException e) {
                     Messages.println("Invalid batch size " + value);
                  }
                  // Zero or negative sizes fall back to 100, so each batch covers at least one
                  // order.
                  if (MAX_ORDERS_TO_DELETE < 1)
                     MAX_ORDERS_TO_DELETE = MAX_DELETE_DEFAULT;
               }
            }
            else if (currarg.charAt(1) == 'h')
            {
               scanindex++;
               help = true;
            }
            else if (currarg.charAt(1) == 'i')
            {
               scanindex++;
               install = true;
            }
            else if (currarg.charAt(1) == 'z')
            {
               scanindex++;
               debug = true;
               String value=parseSwitch(scanindex,args);
               if (value!=null)
               {
                  scanindex++;
                  try {
                     // A positive value also sets vajtest, which makes init skip the registry; a
                     // non-number is logged and rethrown.
                     long tmp = Long.parseLong(value);
                     if (tmp > 0)
                        vajtest = true;
                  } catch(NumberFormatException e) {
                     Messages.println("Invalid debug value " + value);
                     throw e;
                  }
               }
            }
            else if (currarg.charAt(1) == 'w')
            {
               scanindex++;
               noWarning = true;
            }
            else if (currarg.charAt(1) == 'k')
            {
               scanindex++;
               String value=parseSwitch(scanindex,args);
               if (value!=null)
               {
                  scanindex++;
                  try {
                     long tmp = Long.parseLong(value);
                     // -k 1 keeps indexes, 2 keeps triggers and 3 keeps both; any other number
                     // sets neither flag.
                     if (tmp==1 || tmp==3) {
                        keepIndexes = true;
                     }
                     if (tmp==2 || tmp==3) {
                        keepTriggers = true;
                     }
                     
                  } catch(NumberFormatException e) {
                     Messages.println("Invalid order range " + value);
                     throw e;
                  }
               }
            }
            else if (currarg.charAt(1) == 'f')
            {
               scanindex++;
               force = true;
            }
            else
            {
               // Parsing stops at the first unknown option without throwing, so init goes on with
               // whatever was set so far.
               Messages.println("Parameter Error");
               Messages.println("Unsupported paramater " + currarg);
               return;
            }
         }
         else
         {
            Messages.println("Parameter Error");
            Messages.println("Unsupported paramater " + currarg);
            return;
         }
      }
   }

   /**
    * Returns the argument at index as an option value, or null when index is past the end or the
    * argument starts with '-'; callers step past it only when the result is non-null.
    */
   private String parseSwitch(int index,String args[])
   {
      String rc=null;
      if (index < args.length)
      {
         String currarg=args[index];
         if (currarg.charAt(0) != '-')
            rc = currarg;
      }
      return rc;
   
   }

   /**
    * Deletes the selected ETORDER rows in batches of up to MAX_ORDERS_TO_DELETE and relies on the
    * triggers from createTriggers to remove dependent rows. Unless forced, it first reports orders
    * in the range whose state rules out deletion. It then lists the creation times of deletable
    * orders in ascending order and deletes each consecutive slice by its first and last time, and
    * finally removes unreferenced ETBATCH rows in the date range. SQL errors are logged with the
    * current statement and rethrown.
    */
   private void prune() throws SQLException {
      Messages.println("prune", true);
      Statement lstmt=null;
      String stmt     = null;

      try {            
         String tstamp1 = null;
         String tstamp2 = null;

         // With a range, tstamp1 is the lower and tstamp2 the upper bound; a single date becomes
         // only an upper bound. A date parsed at midnight prints as e.g. 2000-01-31 00:00:00.0, so
         // -t 2000-01-31 matches orders created up to the very start of that day.
         if (pruneDate2!=null) {
           tstamp2 = new Timestamp(pruneDate2.getTime()).toString();
           tstamp1 = new Timestamp(pruneDate1.getTime()).toString();
         } else {
           tstamp2 = new Timestamp(pruneDate1.getTime()).toString();
         }
           
         String mstr=""; 
         if (merchantName != null)
         {
         	// Single quotes are doubled to fit inside the SQL literal, e.g. O'Neil becomes
         	// 'O''Neil'.
         	mstr = mstr + "merchantname = '" + merchantName.replace("'", "''") + "'";
         	if (accountNumber != null)
         	{
            	mstr = mstr + " and accountnumber = '" + accountNumber.replace("'", "''") + "' "; 
         	}
         }
         
       //pruneDate1<=ETORDER.TIMECREATED<=pruneDate2
         String tstr=""; 
         // {ts '...'} is the JDBC timestamp escape, which the driver turns into its own database's
         // literal syntax.
         tstr = "timecreated <= {ts '" + tstamp2 + "'}";
         if (tstamp1 != null) {
           tstr += " and timecreated >= {ts '" + tstamp1 + "'}";
         }
         
         String ostr=""; 
         // Order-number bounds join the selection only when orderRange1 is non-negative; with -1
         // no condition is added.
         if (orderRange1 > -1)
         {
            if (orderRange2 > -1) {
               ostr = "ordernumber >= '" + orderRange1 + "' and ordernumber <= '" + orderRange2 + "'";
            } else {
               ostr = "ordernumber <= '" + orderRange1 + "'"; 
            }
         }
         
         String rstr1 = "";
         String rstr2 = "";
         // Without -f, deletion is limited to currentstate 0, 5 or 6, and orders outside that list
         // are reported; with -f both strings stay empty.
         if (force) {
         } else {
            rstr1 = " and currentstate in (0,5,6) ";
            rstr2 = " and currentstate not in (0,5,6) ";
         }
         
         //where clause selecting the orders in the requested range
         String tmpstr = "where " + tstr ;
         if (!mstr.equals(""))
            tmpstr = tmpstr + " and " + mstr;
         if (!ostr.equals(""))
            tmpstr = tmpstr + " and " + ostr; 
            
         lstmt = connection.createStatement ();
         
         //select merchantname, ordernumber to validate correct state
         String orderby = " order by ";
         // Without a merchant filter the report is sorted by merchant first, so each merchant's
         // orders appear together.
         if (mstr.equals("")) {
            orderby += "merchantname, ";
         }
         orderby += "ordernumber";
         String cols = "merchantname, ordernumber";
         // This query lists orders in the requested range whose state is outside the deletable
         // list, using the complementary state condition.
         stmt = "select " + cols + " from " + schema + "ETORDER " + tmpstr + rstr2 + orderby;
         
         //select timecreated for orders to be deleted
         String stmt2 = "select timecreated from " + schema + "ETORDER " + tmpstr + rstr1 + " order by timecreated";
         Messages.println(stmt, true);
         // 10000 is only the initial capacity; the vector grows as needed.
         java.util.Vector Orders = new java.util.Vector(10000);
         ResultSet RS = null;
      
         if (!force) { 
            RS = lstmt.executeQuery(stmt);
            while (RS.next()) {
               // Each entry is merchant.ordernumber; the report writer below splits it at its
               // first '.' back into the two columns.
               String ftmp =  RS.getString(1) + '.' + RS.getString(2);
               Orders.addElement(ftmp);
            }
            int osize = Orders.size();
            if (osize > 0) {
               Messages.println(osize + " orders not in correct state for deletion.");
               // Rejected orders are appended to work/BadStateOrders.log under a separator line
               // and the requested dates; a write failure is logged and pruning continues.
               String logfile = WORKDIR + System.getProperty("file.separator") + "BadStateOrders.log";
               Messages.println("Writing orders to " + logfile);
               try {
                  PrintWriter pw = new PrintWriter(new FileWriter(logfile, true));
                  pw.println("-----------------------------------------------------------");
                  pw.println("requested date " + pruneDate1 + " " + (pruneDate2 != null ? ("to " + pruneDate2) : ""));
                  pw.println("Merchantnumber OrderNumber");
                  for (int i=0; i < osize; i ++) {
                     String otmp=(String)Orders.elementAt(i);
                     int index = otmp.indexOf('.');
                     String f1 = otmp.substring(0,index);
                     String f2 = otmp.substring(index+1);
                     // Padding and then cutting gives fixed columns of 15 and 11 characters, e.g.
                     // merchant 42 prints as 42 followed by 13 spaces, and longer values are cut
                     // off.
                     f1 = f1 + "               ";
                     f2 = f2 + "           ";
                     pw.print(f1.substring(0,15));
                     pw.println(f2.substring(0,11));
                  }
                  pw.close();
               }
               catch (IOException ioe) {
                  Messages.println("Error writing file of orders that can not be deleted.");
                  Messages.println(ioe.getMessage());
               }
               // Emptying the vector lets it hold only timestamps in the delete phase, so
               // positions in it map directly to batch slices.
               Orders.removeAllElements();
            }
         }
      
         Messages.println(stmt2, true);
         // Ascending timecreated order is what makes each batch a single time window: the first
         // and last element of a slice bound every order between them.
         RS = lstmt.executeQuery(stmt2);
         while (RS.next()) {
            // Times are kept as the driver's string form and later placed inside {ts '...'}, so
            // that form must be one the escape accepts.
            String ftmp =  RS.getString(1);
            Orders.addElement(ftmp);
         }
         int osize = Orders.size();
         int index=0;
         int index2 = 0;
         Messages.println(osize + " orders to delete...");
         int loops = 0;
         // index and index2 are the inclusive first and last positions of the current batch. With
         // 250 orders and a size of 100 the batches cover 0-99, 100-199, then 200-299 clamped to
         // 200-249, after which index2 is the last position and the loop ends. With no orders
         // index2 stays 0, the test 0 < 0 fails and nothing is deleted.
         if (osize > MAX_ORDERS_TO_DELETE)
          index2 = MAX_ORDERS_TO_DELETE - 1;
         else if (osize > 0)
            index2 = osize - 1;
         long beg=0;
         long end=0;
         beg = System.currentTimeMillis();
         while (index2 < Orders.size()) {
            Messages.println(System.currentTimeMillis() + ": " + (index2 + 1));
            String from = (String)Orders.elementAt(index);
            String to = (String)Orders.elementAt(index2);
            // Both bounds are inclusive, so orders sharing the boundary time are deleted by the
            // earlier batch and a later batch may delete fewer rows than its slice; count adds the
            // rows actually deleted.
            tmpstr = "where timecreated <= {ts '" + to + "'} and timecreated >= {ts '" + from + "'}";
            if (!mstr.equals(""))
               tmpstr = tmpstr + " and " + mstr;
            if (!rstr1.equals(""))
               tmpstr = tmpstr + rstr1;
            stmt = "delete from " + schema + "ETORDER " + tmpstr;  
            Messages.println(stmt, true);
            // Nothing here turns auto-commit off, so in the JDBC default mode each batch delete,
            // with the rows its triggers remove, is committed on its own, and an interrupted run
            // keeps the batches already done.
            count += lstmt.executeUpdate(stmt); 
            Messages.println(System.currentTimeMillis() + " " , true);
            loops++;
            // The loop stops after the batch that reaches the last element or after loopcount
            // batches; with the default -1 only the first condition can apply.
            if (loops==loopcount || index2 == Orders.size() - 1)
               break;
            index = index2 + 1;
            index2 += MAX_ORDERS_TO_DELETE;
            if (index2 >= Orders.size())
               index2 = Orders.size() - 1;
         }
         
         //Clean up ETBATCH entries
         tmpstr = "where " + tstr + " and ";
         if (!mstr.equals(""))
            tmpstr = tmpstr + mstr + " and ";
         // ETBATCH rows in the date range, under the same merchant and account conditions as the
         // orders, are removed only when no ETBATCHCONTENT row still references their uniquekey;
         // the ETBATCH trigger then clears the per-system batch rows.
         stmt = "delete from " + schema + "ETBATCH " + tmpstr + "uniquekey NOT IN (select distinct batchkey from " + schema + "ETBATCHCONTENT)" ;
         Messages.println(lstmt.executeUpdate(stmt) + " batches deleted");
         end = System.currentTimeMillis();
         long elapse = end - beg;
         // The time per order is reported only when count is positive.
         if (count > 0)
            Messages.println(elapse/1000.0/count + " seconds per order.");
         
         lstmt.close();
         lstmt = null;      
      } catch(SQLException e) {
         Messages.println("SQLException deleting orders");
         Messages.println(stmt, true);
         Messages.println(e.toString());
         throw e;
      } finally {
         if (lstmt != null) {
            lstmt.close();
         }
      }
   }
   
    
   /**
    * A variant of prune that, after deleting each ETORDER batch, removes the dependent rows of the
    * batch's orders itself through pruneOther. Times are written as yyyy-MM-dd-HH.mm.ss string
    * literals, e.g. 2000-01-31-00.00.00, instead of the JDBC escape, and the merchant condition
    * has no account part.
    */
   private void prune2() throws SQLException {
      Messages.println("prune", true);
      Statement lstmt=null;
      String stmt     = null;

      try {            
         DateFormat df= new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
         String tstamp1 = null;
         String tstamp2 = null;

         if (pruneDate2!=null) {            
           tstamp2 = df.format(pruneDate2);
           tstamp1 = df.format(pruneDate1);
         } else {
           tstamp2 = df.format(pruneDate1);
         }
           
         String mstr=""; 
         if (merchantName != null)
         {
         	mstr = mstr + "merchantname = '" + merchantName + "'";
         }
         
       //pruneDate1<=ETORDER.TIMECREATED<=pruneDate2
         String tstr=""; 
         tstr = "timecreated <= '" + tstamp2 + "'";
         if (tstamp1 != null) {
           tstr += " and timecreated >= '" + tstamp1 + "'";
         }
         
         String ostr=""; 
         if (orderRange1 > -1) {
            if (orderRange2 > -1) {
               ostr = "ordernumber >= '" + orderRange1 + "' and ordernumber <= '" + orderRange2 + "'";
            } else {
               ostr = "ordernumber <= '" + orderRange1 + "'"; 
            }
         }
         
         String rstr1 = "";
         String rstr2 = "";
         if (force) {
         } else {
            rstr1 = "and currentstate in (0,5,6)";
            rstr2 = "and currentstate not in (0,5,6)";
         }
         
         String whereclause = "where ";         
         if (!mstr.equals("")) {            
            whereclause = whereclause + mstr + " and " + tstr;
         } else {
            whereclause = whereclause + tstr;
         }

         if (!ostr.equals("")) {
            whereclause += " and " + ostr; 
         }
            
         lstmt = connection.createStatement ();

         String orderby = " order by ";
         if (mstr.equals("")) {
            orderby += "merchantname, ";
         }
         orderby += "ordernumber";
         String cols = "merchantname, ordernumber";
         stmt = "select " + cols + " from " + schema + "ETORDER " + whereclause + rstr2 + orderby;
         String orderby2 = "merchantname, ordernumber, persistfdskey";
         // Besides timecreated, the deletable-order query returns merchant, order number and
         // persistfdskey, which are stored in Orders2 at the same positions, so a slice of Orders
         // maps to the same slice of Orders2.
         String stmt2 = "select timecreated, " + orderby2 + " from " + schema + "ETORDER " + whereclause + rstr1 + " order by timecreated";
         Messages.println(stmt, true);
         java.util.Vector Orders = new java.util.Vector(10000);
         ResultSet RS = null;
      
         if (!force) { 
            RS = lstmt.executeQuery(stmt);
            while (RS.next()) {
               String ftmp =  RS.getString(1) + '.' + RS.getString(2);
               Orders.addElement(ftmp);
            }
            int osize = Orders.size();
            if (osize > 0) {
               Messages.println(osize + " orders not in correct state for deletion.");
               String logfile = WORKDIR + System.getProperty("file.separator") + "BadStateOrders.log";
               Messages.println("Writing orders to " + logfile);
               try {
                  PrintWriter pw = new PrintWriter(new FileWriter(logfile, true));
                  pw.println("-----------------------------------------------------------");
                  pw.println("requested date " + pruneDate1 + " " + (pruneDate2 != null ? ("to " + pruneDate2) : ""));
                  pw.println("Merchantnumber OrderNumber");
                  for (int i=0; i < osize; i ++) {
                     String otmp=(String)Orders.elementAt(i);
                     int index = otmp.indexOf('.');
                     String f1 = otmp.substring(0,index);
                     String f2 = otmp.substring(index+1);
                     f1 = f1 + "               ";
                     f2 = f2 + "           ";
                     pw.print(f1.substring(0,15));
                     pw.println(f2.substring(0,11));
                  }
                  pw.close();
               }
               catch (IOException ioe) {
                  Messages.println("Error writing file of orders that can not be deleted.");
                  Messages.println(ioe.getMessage());
               }
               Orders.removeAllElements();
            }
         }
      
         //select timecreated for orders to be deleted 
         Vector Orders2 = new Vector(10000);
         Messages.println(stmt2, true);
         RS = lstmt.executeQuery(stmt2);
         while (RS.next()) {
            String ftmp =  RS.getString(1);
            Orders.addElement(ftmp);
            // Entries are merchant.order.fdskey and are split on '.' below, so the three values
            // come back intact only when none of them contains a period.
            ftmp =  RS.getString(2) + '.' + RS.getString(3) + '.' + RS.getString(4);
            Orders2.addElement(ftmp);
         }
         
         String whereclause2 = "where ";
         if (!mstr.equals(""))
            whereclause2 = whereclause2 + mstr + " and ";
                               
         int osize = Orders.size();
         int index=0;
         int index2 = 0;
         Messages.println(osize + " orders to delete...");
         int loops = 0;
         
         if (osize > MAX_ORDERS_TO_DELETE) {
          index2 = MAX_ORDERS_TO_DELETE - 1;
         } else if (osize > 0)
            index2 = osize - 1;
            
         long beg=0;
         long end=0;
         beg = System.currentTimeMillis();
         while (index2 < Orders.size()) {
            Messages.println(System.currentTimeMillis() + ": " + (index2 + 1));
            String from = (String)Orders.elementAt(index);
            String to = (String)Orders.elementAt(index2);
            String tmpstr = "timecreated <= '" + to + "' and timecreated >= '" + from + "'";
            if (!rstr1.equals(""))
               tmpstr = tmpstr + rstr1;
                        
            stmt = "delete from " + schema + "ETORDER " + whereclause2 + tmpstr;  
            Messages.println(stmt, true);
            count += lstmt.executeUpdate(stmt); 
            Messages.println(System.currentTimeMillis() + " " , true);
            
            //Clean up all subordinate objects
            for (int i=index; i < index2; i++) {
               // The cleanup walks positions index up to but not including index2, after the
               // ETORDER rows are already gone, and each pruneOther call commits its own
               // transaction.
               StringTokenizer sub = new StringTokenizer((String)Orders2.elementAt(i),".");
               pruneOther(sub.nextToken(), sub.nextToken(), sub.nextToken());            
            }
            
            loops++;
            if (loops==loopcount || index2 == Orders.size() - 1)
               break;
            index = index2 + 1;
            index2 += MAX_ORDERS_TO_DELETE;
            if (index2 >= Orders.size())
               index2 = Orders.size() - 1;
         }
         
         //Clean up ETBATCH entries      
         String tmpBstr = "where ";   
         if (!mstr.equals(""))
            tmpBstr = tmpBstr + mstr + " and ";
         
         // The same ETBATCH cleanup as in prune, with the merchant condition placed before the
         // date condition.
         tmpBstr = tmpBstr + tstr + " and ";
         stmt = "delete from " + schema + "ETBATCH " + tmpBstr + "uniquekey NOT IN (select distinct batchkey from " + schema + "ETBATCHCONTENT)" ;
         Messages.println(stmt, true);
         
         int bcount = lstmt.executeUpdate(stmt);
         Messages.println(bcount + " batches deleted");
         end = System.currentTimeMillis();
         long elapse = end - beg;
         Messages.println(elapse/1000.0/count + " seconds per order.");
         
         lstmt.close();
         lstmt = null;      
      } catch(SQLException e) {
         Messages.println("SQLException deleting orders");
         Messages.println(stmt, true);
         Messages.println(e.toString());
         throw e;
      } finally {
         if (lstmt != null) {
            lstmt.close();
         }
      }
   }

   /**
    * Removes one order's dependent rows from the configured systems' tables and from ETPAYMENT,
    * ETCREDIT, ETBINARYDATA and ETBATCHCONTENT in a single transaction: auto-commit is switched
    * off, the deletes run, and then a commit follows. On an SQL error the transaction is rolled
    * back and the failing statement logged before rethrowing; auto-commit is restored in every
    * case, so later batch deletes again commit one by one.
    */
   private void pruneOther(String Merchant,
                           String OrderNumber, 
                           String FdsKey) throws SQLException {
      Statement lstmt = null;
      String stmt = null;
      try {
           
         connection.setAutoCommit(false);
         lstmt = connection.createStatement ();

         // The ETBINARYDATA delete reads persistfdskey from ETSETORDER, so it must run before the
         // ETSETORDER row is deleted a few statements later.
         if (setVer != null) {               
            stmt = "delete from " + schema + "ETBINARYDATA where uniquekey in (select persistfdskey from " + schema + "ETSETORDER where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "')";
            lstmt.execute(stmt);      
            stmt = "delete from " + schema + "ETSETPAYMENT where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);    
            stmt = "delete from " + schema + "ETSETCREDIT where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt); 
            stmt = "delete from " + schema + "ETSETMESSAGES where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);    
            stmt = "delete from " + schema + "ETACQOPERATIONS where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);             
            stmt = "delete from " + schema + "ETSETORDER where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            // This subselect likewise needs the order's ETBATCHCONTENT rows, which are deleted
            // only near the end of the method.
            stmt = "delete from " + schema + "ETSETBATCHCONTENT where uniquekey in (select uniquekey from ETBATCHCONTENT where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "')";
            lstmt.execute(stmt);             
         }
         
         if (customofflineVer != null) {
            stmt = "delete from " + schema + "CUSTOMORDER where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            stmt = "delete from " + schema + "CUSTOMPAYMENT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "CUSTOMCREDIT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         }
         if (offlinecardVer != null) {
            stmt = "delete from " + schema + "OFFLINECARDORDER where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            stmt = "delete from " + schema + "OFFLINECARDPAYMENT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "OFFLINECARDCREDIT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         }
         
         if (cybercashVer != null) {
            stmt = "delete from " + schema + "CYBERCASHORDER where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            stmt = "delete from " + schema + "CYBERCASHPAYMENT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "CYBERCASHCREDIT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "CYBERCASHPENDING where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         }
         
         if (visanetVer != null) {
            stmt = "delete from " + schema + "VISANETORDER where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            stmt = "delete from " + schema + "VISANETPAYMENT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "VISANETCREDIT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "VISANETPENDING where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         }
         
         if (bankservachVer != null) {
            stmt = "delete from " + schema + "BANKSERVACHORDER where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            stmt = "delete from " + schema + "BANKSERVACHPAYMENT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "BANKSERVACHCREDIT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "BANKSERVACHPENDING where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         }
         
         if (testVer != null) {
            stmt = "delete from " + schema + "TESTORDER where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            lstmt.execute(stmt);
            stmt = "delete from " + schema + "TESTPAYMENT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
            stmt = "delete from " + schema + "TESTCREDIT where merchantnumber = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         }

         // The common tables are cleared last; ETBINARYDATA is matched directly on the fdskey that
         // prune2 passes in.
         stmt = "delete from " + schema + "ETPAYMENT where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         lstmt.execute(stmt);    
         stmt = "delete from " + schema + "ETCREDIT where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         lstmt.execute(stmt);      
         stmt = "delete from " + schema + "ETBINARYDATA where uniquekey = '" + FdsKey + "'";
         lstmt.execute(stmt);    
         stmt = "delete from " + schema + "ETBATCHCONTENT where merchantname = '" + Merchant + "' and ordernumber = '" + OrderNumber + "'";
         lstmt.execute(stmt);    
         
         connection.commit();    
         
      } catch (SQLException e) {
         Messages.println("Error deleting subordinate objects for order");
         Messages.println("SQL command: " + stmt);
         Messages.println(e.getMessage());
         try {
            // A failing rollback is ignored, so the original exception is the one rethrown.
            connection.rollback();
         }
         catch (SQLException e3) {
            ;
         }
         throw e;
      } finally {
         try {
            connection.setAutoCommit(true);
            if (lstmt != null)
               lstmt.close();
            lstmt = null;      
         } catch (SQLException e2) {
            ;
         }
      }
   }
}
