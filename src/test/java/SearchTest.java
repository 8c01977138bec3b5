/*
 * Drives the MIDlet's search and connect paths end to end: the phone runs in this JVM and hosts
 * the emulated radio, while RemotePc processes started through Child offer a service on it. Each
 * test picks main-menu rows through Phone and waits for the screen or alert that follows, or for
 * "00 01 00 00", the first frame the PC prints once a link is up. The tests lean on one another's
 * state: t6 leaves its PC running for t7 and t8, and t9 stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Searching and connecting. The phone hosts the emulated radio and stand-in PCs come and go on it; the tests
 * run in name order, as a user goes from a fresh phone to a stored connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

  /**
   * Shared across tests; the AfterClass method stops whichever PC was started last.
   */
  private static Child pc;
  /**
   * Kept so t6 can read item 1, the count line GUISearch appends after its gauge, once the search
   * has ended.
   */
  private static Form searching;

  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
    Phone.waitForRadio();
  }

  @AfterClass
  public static void stopPc() throws Exception {
    if (pc != null) {
      pc.stop();
    }
  }

  /** Searches and waits for the list of the devices found. */
  private static List search() throws Exception {
    Phone.mainMenu(1);
    searching = (Form) Phone.waitFor("the search screen", d -> d instanceof Form, 5000);
    // An inquiry can run long, so the device list gets a much longer wait than the search screen.
    return (List) Phone.waitFor("the devices", d -> "Devices".equals(d.getTitle()), 30000);
  }

  @Test
  public void t1_reconnectOnAFreshPhoneReportsNeverConnected() throws Exception {
    Phone.mainMenu(0);
    Phone.waitForAlert("A Bluetooth device has never been connected!", 5000);
  }

  @Test
  public void t2_searchWithNoOtherDeviceFindsNone() throws Exception {
    Phone.mainMenu(1);
    Phone.waitForAlert("No Bluetooth devices found!", 30000);
  }

  @Test
  public void t3_cancelReturnsToTheMenuAndEndsTheSearch() throws Exception {
    Phone.mainMenu(1);
    Phone.waitFor("the search screen", d -> d instanceof Form, 5000);
    Phone.command("Cancel");
    Phone.waitForList("ReConnect...", 5000);
    // The menu returns at once, but the cancel alert comes only when the client reports the ended
    // inquiry, hence the longer wait.
    Phone.waitForAlert("User cancel!", 20000);
  }

  @Test
  public void t4_aPcWithoutEitherServiceIsRefused() throws Exception {
    // A UUID that is neither the phone's service nor Serial Port, so the one device found offers
    // nothing to connect to.
    pc = Child.pc("0123456789ABCDEF0123456789ABCDEF");
    try {
      search();
      Phone.select(0);
      Phone.waitForAlert("No correct service found!", 10000);
    } finally {
      pc.stop();
    }
  }

  @Test
  public void t5_aSerialPortPcIsTheFallback() throws Exception {
    pc = Child.pc("1101");
    try {
      search();
      Phone.select(0);
      pc.expect("00 01 00 00", 10000);
    } finally {
      pc.stop();
    }
    // Lets the client finish dropping the link before the next test searches again.
    Phone.waitForRadio();
  }

  @Test
  public void t6_searchCountsListsAndConnects() throws Exception {
    pc = Child.pc();
    List devices = search();
    // The single inquiry result moved the count from 0 to 1.
    assertEquals("Devices found: 1", ((StringItem) searching.get(1)).getText());
    assertEquals(1, devices.size());
    // The device address is the one RemotePc sets for itself.
    assertTrue(devices.getString(0).startsWith("EmuDevice0B1000000001"));
    Phone.select(0);
    pc.expect("00 01 00 00", 10000);
    Phone.waitForList("Waiting for PC...", 5000);
  }

  @Test
  public void t7_thePcClosingTheLinkIsDetected() throws Exception {
    pc.type("close");
    Phone.waitForAlert("Bluetooth disconnect detected!", 5000);
  }

  @Test
  public void t8_reconnectUsesTheStoredUrl() throws Exception {
    Phone.mainMenu(0);
    pc.expect("00 01 00 00", 10000);
  }

  @Test
  public void t9_reconnectToAGonePcFails() throws Exception {
    // With the PC gone, ReConnect still dials the URL stored by t6 and must fail.
    pc.stop();
    Phone.waitForRadio();
    Phone.mainMenu(0);
    Phone.waitForAlert("Bluetooth connection failed!", 30000);
  }
}
