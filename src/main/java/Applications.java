import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class Applications implements CommandListener  {

  private final Command
    APP_BACK_CMD = new Command ("Back", Command.BACK, 1),
    SCR_MAIN_OK_CMD   = new Command ("OK",      Command.OK,       1);
   
  private List controls = new List ("Bluetooth RC", List.IMPLICIT);
  private BluetoothRemoteControl parent;
  private BluetoothClient bt_client;
  
  // UI element managers
  private GUIInput mouseUI;
  private GUIGeneral generalUI;

  // Localization
  private String startString = "Waiting for PC...";
  private String startString1 = "";
  private String startString2 = "Please set the";
  private String startString3 = "correct PC COM";
  private String startString4 = "port and reconnect!";
  
  // Version of the application
  private byte versionNum = 1;
  
  /**
   * Constructor
   */
  public Applications (BluetoothRemoteControl parent, BluetoothClient bt_client) {
    this.parent = parent;
    this.bt_client = bt_client;

    // Create managers
    this.mouseUI = new GUIInput (this, parent);
    this.generalUI = new GUIGeneral (this, parent, "Bluetooth RC");

     // Set up controls
    controls.addCommand (APP_BACK_CMD);
    controls.addCommand (SCR_MAIN_OK_CMD);
    
    // Set up command listener
    controls.setCommandListener(this);
  }
  
  /**
   * Shows list of applications.
   */
  public void show() {
    Display display = Display.getDisplay (parent);
    display.setCurrent (controls);    
  } 
  
  /**
   * Writes data to bluetooth layer
   */
  public synchronized void write (byte[] data) {
    bt_client.write (data);
  }

  /**
   * Receives data from bluetooth layer
   */
  public synchronized void receive (byte[] data, int len) {
    try {
      // Byte 0 picks the channel: 0 is handled here as a command, 1 goes to mouseUI, and any other
      // value is dropped. An empty array throws, and that is reported below.
      switch (data[0]) {
        case 0:
          executeCommand (data, len);
          break;
        case 1:
          mouseUI.execute (data, len);
          break;
      }
    }
    catch (Exception ex) {
      parent.informError ("Applications " + ex.toString());
    }
    catch (Error ex) {
      parent.informError ("Applications " + ex.toString());
    }
  }
  
  /**
   * Executes command from data buffer.
   */
  private void executeCommand (byte[] data, int len) throws Exception, Error {
    try {
      switch (data[1]) {
        // Command ids not listed below are ignored.
        case (0):
          // Set control back to parent
          controls.deleteAll ();
          parent.show ();
          parent.startDisconnectTimer ();
          break;
        case (1):
          // Show main menu
          showMainMenu (data, len);
          break; 
        case (2):
        case (3):
        case (4):
        case (5):
        case (6):
        case (7):
        case (8):
        case (9):
        case (12):
          // Forward command to general UI
          generalUI.execute (data, len);
          break;
        case (10):
          // Responds to alive requests
          respondAlive ();
          break;
        case (11):
          // Responds to protocol version requests
          respondVersion ();
          break;
      } 
      
    }
    catch (Exception ex) {
      // Wrapping keeps only the message with this method's name added. The original type and stack
      // are lost.
      throw new Exception ("executeCommand " + ex.toString());
    }
    catch (Error ex) {
      throw new Error ("executeCommand " + ex.toString());
    }
  }
  
  /**
   * Shows main menu.
   */
  private void showMainMenu (byte[] data, int len) throws Exception, Error {
    try {
      String t;
      int length, rowLen, pos;
      
      parent.debug ("showMainMenu");
      
      length = GUIGeneral.getLengthAtPos (data, 2);
      parent.debug ("L: " + Integer.toString(length));
      
      controls.deleteAll ();

      pos = 4;
      // Each row is a 2-byte length followed by that many bytes, up to the end of the payload
      // (length bytes after the header). pos always grows by at least 2, so a zero-length row
      // cannot stall the loop. A row running past the buffer throws, and the throw is rethrown
      // with this method's name.
      while(pos < length + 4) {
        
        // Read length of next row
        rowLen = GUIGeneral.getLengthAtPos (data,pos);
        pos += 2;
        
        // Read row
        t = new String (data, pos, rowLen);
        
        // Add row to list
        controls.append (t, null);
        
        parent.debug ("L: " + Integer.toString(rowLen));
        parent.debug ("Row: " + t);
        
        // Update pos
        pos += rowLen;
        
      }

  
      show ();
      
    }
    catch (Exception ex) {
      throw new Exception ("showMainMenu " + ex.toString());
    }
    catch (Error ex) {
      throw new Error ("showMainMenu " + ex.toString());
    }
  }
  
  /**
   * Requests application list
   */
  public void requestApp () {
    byte data[] = new byte[4];
    
    // Set up start strings
    controls.deleteAll();
    controls.append (startString, null);
    controls.append (startString1, null);
    controls.append (startString2, null);
    controls.append (startString3, null);
    controls.append (startString4, null);
    
    // Request menu repeat
    data[0] = 0;
    data[1] = 1;
    data[2] = 0;
    data[3] = 0;
    
    write (data);
  }    
  
  /**
   * Sets max screen size
   */
  public void setMaxScreenSize (int x, int y) {
    this.maxScreenX = x;
    this.maxScreenY = y;
  }
  
  /**
   * Packet acknowledgement; nothing is sent.
   */
  private void packetAck () {
  }
  
  /**
   * Responds to alive requests.
   */
  private void respondAlive () {
    byte[] buffer = new byte[4];
    
    buffer[0] = 0;
    buffer[1] = 13;
    buffer[2] = 0;
    buffer[3] = 0;
    
    write (buffer);    
  }
  
  /**
   * Responds to protocol version requests.
   */
  private void respondVersion () {
    byte[] buffer = new byte[5];
    
    buffer[0] = 0;
    buffer[1] = 14;
    buffer[2] = 0;
    // One payload byte follows, which holds versionNum.
    buffer[3] = 1;
    buffer[4] = versionNum;
    
    write (buffer);    
  }
  
  /**
   * Loses control from phone
   */
  private void userDisconnect () {
    byte[] buffer = new byte[4];
    
    buffer[0] = 0;
    buffer[1] = 15;
    buffer[2] = 0;
    buffer[3] = 0;
    
    write (buffer);    
  }

  /**
   * Handles menu commands.
   */
  public void commandAction (Command command, Displayable displayable) {
    // The disconnect packet is written before the link is closed, because nothing can be sent once
    // it is down.
    if (command == APP_BACK_CMD) {
      userDisconnect ();
      bt_client.disconnect();
      controls.deleteAll();
      parent.show();
    }
    else if (displayable == controls || 
             command == SCR_MAIN_OK_CMD) {
      try {
        int index = ((List)displayable).getSelectedIndex();
        byte[] data = new byte[6];
        
        parent.debug ("Menu selected: " + Integer.toString(index));
      
        // Menu selected
        data[0] = 0;
        data[1] = 3;
        data[2] = 0;
        // Bytes 2 and 3 give the payload size, here the 2-byte index. Any exception, including a
        // non-List source, drops the selection without notice.
        data[3] = 2;       
        GUIGeneral.setLengthAtPos (data, 4, index);
        
        write (data);
      }
      catch (Exception ex) {

      }
    }
  } 
  
  /**
   * Informs error to user.
   */
  void informError (String txt) {
    Alert alert;
    Display display;
    
    // Change screen
    this.show();
    
    // Show error alert
    alert = new Alert ("Error", txt, null, AlertType.ERROR);
    alert.setTimeout(BluetoothRemoteControl.ALERT_TIMEOUT);
    
    display = Display.getDisplay (parent);
    display.setCurrent (alert, controls);
  }

  /**
   * Informs informative message to user.
   */
  void informInformation (String txt) {
    Alert alert;
    Display display;
    
    // Change screen
    this.show();
    
    // Show information alert
    alert = new Alert ("Information", txt, null, AlertType.INFO);
    alert.setTimeout(BluetoothRemoteControl.ALERT_TIMEOUT);
    
    display = Display.getDisplay (parent);
    display.setCurrent (alert, controls);
  }
  
  // Application screen dimensions
  public int maxScreenX;
  public int maxScreenY;
  
}
