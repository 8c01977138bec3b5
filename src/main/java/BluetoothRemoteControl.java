/*
 * Runs a Bluetooth PC remote control on a phone. The constructor checks for the JSR-82 Bluetooth
 * API by loading one of its classes. If that class is present, it builds the menu and help alert,
 * creates GUISearch, BluetoothClient and Applications, registers the search screen and the client
 * with each other, and creates a splash canvas. If the class is missing, only the help alert
 * (showing the unsupported-phone text) and an Exit-only menu are built. startApp shows the splash,
 * which hands over to the menu after 2 s or on a key press. From then on, menu choices go to the
 * search screen, received packets go to Applications, and a successful connection hands control to
 * Applications.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BluetoothRemoteControl extends MIDlet implements CommandListener {

    /**
     * Alert timeouts are in milliseconds, so 10000 means every alert built here stays up for 10 s.
     */
    final static int ALERT_TIMEOUT = 10000;
    private final String helpText = "Bluetooth Remote Control is a universal PC remote controller.\n\n"
	+ "Reconnect -> Connect to the last connected computer\n"
	+ "Search -> Search for Bluetooth equiped computers\n\n"
	+ "Copyright www.remote-vendor.example";
    /**
     * Shown in place of the help text when the class probe fails.
     */
    private final String noSupport = "Bluetooht Remote Control do not support this phone!\n\n"
	+ "This is because the phone do not support the JAVA Bluetooth API JSR-82";

    private final Command backCommand =
	new Command("Back", Command.BACK, 2);
    private final Command exitCommand =
	new Command("Exit", Command.EXIT, 2);
    private final Command SCR_MAIN_OK_CMD =
	new Command("OK", Command.OK, 2);
    private final Command debug =
	new Command("debug1", Command.SCREEN, 1);
    private final Command debug2 =
	new Command("debug2", Command.SCREEN, 1);

    private final Command helpCommand =
	new Command("Help", Command.HELP, 1);
    /**
     * commandAction matches these item strings by their exact text, so renaming an item also means
     * changing the comparison there.
     */
    private List menu = new List("Bluetooth RC", List.IMPLICIT);
    private final Alert helpScreen = new Alert("Help");

    private GUISearch findPhone;
    private BluetoothClient bt_client;
    private Applications apps;
    private RecordStore db;
    /**
     * Decides which constructor branch ran; findPhone, bt_client, apps and startScreen are only
     * assigned when it is true, so every method that uses them checks it first.
     */
    private boolean supportBluetooth = true;
    private StartUpCanvas startScreen;
    /**
     * Stays null unless completeInitialization is called with false.
     */
    private Alert initError;

    public BluetoothRemoteControl()
    {
	try
	{
	    // Loading the class by name fails with an exception on phones without JSR-82; any
	    // Exception caught here switches the whole MIDlet to the unsupported mode.
	    Class.forName("javax.bluetooth.LocalDevice");
	}
	catch(Exception e)
	{
	    supportBluetooth = false;
	}

	if(supportBluetooth == true)
	{
	    helpScreen.addCommand(backCommand);
	    helpScreen.setTimeout(Alert.FOREVER);
	    helpScreen.setString(helpText);
	    helpScreen.setCommandListener(this);

	    menu.addCommand(exitCommand);
	    menu.addCommand(SCR_MAIN_OK_CMD);

	    menu.append("ReConnect...", null);
	    menu.append("Search...", null);
	    menu.append("Info", null);
	    menu.setCommandListener(this);

	    // The client must exist before Applications is created from it, and the search screen and
	    // the client each keep a reference to the other, so these registrations happen before
	    // either is used.
	    findPhone = new GUISearch(this);
	    bt_client = new BluetoothClient(this);
	    apps = new Applications(this, bt_client);

	    findPhone.registerBluetoothClient(bt_client);
	    bt_client.registerConnectUI(findPhone);

	    // The canvas reads its size when it is constructed, so it is created here rather than in
	    // startApp.
	    startScreen = new StartUpCanvas(this,this);
	}
	else
	{
	    helpScreen.addCommand(backCommand);
	    helpScreen.setTimeout(Alert.FOREVER);
	    helpScreen.setString(noSupport);
	    helpScreen.setCommandListener(this);

	    menu.addCommand(exitCommand);
	    menu.setCommandListener(this);
	}
    }

    /**
     * When success is true this only calls the no-op debug; on false it builds the error alert and
     * keeps it for showInitError.
     */
    void completeInitialization(boolean success)
    {
	debug("CompleteInitialization");

	if(success == false)
	{
	    Alert alert = new Alert("Error", 
				    "Can't inititialize bluetooth",
				    null, 
				    AlertType.ERROR);
	    alert.setTimeout(ALERT_TIMEOUT);
	    // The two-argument setCurrent shows the alert and then returns to the menu once it times
	    // out after 10 s. The splash may cover it, so it is kept for showInitError.
	    initError = alert;
	    Display.getDisplay(this).setCurrent(alert, getDisplayable());
	}
    }

    /**
     * Called when the splash has shown the menu: shows the start-up error again over it.
     */
    void showInitError()
    {
	if(initError != null)
	    Display.getDisplay(this).setCurrent(initError);
    }

    public void startApp()
    {
	// Without JSR-82 the menu, which has only Exit, sits under the help alert carrying the
	// unsupported message; the alert's Back command returns to that menu.
	if(supportBluetooth == true)
	{
	    startScreen.showStartUp();
	}
	else if(supportBluetooth == false)
	{
	    show();
	    Display.getDisplay(this).setCurrent(helpScreen);
	}
    }

    void show()
    {
	Display.getDisplay(this).setCurrent(menu);
    }

    Displayable getDisplayable()
    {
	return menu;
    }

    /**
     * Packets are passed to Applications unchanged; packetLength gives the number of valid bytes.
     */
    public void receive(byte packet[], int packetLength)
    {
	apps.receive(packet, packetLength);
    }

    /**
     * Only reached through KillConnectionTimerTask, so the disconnect runs on the timer thread.
     */
    private void disconnect()
    {
	bt_client.disconnect();
    }

    public void pauseApp() {}

    /**
     * Only touches Bluetooth objects when they were created; exceptions are swallowed so that
     * shutdown continues to the end.
     */
    protected void destroyApp(boolean unconditional)
    {
	if(supportBluetooth == true)
	{
	    try
	    {
		bt_client.destroy();
		if(findPhone != null)
		    findPhone.destroy();
	    }
	    catch(Exception e)
	    {}
	}
    }

    /**
     * Exit on the menu and Back on the help alert are handled first. Any other command on the
     * menu, including OK and the list's implicit select, falls through to the item lookup below.
     */
    public void commandAction(Command c, Displayable d)
    {
	debug("OK");
        if(c == exitCommand && d == menu)
        {
            destroyApp(true);
            notifyDestroyed();
            return;
	}
        else if(c == backCommand && d == helpScreen)
	{
	    Display.getDisplay(this).setCurrent(menu);
	    return;
	}
	else if(c == debug)
	{
	    return;
	}
	else if(c == debug2)
	{
	    debug("debug2...");
	    return;
	}

	String selectedItem = null;

	if(d == menu)
	{
	    // If nothing is selected, getSelectedIndex returns -1 and getString throws; the empty
	    // catch then turns the command into a no-op.
	    try
	    {
		int index = menu.getSelectedIndex();
		selectedItem = menu.getString(index);

		if(selectedItem.compareTo("ReConnect...") == 0)
		{
		    debug("ReConnecting...");
		    findPhone.reConnect();
		}
		else if(selectedItem.compareTo("Search...") == 0)
		{
		    debug("Connecting...");
		    findPhone.startSearching();
		}
		else if(selectedItem.compareTo("Info") == 0)
		    Display.getDisplay(this).setCurrent(helpScreen);
	    }
	    catch(Exception e)
	    {
	    }
	}
    }

    /**
     * The alert returns to the menu when it expires. The one-argument setCurrent queues the alert
     * after show, so it comes over the menu and returns to it.
     */
    void informError(String msg)
    {
	show();
	Alert alert = new Alert("Error",
				msg,
				null,
				AlertType.ERROR);
	alert.setTimeout(ALERT_TIMEOUT);
	Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Works like informError, showing the menu first and then an INFO alert over it.
     */
    void informInformation(String msg)
    {
	show();
        Alert alert = new Alert("Information",
				msg,
				null,
				AlertType.INFO);
        alert.setTimeout(ALERT_TIMEOUT);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * The application request is sent before the Applications screen is shown.
     */
    void connectSuccess()
    {
	apps.requestApp();
	apps.show();
    }

    /**
     * The disconnect runs on a timer thread about 20 ms later, so the caller returns before the
     * link is closed. Each call creates a new Timer, which the task cancels once it has run.
     */
    public void startDisconnectTimer()
    {
	Timer timer = new Timer();
	KillConnectionTimerTask timerTask = new KillConnectionTimerTask(this);
	timerTask.timer = timer;
	timer.schedule(timerTask, 20);
    }

    /**
     * The timer field must be assigned before the task runs, because run cancels that timer after
     * disconnecting.
     */
    public static class KillConnectionTimerTask extends TimerTask
    {
	private final BluetoothRemoteControl control;
	private Timer timer;
	public KillConnectionTimerTask(BluetoothRemoteControl control)
	{
	    this.control = control;
	}
	public void run()
	{
	    control.disconnect();
	    // Cancelling ends the one-shot timer's thread once the disconnect has run.
	    timer.cancel();
	}
    }

    /**
     * Splash screen. control and midlet are the same MIDlet instance. fullWidth/fullHeight hold the
     * canvas size and are passed to apps as the maximum screen size.
     */
    public static class StartUpCanvas extends Canvas
     {
	 private BluetoothRemoteControl parent;
         public int fullWidth;
	 public int fullHeight;
         private Image img;
	 /**
	  * Created by showStartUp; leave cancels it, so leave needs showStartUp to have run first.
	  */
	 private Timer timer;
	 private final BluetoothRemoteControl control;

         public StartUpCanvas(final BluetoothRemoteControl control, BluetoothRemoteControl midlet)
         {
	     this.control = control;
	     parent = midlet;

	     // This is the size before full-screen mode; sizeChanged overwrites it if paint's
	     // full-screen switch resizes the canvas.
	     fullWidth = getWidth();
	     fullHeight = getHeight();
	     try
	     {
		 // A missing or unreadable image leaves img null, and paint then draws the two text lines
		 // instead.
		 img = Image.createImage("/images/StartUp.png");
	     }
             catch(Exception e)
	     {}
         }

	/**
	 * A key press leaves the splash early and cancels the 2 s timer, so ExitStartUp does not run.
	 */
	protected void keyPressed(int c)
        {
	    leave();
        }

	/**
	 * Leaves the splash for the menu, by a key or by ExitStartUp.
	 */
	void leave()
	{
	    timer.cancel();
	    // The splash size is passed on before the menu appears, so Applications knows the largest
	    // screen area.
	    control.apps.setMaxScreenSize(fullWidth, fullHeight);
	    parent.show();
	    parent.showInitError();
	}

        public void showStartUp()
        {
	    // ExitStartUp calls leave after 2000 ms unless a key press calls it first and cancels the
	    // timer.
	    timer = new Timer();
	    TimerTask timerTask = new ExitStartUp(this);
	    timer.schedule(timerTask, 2000);

	    Display.getDisplay(parent).setCurrent(this);
            repaint();
        }

        /**
         * Text is centred in the clip: for example, a clip 176 wide and a string 60 wide gives x =
         * (176-60)/2 = 58. The image is centred on fullWidth/fullHeight instead, so a canvas 240
         * wide and an image 100 wide gives x = 70.
         */
        public void paint(Graphics g)
        {
	    // Full-screen mode may change the canvas size; sizeChanged then updates
	    // fullWidth/fullHeight.
	    setFullScreenMode(true);

	    String m1 = "Bluetooth RC";
	    String m2 = "Loading...";

	    int x = g.getClipX();
	    int y = g.getClipY();
	    int cW = g.getClipWidth();
	    int cH = g.getClipHeight();

	    g.setColor(0xffffff);
	    g.fillRect(x,y,cW,cH);
	    Font font = g.getFont();
	    int fontH = font.getHeight();
	    int fontLength1 = font.stringWidth(m1);
	    int fontLength2 = font.stringWidth(m2);

	    g.setColor(0x000000);
	    g.setFont(font);
	    if(img != null)
	    {
		g.drawString(m2, (cW-fontLength2)/2, 20, Graphics.TOP|Graphics.LEFT);
		g.drawImage(img,
			    (fullWidth-img.getWidth())/2,
			    (fullHeight-img.getHeight())/2,
			    Graphics.LEFT|Graphics.TOP);
	    }
	    else
	    {
		g.drawString(m1, (cW-fontLength1)/2, (cH-fontH)/2, Graphics.TOP | Graphics.LEFT);
		g.drawString(m2, (cW-fontLength2)/2, ((cH-fontH)/2)+fontH, Graphics.TOP | Graphics.LEFT);
	    }
         }

	/**
	 * Keeps fullWidth/fullHeight current, so leave passes the latest size to Applications.
	 */
	protected void sizeChanged(int width, int height)
        {
            fullWidth = width;
            fullHeight = height;
        }

	/**
	 * Runs on the timer thread and leaves the splash in the same way a key press does.
	 */
	public static class ExitStartUp extends TimerTask
	{
	    private final StartUpCanvas canvas;
	    public ExitStartUp(StartUpCanvas canvas)
	    {
		this.canvas = canvas;
	    }
	    public void run()
	    {
		canvas.leave();
	    }
	}
    }

    /**
     * Both bodies are empty, so every debug and debugError call in these files does nothing.
     */
    static void debug(String str){}
    static void debugError(String str){}
}
