import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Runs the MIDlet in MicroEmulator inside this JVM and acts as its user, as the emulator's window does. */
final class Phone {

  interface Check {
    boolean holds(Displayable shown) throws Exception;
  }

  /** Starts the MIDlet on an emulated radio that this JVM hosts; stand-in PCs may join it. */
  static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    new Thread(() -> org.microemu.app.Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system", "BluetoothRemoteControl"})).start();
    waitFor("the splash", d -> d instanceof BluetoothRemoteControl.StartUpCanvas, 10000);
    long end = System.currentTimeMillis() + 30000;
    while (!radioReady()) {
      assertTrue("Bluetooth did not start", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** True once the Bluetooth client waits in its main loop for a request. */
  private static boolean radioReady() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement call : thread.getValue()) {
        if (call.getClassName().equals("BluetoothClient") && call.getMethodName().equals("mainLoop") && thread.getKey().getState() == Thread.State.WAITING) {
          return true;
        }
      }
    }
    return false;
  }

  static DisplayAccess display() {
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    return access == null ? null : access.getDisplayAccess();
  }

  static Displayable current() {
    return display() == null ? null : display().getCurrent();
  }

  static Displayable waitFor(String what, Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      Displayable shown = current();
      if (shown != null && check.holds(shown)) {
        return shown;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("not shown: " + what + "; shown: " + describe(current()));
  }

  static Alert waitForAlert(String text, long millis) throws Exception {
    return (Alert) waitFor("alert " + text,
        d -> d instanceof Alert && text.equals(((Alert) d).getString()), millis);
  }

  static List waitForList(String firstRow, long millis) throws Exception {
    return (List) waitFor("list " + firstRow,
        d -> d instanceof List && ((List) d).size() > 0 && firstRow.equals(((List) d).getString(0)), millis);
  }

  /** The user dismisses an alert, if one is shown, and picks a row of the main menu. */
  static void mainMenu(int row) throws Exception {
    if (current() instanceof Alert) {
      display().commandAction(Alert.DISMISS_COMMAND, current());
    }
    waitForList("ReConnect...", 15000);
    select(row);
  }

  /** The user picks the command with this label on the screen shown. */
  static void command(String label) throws Exception {
    Displayable shown = current();
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object c : (Vector<?>) commands.invoke(shown)) {
      if (((Command) c).getLabel().equals(label)) {
        display().commandAction((Command) c, shown);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + describe(shown));
  }

  /** The user selects a row of the list shown. */
  static void select(int index) {
    List list = (List) current();
    list.setSelectedIndex(index, true);
    display().commandAction(List.SELECT_COMMAND, list);
  }

  static void key(int keyCode) {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
  }

  static String describe(Displayable d) {
    if (d instanceof Alert) {
      return "Alert " + ((Alert) d).getString();
    }
    if (d instanceof List) {
      StringBuilder rows = new StringBuilder("List " + d.getTitle());
      for (int i = 0; i < ((List) d).size(); i++) {
        rows.append(" | ").append(((List) d).getString(i));
      }
      return rows.toString();
    }
    return d == null ? "nothing" : d.getClass().getName() + " " + d.getTitle();
  }
}
