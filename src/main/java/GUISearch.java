import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

final class GUISearch implements CommandListener {

  private final Command
    SEARCH_CANCEL_CMD = new Command ("Cancel", Command.CANCEL, 1),
    LIST_BACK_CMD     = new Command ("Back",   Command.BACK,   1),
    LIST_OK_CMD       = new Command ("OK",     Command.OK,     1);

  private Form searchScreen = new Form ("Bluetooth RC");
  private Gauge progress = new Gauge ("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
  private StringItem foundLine = new StringItem ("", "");
  private List devicesList = new List ("Devices", List.IMPLICIT);
  private BluetoothRemoteControl parent;
  private BluetoothClient bt_client;

  // Number of devices found by the running inquiry
  private int devicesFound;

  /**
   * Constructor
   */
  public GUISearch (BluetoothRemoteControl parent) {
    this.parent = parent;

    searchScreen.append (progress);
    searchScreen.append (foundLine);
    searchScreen.addCommand (SEARCH_CANCEL_CMD);
    searchScreen.setCommandListener (this);

    devicesList.addCommand (LIST_BACK_CMD);
    devicesList.addCommand (LIST_OK_CMD);
    devicesList.setCommandListener (this);
  }

  public void registerBluetoothClient (BluetoothClient bt_client) {
    this.bt_client = bt_client;
  }

  /**
   * Shows the search screen with the given label and line below the gauge.
   */
  private void showSearchScreen (String label, String line) {
    progress.setLabel (label);
    foundLine.setText (line);
    Display.getDisplay (parent).setCurrent (searchScreen);
  }

  /**
   * Starts a device inquiry.
   */
  public void startSearching () {
    devicesFound = 0;
    showSearchScreen ("Searching...", "Devices found: 0");
    bt_client.requestSearch ();
  }

  /**
   * Called by the client for each new device of the inquiry.
   */
  public void oneDeviceFound () {
    devicesFound++;
    foundLine.setText ("Devices found: " + Integer.toString (devicesFound));
  }

  /**
   * Lists the friendly names of the devices found.
   */
  public void showDevicesFound (Vector names) {
    devicesList.deleteAll ();
    for (int i = 0; i < names.size (); i++) {
      devicesList.append ((String) names.elementAt (i), null);
    }
    Display.getDisplay (parent).setCurrent (devicesList);
  }

  /**
   * Connects to the last connected device without a search.
   */
  public void reConnect () {
    showSearchScreen ("Connecting...", "");
    bt_client.reConnect ();
  }

  public void informSearchError (String msg) {
    parent.informError (msg);
  }

  public void connectSuccess () {
    parent.connectSuccess ();
  }

  /**
   * Stops a search that is still running.
   */
  public void destroy () {
    bt_client.cancelSearch ();
  }

  /**
   * Handles the commands of the search screen and the device list.
   */
  public void commandAction (Command command, Displayable displayable) {
    if (command == SEARCH_CANCEL_CMD) {
      bt_client.cancelSearch ();
      parent.show ();
    }
    else if (command == LIST_BACK_CMD) {
      parent.show ();
    }
    else if (command == List.SELECT_COMMAND || command == LIST_OK_CMD) {
      showSearchScreen ("Connecting...", "");
      bt_client.connectToDevice (devicesList.getSelectedIndex ());
    }
  }
}
