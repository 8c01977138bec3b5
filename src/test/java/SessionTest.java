/*
 * Exercises the connected session against one RemotePc started for the whole class: each test
 * types packets for the PC to send, checks what the phone shows or does, and reads the frames the
 * PC prints. Every frame has a 4-byte header whose last two bytes give the payload length
 * big-endian, as RemotePc reads it. The @Before method keeps the link up across tests,
 * reconnecting only after a test has ended it, and then opens the application menu so each test
 * starts from there.
 */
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
 * The connected session and the framing it rests on: the PC (the stand-in) sends a packet, the test reads
 * the screen shown, acts as the user and reads what reaches the PC.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

  private static Child pc;
  /**
   * True once a search has found the PC; later connections use ReConnect with the stored URL
   * instead.
   */
  private static boolean searched;
  private static boolean linked;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.waitForRadio();
    pc = Child.pc();
  }

  @AfterClass
  public static void stop() throws Exception {
    pc.stop();
  }

  /** Connects (by a search the first time, then by ReConnect) and shows the application menu. */
  @Before
  public void connect() throws Exception {
    if (!linked) {
      Phone.waitForRadio();
      // Row 1 searches the first time; row 0 reconnects afterwards.
      Phone.mainMenu(searched ? 0 : 1);
      if (!searched) {
        Phone.waitFor("the devices", d -> "Devices".equals(d.getTitle()), 30000);
        Phone.select(0);
        searched = true;
      }
      // The first frame the phone sends on each new link; waiting for it confirms the link before
      // linked is set.
      pc.expect("00 01 00 00", 10000);
      linked = true;
    }
    // Header 00 01 with length 0x0a = 10 covers ten payload bytes: two length-prefixed strings, 00
    // 05 then five bytes and 00 01 then one, which become the rows "Mouse" and "X" that t01
    // asserts.
    pc.type("00 01 00 0a 00 05 4d 6f 75 73 65 00 01 58");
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
    // The two length bytes are the PNG size split big-endian; a 300-byte image, for example, gives
    // " 01 2c" after the channel and type.
    StringBuilder packet = new StringBuilder(channelAndType + String.format(" %02x %02x", png.size() >> 8, png.size() & 0xFF));
    for (byte b : png.toByteArray()) {
      packet.append(String.format(" %02x", b));
    }
    return packet.toString();
  }

  @Test
  public void t01_applicationMenuSelectAndBack() throws Exception {
    List apps = (List) Phone.current();
    assertEquals(2, apps.size());
    assertEquals("X", apps.getString(1));
    Phone.select(1);
    // Selecting row 1 sends its index as the two-byte payload 00 01.
    pc.expect("00 03 00 02 00 01", 5000);
    Phone.command("Back");
    // Back reports 00 0f and the phone then closes the link, so the PC prints "disconnected".
    pc.expect("00 0f 00 00", 5000);
    pc.expect("disconnected", 5000);
    linked = false;
    Phone.waitForList("ReConnect...", 5000);
  }

  @Test
  public void t02_aliveAndVersion() throws Exception {
    pc.type("00 0a 00 00");
    // Each request is answered with a frame of another type: 0a by 0d with no payload, 0b by 0e
    // with one payload byte.
    pc.expect("00 0d 00 00", 5000);
    pc.type("00 0b 00 00");
    pc.expect("00 0e 00 01 01", 5000);
  }

  @Test
  public void t03_thePcEndsTheSession() throws Exception {
    pc.type("00 00 00 00");
    Phone.waitForList("ReConnect...", 5000);
    pc.expect("disconnected", 5000);
    linked = false;
  }

  @Test
  public void t04_menu() throws Exception {
    // Length 0x0f = 15 is three length-prefixed strings of 2+5, 2+3 and 2+1 bytes: the title and
    // two rows.
    List menu = (List) send("00 02 00 0f 00 05 54 69 74 6c 65 00 03 4f 6e 65 00 01 32",
        "the menu", d -> "Title".equals(d.getTitle()));
    assertEquals(2, menu.size());
    assertEquals("2", menu.getString(1));
    Phone.select(1);
    pc.expect("00 06 00 02 00 01", 5000);
    Phone.command("OK");
    // OK reports the selected row again with the same frame as selecting it.
    pc.expect("00 06 00 02 00 01", 5000);
    Phone.command("Back");
    pc.expect("00 07 00 00", 5000);
  }

  @Test
  public void t05_dialogOkAndKeys() throws Exception {
    // Twelve payload bytes with the pair 0d 0a inside, which the canvas splits into entries of its
    // text array.
    Canvas dialog = (Canvas) send("00 03 00 0c 48 65 6c 6c 6f 0d 0a 57 6f 72 6c 64",
        "the dialog", d -> d instanceof GUIGeneral.MyCanvas);
    java.lang.reflect.Field text = GUIGeneral.MyCanvas.class.getDeclaredField("text");
    text.setAccessible(true);
    assertEquals("World", ((String[]) text.get(dialog))[1]);
    Phone.command("OK");
    pc.expect("00 09 00 00", 5000);
    Phone.key(Canvas.KEY_NUM5);
    // Pressing and releasing send separate frames, types 04 then 05, each with the key value as
    // payload.
    pc.expect("00 04 00 01 05", 5000);
    pc.expect("00 05 00 01 05", 5000);
    Phone.key(Phone.gameKey(Canvas.UP));
    pc.expect("00 04 00 01 0c", 5000);
  }

  @Test
  public void t06_pictureAndFullScreenPicture() throws Exception {
    send(picture("00 04"), "the picture", d -> d instanceof GUIGeneral.MyImageCanvas);
    assertTrue(!Phone.display().isFullScreenMode());
    // Type 0c carries the same picture, and the wait holds only once the display has switched to
    // full-screen mode.
    send(picture("00 0c"), "the full-screen picture", d -> Phone.display().isFullScreenMode());
  }

  @Test
  public void t07_percentInputAfterAText() throws Exception {
    send("00 07 00 07 00 02 48 69 00 01 41", "the text", d -> d instanceof Form);
    // The check requires a gauge as item 1 of a two-item form, so it does not pass on the text
    // form shown first; the payload's last two bytes, 00 32, set the value 50.
    Form form = (Form) send("00 05 00 09 00 05 4c 65 76 65 6c 00 32", "the gauge",
        d -> d instanceof Form && ((Form) d).size() == 2 && ((Form) d).get(1) instanceof Gauge);
    Gauge gauge = (Gauge) form.get(1);
    assertEquals("Level", gauge.getLabel());
    assertEquals(50, gauge.getValue());
    // MicroEmulator's gauge changes on RIGHT and reports the change to the listener on FIRE.
    Phone.key(Phone.gameKey(Canvas.RIGHT));
    Phone.key(Phone.gameKey(Canvas.FIRE));
    // One step right gives 51 = 0x33, reported as a two-byte value.
    pc.expect("00 06 00 02 00 33", 5000);
  }

  @Test
  public void t08_progress() throws Exception {
    // The seven payload bytes are the label alone, with no length prefix.
    Form form = (Form) send("00 06 00 07 43 6f 70 79 69 6e 67", "the progress",
        d -> d instanceof Form && ((Form) d).size() == 2 && "Copying".equals(((Form) d).get(1).getLabel()));
    Gauge gauge = (Gauge) form.get(1);
    assertEquals("Copying", gauge.getLabel());
    assertEquals(Gauge.INDEFINITE, gauge.getMaxValue());
    assertEquals(Gauge.CONTINUOUS_RUNNING, gauge.getValue());
  }

  @Test
  public void t09_textTitleAndLines() throws Exception {
    // Item 0 is the title; the 0d 0a pair in the six-byte second string splits it into two
    // StringItems.
    Form form = (Form) send("00 07 00 0c 00 02 48 69 00 06 41 0d 0a 42 43 44", "the text",
        d -> d instanceof Form && ((Form) d).size() == 3);
    assertEquals("Hi", ((GUIGeneral.TitleItem) form.get(0)).myLabel);
    assertEquals("A", ((StringItem) form.get(1)).getText());
    assertEquals("BCD", ((StringItem) form.get(2)).getText());
    Phone.command("OK");
    pc.expect("00 09 00 00", 5000);
  }

  @Test
  public void t10_textInput() throws Exception {
    TextBox box = (TextBox) send("00 08 00 09 00 04 4e 61 6d 65 00 01 42", "the text box", d -> d instanceof TextBox);
    assertEquals("Name", box.getTitle());
    assertEquals("B", box.getString());
    box.setString("Bob");
    Phone.command("OK");
    // The edited string comes back under type 0a with its length, 3, and its three bytes.
    pc.expect("00 0a 00 03 42 6f 62", 5000);
  }

  @Test
  public void t11_screenSize() throws Exception {
    // A Form and a full-screen canvas built here have the sizes the phone must report for its
    // normal and full-screen screens.
    Form form = new Form("");
    Canvas full = new GUIGeneral.MyCanvas(null);
    full.setFullScreenMode(true);
    pc.type("00 09 00 00");
    // Eight payload bytes: four big-endian 16-bit values, normal width and height, then
    // full-screen width and height.
    pc.expect(String.format("00 0c 00 08 %02x %02x %02x %02x %02x %02x %02x %02x",
        form.getWidth() >> 8, form.getWidth() & 0xFF, form.getHeight() >> 8, form.getHeight() & 0xFF,
        full.getWidth() >> 8, full.getWidth() & 0xFF, full.getHeight() >> 8, full.getHeight() & 0xFF), 5000);
  }

  @Test
  public void t12_mouseRepeatsAHeldKeyFaster() throws Exception {
    send("01 00 00 00", "the mouse screen", d -> d instanceof GUIInput);
    Phone.display().keyPressed(Canvas.KEY_NUM2);
    // Child.expect skips lines before a match, so this checks the values appear in this order
    // while the key is held, climbing until they stay at 0x0f.
    for (String acc : new String[] {"01", "02", "03", "05", "07", "0a", "0d", "0f", "0f"}) {
      pc.expect("01 01 00 02 02 " + acc, 5000);
    }
    Phone.display().keyReleased(Canvas.KEY_NUM2);
    Phone.display().keyPressed(Canvas.KEY_STAR);
    // Star on the mouse screen opens the help; Back returns to the mouse screen, and a second Back
    // leaves it, sending 01 03.
    Phone.waitFor("the help", d -> "Help".equals(d.getTitle()), 5000);
    Phone.display().keyReleased(Canvas.KEY_STAR);
    Phone.command("Back");
    Phone.waitFor("the mouse screen", d -> d instanceof GUIInput, 5000);
    Phone.command("Back");
    pc.expect("01 03 00 00", 5000);
    Phone.waitForList("Mouse", 5000);
  }

  @Test
  public void t13_mousePicturesAndNineUnloads() throws Exception {
    send(picture("01 01"), "the mouse picture", d -> d instanceof GUIInput);
    // Each mouse picture is acknowledged with 01 02 and no payload.
    pc.expect("01 02 00 00", 5000);
    assertTrue(!Phone.display().isFullScreenMode());
    pc.type(picture("01 02"));
    pc.expect("01 02 00 00", 5000);
    assertTrue(Phone.display().isFullScreenMode());
    Phone.display().keyPressed(Canvas.KEY_NUM9);
    // Key 9 leaves the mouse screen with the same 01 03 frame as Back.
    pc.expect("01 03 00 00", 5000);
    Phone.display().keyReleased(Canvas.KEY_NUM9);
    Phone.waitForList("Mouse", 5000);
  }

  @Test
  public void t14_framesSplitOverReadsAreJoined() throws Exception {
    // Each typed line goes out as its own write, so the header reaches the phone in two pieces 200
    // ms apart and must be joined before the frame is handled.
    pc.type("00");
    Thread.sleep(200);
    pc.type("0a 00 00");
    pc.expect("00 0d 00 00", 5000);
    // Here the split falls inside the payload: five of seven bytes first, then the rest.
    pc.type("00 01 00 07 00 05 53 70");
    Thread.sleep(200);
    pc.type("6c 69 74");
    Phone.waitForList("Split", 5000);
  }

  @Test
  public void t15_severalFramesInOneReadAreSplit() throws Exception {
    // One write carrying two whole frames; both must be answered, in order.
    pc.type("00 0a 00 00 00 0b 00 00");
    pc.expect("00 0d 00 00", 5000);
    pc.expect("00 0e 00 01 01", 5000);
  }

  @Test
  public void t16_anExceptionInAScreensParserIsReported() throws Exception {
    // A two-byte payload that the text parser throws on; the alert carries the exception instead
    // of the link dropping.
    pc.type("00 07 00 02 ff ff");
    Alert alert = (Alert) Phone.waitFor("the error", d -> d instanceof Alert, 5000);
    assertTrue(alert.getString(), alert.getString().startsWith("Application java.lang.Exception: showText"));
  }

  @Test
  public void t17_anOversizedFrameDropsTheLink() throws Exception {
    // Length 0xc350 = 50000, which the phone answers by closing the link.
    pc.type("00 01 c3 50");
    Phone.waitForAlert("Bluetooth disconnect detected!", 5000);
    pc.expect("disconnected", 5000);
    linked = false;
  }
}
