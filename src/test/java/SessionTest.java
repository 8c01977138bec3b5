import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12 to 24 and the framing they rest on: the PC (the stand-in) sends a packet, the test reads
 * the screen shown, acts as the user and reads what reaches the PC.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

  private static Pc pc;
  private static boolean searched;
  private static boolean linked;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    pc = new Pc();
  }

  @AfterClass
  public static void stop() throws Exception {
    pc.stop();
  }

  /** Connects (by a search the first time, then by ReConnect) and shows the application menu. */
  @Before
  public void connect() throws Exception {
    if (!linked) {
      Phone.mainMenu(searched ? 0 : 1);
      if (!searched) {
        Phone.waitFor("the devices", d -> "Devices".equals(d.getTitle()), 30000);
        Phone.select(0);
        searched = true;
      }
      pc.expect("00 01 00 00", 10000);
      linked = true;
    }
    pc.type("00 01 00 0e 00 05 4d 6f 75 73 65 00 05 4d 65 64 69 61");
    Phone.waitForList("Mouse", 5000);
  }

  private static Displayable send(String packet, String screen, Phone.Check check) throws Exception {
    pc.type(packet);
    return Phone.waitFor(screen, check, 5000);
  }

  /** A PNG picture as a packet of this channel and type. */
  private static String picture(String channelAndType) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    StringBuilder packet = new StringBuilder(channelAndType + String.format(" %02x %02x", png.size() >> 8, png.size() & 0xFF));
    for (byte b : png.toByteArray()) {
      packet.append(String.format(" %02x", b));
    }
    return packet.toString();
  }

  @Test
  public void job12_applicationMenuSelectAndBack() throws Exception {
    List apps = (List) Phone.current();
    assertEquals("Media", apps.getString(1));
    Phone.select(1);
    pc.expect("00 03 00 02 00 01", 5000);
    Phone.command("Back");
    pc.expect("00 0f 00 00", 5000);
    pc.expect("disconnected", 5000);
    linked = false;
    Phone.waitForList("ReConnect...", 5000);
  }

  @Test
  public void job13_aliveAndVersion() throws Exception {
    pc.type("00 0a 00 00");
    pc.expect("00 0d 00 00", 5000);
    pc.type("00 0b 00 00");
    pc.expect("00 0e 00 01 01", 5000);
  }

  @Test
  public void job14_thePcEndsTheSession() throws Exception {
    pc.type("00 00 00 00");
    Phone.waitForList("ReConnect...", 5000);
    pc.expect("disconnected", 5000);
    linked = false;
  }

  @Test
  public void job15_menu() throws Exception {
    List menu = (List) send("00 02 00 11 00 05 54 69 74 6c 65 00 03 4f 6e 65 00 03 54 77 6f",
        "the menu", d -> "Title".equals(d.getTitle()));
    assertEquals("Title", menu.getTitle());
    assertEquals(2, menu.size());
    assertEquals("Two", menu.getString(1));
    Phone.select(1);
    pc.expect("00 06 00 02 00 01", 5000);
    Phone.command("OK");
    pc.expect("00 06 00 02 00 01", 5000);
    Phone.command("Back");
    pc.expect("00 07 00 00", 5000);
  }
}
