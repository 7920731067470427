import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads a string value of the Windows registry with Windows' own command,
 * reg query "ROOT\path" /v name.
 */
class RegistryObject {

   private int keyRoot = 0x80000001; // HKEY_CURRENT_USER
   private String keyName = null;     // path\valuename

   public RegistryObject() {
     super();
   }

   public void setKeyRoot(int root) {
      keyRoot = root;
   }

   public void setKeyName(String name) {
      keyName = name;
   }

   private String getRootName() {
      switch (keyRoot) {
         case 0x80000000: return "HKEY_CLASSES_ROOT";
         case 0x80000002: return "HKEY_LOCAL_MACHINE";
         case 0x80000003: return "HKEY_USERS";
         default:         return "HKEY_CURRENT_USER";
      }
   }

   /**
    * Returns the REG_SZ data of the value, or null where reg can't be run,
    * fails, or the value isn't there.
    */
   public Object getValue() {
      // setKeyName must come first. With keyName null this throws NullPointerException, because it
      // runs before the try.
      int pos = keyName.lastIndexOf('\\');
      String name = keyName.substring(pos + 1);
      // For "SOFTWARE\IBM\x", key is "HKEY_CURRENT_USER\SOFTWARE\IBM" and name is "x". With no
      // backslash, pos is -1 and the whole keyName is the value name.
      String key = getRootName() + "\\" + keyName.substring(0, Math.max(pos, 0));
      // Only a REG_SZ line of reg's output matches. "    21db_jdbcurl    REG_SZ    jdbc:db2:pm"
      // gives "jdbc:db2:pm", and values of other types stay null.
      String prefix = "    " + name + "    REG_SZ    ";
      String value = null;
      try {
         Process process = Runtime.getRuntime().exec(new String[] {"reg", "query", key, "/v", name});
         BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
         String nl = null;
         // Standard output is read to its end before waitFor, and the last matching line wins.
         while ((nl = is.readLine()) != null) {
            if (nl.startsWith(prefix))
               value = nl.substring(prefix.length());
         }
         is.close();
         process.getErrorStream().close();
         process.getOutputStream().close();
         // A nonzero exit drops any text already matched.
         if (process.waitFor() != 0)
            value = null;
      } catch(Exception e) {
         value = null;
      }
      return value;
   }
}
