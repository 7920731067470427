/*
 * Checks that Messages sends text to standard output only while echo is on and to the log writer
 * only while logging is on, by swapping System.out for a buffer and toggling both switches between
 * calls.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import san.util.Messages;

public class MessagesTest {

   @Test
   public void echoesAndLogsOnlyWhenTurnedOn() {
      StringWriter log = new StringWriter();
      ByteArrayOutputStream echoed = new ByteArrayOutputStream();
      PrintStream out = System.out;
      System.setOut(new PrintStream(echoed, true));
      try {
         Messages.setLogFile(new PrintWriter(log));
         Messages.setEcho(true);
         Messages.setLog(true);
         Messages.println("both");
         // The second argument true keeps this line off standard output but still logs it, as the
         // two expected strings show.
         Messages.println("log only", true);
         Messages.setEcho(false);
         Messages.print("quiet ");
         Messages.setLog(false);
         Messages.setEcho(true);
         Messages.println("echo only");
      } finally {
         // Restoring in finally keeps later tests off the capture buffer even if a call throws.
         System.setOut(out);
      }
      assertEquals("both\necho only\n", echoed.toString());
      assertEquals("both\nlog only\nquiet ", log.toString());
   }
}
