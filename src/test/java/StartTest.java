/*
 * Starts the MIDlet once in this JVM and walks its opening screens in name order, each test
 * leaving the main menu reachable for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start: the splash, the main menu, the help text and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void t1_aKeySkipsTheSplashAndNoMenuComesLater() throws Exception {
    // A key during the splash goes straight to the main menu.
    Phone.key(Canvas.KEY_NUM1);
    List menu = Phone.waitForList("ReConnect...", 1000);
    assertEquals("Info", menu.getString(2));
    assertEquals(3, menu.size());
    Phone.select(2);
    Alert help = (Alert) Phone.waitFor("the help", d -> d instanceof Alert, 1000);
    // The help must still be current after this pause, so no menu arrives late over it.
    Thread.sleep(2500);
    assertSame(help, Phone.current());
  }

  @Test
  public void t2_infoShowsTheHelpAndBackTheMenu() throws Exception {
    Phone.mainMenu(2);
    Alert help = (Alert) Phone.waitFor("the help", d -> d instanceof Alert, 5000);
    assertEquals("Help", help.getTitle());
    assertEquals(true, help.getString().startsWith("Bluetooth Remote Control is a universal PC remote controller."));
    Phone.command("Back");
    Phone.waitForList("ReConnect...", 5000);
  }

  @Test
  public void t3_exitStopsBluetoothAndEndsTheMidlet() throws Exception {
    // Bluetooth must be idle first, so the check below shows the client thread gone because Exit
    // stopped it.
    Phone.waitForRadio();
    Phone.waitForList("ReConnect...", 5000);
    Phone.command("Exit");
    Phone.waitFor("the emulator's launcher", d -> "Launcher".equals(d.getTitle()), 10000);
    // No thread of any state still runs the client's run method.
    assertEquals(false, Phone.runs("BluetoothClient.run", null));
  }
}
