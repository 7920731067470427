import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Reads stubs/registry.reg through the reg stand-in, which the build puts on PATH. */
public class RegistryObjectTest {

   private static final String KEY = "SOFTWARE\\IBM\\Payment Server\\2.1\\";

   @Test
   public void readsAValueAndAnswersNullForOneThatIsNotThere() {
      RegistryObject ro = new RegistryObject();
      ro.setKeyName(KEY + "21db_jdbcurl");
      // The value comes from stubs/registry.reg.
      assertEquals("jdbc:db2:pm", ro.getValue());
      ro.setKeyName(KEY + "21db_nothere");
      assertNull(ro.getValue());
      // -2147483646 is 0x80000002 as an int, which getRootName maps to HKEY_LOCAL_MACHINE.
      ro.setKeyRoot(-2147483646); // HKEY_LOCAL_MACHINE holds none of them
      ro.setKeyName(KEY + "21db_jdbcurl");
      assertNull(ro.getValue());
   }
}
