import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Runs the MIDlet in MicroEmulator inside this JVM and acts as its user, as the emulator's window does. */
final class Phone {

  interface Check {
    boolean holds(Displayable shown) throws Exception;
  }

  /** Starts the MIDlet on an emulated radio that this JVM hosts (stand-in PCs may join it) and shows the splash. */
  static void start() throws Exception {
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
    System.setProperty("bluecove.emu.rmiRegistry", "true");
    launch();
    waitFor("the splash", d -> d instanceof BluetoothRemoteControl.StartUpCanvas, 10000);
  }

  private static void launch() {
    new Thread(() -> org.microemu.app.Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system", "BluetoothRemoteControl"})).start();
  }

  /**
   * A phone in a JVM of its own (see Child.phone), for a class path or options that the test JVM
   * does not have: prints each screen it shows, and takes the user's "command LABEL" lines.
   */
  public static void main(String[] args) throws Exception {
    Thread user = new Thread(() -> {
      try (BufferedReader typed = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = typed.readLine()) != null; ) {
          command(line.substring(8));
        }
      } catch (Exception e) {
        System.out.println(e);
      }
    });
    user.setDaemon(true);
    user.start();
    launch();
    String shown = "";
    while (true) {
      Displayable d = current();
      String now = d == null ? "" : describe(d).replace('\n', ' ') + " "
          + commands(d).stream().map(Command::getLabel).collect(Collectors.toList());
      if (!now.equals(shown)) {
        System.out.println(shown = now);
      }
      Thread.sleep(10);
    }
  }

  /** Waits until the Bluetooth client waits in its main loop for a request, with no link up or going down. */
  static void waitForRadio() throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!(runs("BluetoothClient.mainLoop", Thread.State.WAITING)
        && !runs("BluetoothClient$BluetoothServer.run", null) && !runs("BluetoothClient.disconnect", null))) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Bluetooth is not ready");
      }
      Thread.sleep(20);
    }
  }

  /** True if a thread in this state (or any) runs this method. */
  static boolean runs(String method, Thread.State state) {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement call : thread.getValue()) {
        if ((call.getClassName() + "." + call.getMethodName()).equals(method)
            && (state == null || thread.getKey().getState() == state)) {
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
      display().commandAction(commands(current()).get(0), current());
    }
    waitForList("ReConnect...", 15000);
    select(row);
  }

  /** The commands of a screen, as the emulator's window offers them. */
  static Vector<Command> commands(Displayable shown) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector<Command> all = new Vector<>();
    for (Object c : (Vector<?>) commands.invoke(shown)) {
      all.add((Command) c);
    }
    return all;
  }

  /** The user picks the command with this label on the screen shown. */
  static void command(String label) throws Exception {
    Displayable shown = current();
    for (Command c : commands(shown)) {
      if (c.getLabel().equals(label)) {
        display().commandAction(c, shown);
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

  /** The key code of a game action (UP, FIRE...) on this phone. */
  static int gameKey(int action) {
    return new Canvas() {
      protected void paint(Graphics g) {
      }
    }.getKeyCode(action);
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
