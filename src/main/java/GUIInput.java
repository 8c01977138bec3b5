/*
 * Turns the phone into a mouse pad and picture viewer for the PC. While a key is held, a
 * background thread built by run sends a 6-byte input packet every 200 ms; each packet carries a
 * key value and an acceleration that grows the longer the key is held. m_keyCode and acc are
 * written by the key callbacks and read by that thread, and alive controls how long the thread
 * lives. Packets coming from the PC enter through execute, which switches between text and picture
 * mode, toggles full-screen mode and answers each received picture with a short PIC packet. Back,
 * or 9 in full screen, sends an unload packet and returns to the application screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GUIInput extends Canvas implements Runnable, CommandListener
{
    // the detailed help text
    private final String helpText =
    "OK,5: Left mouse button click \n" +
    "0: Right mouse button click \n" +
    "Left,4: Move left \n" +
    "Right,6: Move right \n" +
    "Up,2: Move up \n" +
    "Down,8: Move down \n" +
    "1,3,7,9: Move \n" +
    "9: Back (full screen)  \n" +
    "#: Zoom in/out desktop \n\n" +
    "The cursor acceleration is controled via the PC application";
    
    private final Alert helpScreen = new Alert("Help");
    
    // mobile control to binary standard: values sent in byte 4 of an input packet
    private static byte NUM0 = 0;
    private static byte NUM1 = 1;
    private static byte NUM2 = 2;
    private static byte NUM3 = 3;
    private static byte NUM4 = 4;
    private static byte NUM5 = 5;
    private static byte NUM6 = 6;
    private static byte NUM7 = 7;
    private static byte NUM8 = 8;
    private static byte NUM9 = 9;
    private static byte NUM_LEFT  = 10;
    private static byte NUM_RIGHT = 11;
    private static byte NUM_UP    = 12;
    private static byte NUM_DOWN  = 13;
    private static byte NUM_PRESS = 14;
    private static byte NUM_FIRE  = 15;
    /**
     * These two bytes hide Canvas's own KEY_STAR and KEY_POUND inside this class, which is why
     * interpretate writes Canvas.KEY_STAR and Canvas.KEY_POUND in its case labels. Unqualified,
     * the names mean the values sent to the PC.
     */
    private static byte KEY_STAR  = 16;
    private static byte KEY_POUND = 17;
    
    // mode
    private final int MODE_TEXT = 0;
    private final int MODE_PIC  = 1;
    
    // commands from client
    private final int PACKET_INPUT = 1;
    private final int PACKET_PIC   = 2;
    private final int PACKET_UNLOAD = 3;
    
    private static int SCREEN_SIZE_FULL = 0;
    private static int SCREEN_SIZE_LIMITED = 1;
    
    /**
     * The upper limit for acc; run clamps the value here.
     */
    private final byte MAX_SPEED = 15;
    
    private final Command SCR_MAIN_BACK_CMD = new Command("Back", Command.BACK, 1);
    
    private Applications parent;
    private BluetoothRemoteControl own;
    
    private boolean alive;
    /**
     * A value of 0 means no key is held. It is written on the UI thread and read by the run
     * thread, hence volatile.
     */
    private volatile int m_keyCode;
    /**
     * The time in milliseconds between repeated input packets while a key is held.
     */
    private long mFrameDelay;
    private volatile byte acc;
    private Thread t;
    
    private int fullScreenSize;
    
    private int mode;
    private int w;
    private int h;
    private Integer lockObject;
    /**
     * A 4-byte PIC packet with an empty payload, reused as the acknowledgement written after each
     * decoded image.
     */
    byte[] picPacket;
    
    private Image offScreen;
    private Image image;
    
    public GUIInput(Applications parent, BluetoothRemoteControl own)
    {
        this.parent = parent;
        this.own = own;
        
        addCommand(SCR_MAIN_BACK_CMD);
        setCommandListener(this);
        
        mFrameDelay = 200;
        alive = false;
        fullScreenSize = SCREEN_SIZE_LIMITED;
        
        helpScreen.addCommand(SCR_MAIN_BACK_CMD);
        helpScreen.setTimeout(Alert.FOREVER);
        helpScreen.setString(helpText);
        helpScreen.setCommandListener(this);
        
        mode = MODE_TEXT;
        lockObject = new Integer(7);
        
        picPacket = new byte[4];
        picPacket[0] = 1; // version
        picPacket[1] = PACKET_PIC;
        picPacket[2] = 0;
        picPacket[3] = 0;
        
        // An off-screen buffer is only created when the platform does not double-buffer;
        // picture-mode paint then draws into it and copies it to the screen in one step.
        if(isDoubleBuffered() == false)
            offScreen = Image.createImage(getWidth(), getHeight());
    }
    
    /**
     * Worked trace while a key is held, with acc starting at 1 from keyPressed: counts 1 to 8 give
     * accel 0,1,1,2,2,3,3,4, so acc goes 1,2,3,5,7,10,13 and then 17, which is clamped to 15. That
     * reaches the maximum on the 8th packet, about 1.4 s in at 200 ms per tick.
     */
    public void run()
    {
        byte count = 0;
        
        while(alive)
        {
            // Read once, so a release during this tick cannot hand a key code of 0 on.
            int keyCode = m_keyCode;
            if(keyCode != 0)
            {
                // Held at its limit, so a long hold cannot wrap the byte.
                if(count < Byte.MAX_VALUE) count++;
                int accel = count / 2;
                // count stays at or below 127, so accel is at most 63, and acc (at most 15 + 63 =
                // 78) still fits in the byte after this narrowing add.
                acc += accel;
                if(acc >= MAX_SPEED) acc=MAX_SPEED;
            }
            else
            {
                count = 0;
                // When no key is held the loop does not sleep; it yields and checks again, so a
                // new press is picked up on the next pass.
                Thread.yield();
                continue;
            }
            
            BluetoothRemoteControl.debug(String.valueOf(acc));
            
            // The acceleration used is the value just computed on this pass, sent with the key
            // code read once above.
            interpretate(keyCode, acc);
            
            try
            {
                Thread.sleep(mFrameDelay);
            }
            catch (InterruptedException ie)  {}
            finally                          {}
        }
    }
    
    /**
     * Byte 1 selects the action. Type 0 shows text mode, type 1 leaves full screen and shows the
     * picture, type 2 enters full screen and shows the picture, and any other type is ignored. The
     * method is synchronized, so two incoming packets cannot switch modes at the same time.
     */
    public synchronized void execute(byte[] packet, int length)
    {
        switch(packet[1])
        {
            case 0:
                show();
                break;
                
            case PACKET_INPUT:
                if(fullScreenSize == SCREEN_SIZE_FULL)
                {
                    // The limited state is set before the call, so it holds whether or not leaving
                    // full screen succeeds.
                    try { fullScreenSize = SCREEN_SIZE_LIMITED; setFullScreenMode(false); }
                    catch (Exception e) { fullScreenSize = SCREEN_SIZE_LIMITED; }
                    catch (Error e) { fullScreenSize = SCREEN_SIZE_LIMITED; }
                }
                showPic(packet, length);
                break;
                
            case PACKET_PIC:
                if(fullScreenSize == SCREEN_SIZE_LIMITED)
                {
                    // The full state is set only after setFullScreenMode succeeds; any failure
                    // keeps the limited state.
                    try { setFullScreenMode(true); fullScreenSize = SCREEN_SIZE_FULL; }
                    catch (Exception e) { fullScreenSize = SCREEN_SIZE_LIMITED; }
                    catch (Error e) { fullScreenSize = SCREEN_SIZE_LIMITED; }
                }
                showPic(packet, length);
                break;
        }
    }
    
    /**
     * Starts the repeat thread only when none is running, so repeated type-0 packets do not start
     * extra threads.
     */
    private void show()
    {
        if(alive == false)
        {
            alive = true;
            t = new Thread(this);
            t.start();
        }
        mode = MODE_TEXT;
        Display.getDisplay(own).setCurrent(this);
        repaint();
    }
    
    private void showPic(byte[] packet, int packetLength)
    {
        try
        {
            if(alive == false)
            {
                alive = true;
                t = new Thread(this);
                t.start();
            }
            
            mode = MODE_PIC;
            // The image bytes start at offset 4, and their count is read by
            // GUIGeneral.getLengthAtPos from offset 2, where the payload size is stored MSB first.
            image = Image.createImage(packet,
                                      4,
                                      GUIGeneral.getLengthAtPos(packet, 2));
            
            // The acknowledgement is sent only after decoding succeeds; a bad image goes to the
            // catch blocks instead, and informError moves the display to the menu.
            parent.write(picPacket);
            Display.getDisplay(own).setCurrent(this);
            repaint();
        }
        catch(Exception e)
        {
            own.informError("Mouse showPic: " + e.toString());
        }
        catch(Error e)
        {
            own.informError("Mouse showPic: " + e.toString());
        }
    }
    
    private void showHelpScreen()
    {
        Display.getDisplay(own).setCurrent(helpScreen);
    }
    
    protected void keyPressed(int c)
    {
        // acc is reset so every new press starts at the slowest speed, before the key is set, so
        // the run loop cannot add to the old value. It sends the key on its next tick.
        acc = 1;
        m_keyCode = c;
    }
    
    /**
     * Clearing the key code stops the repeats; run then resets its count, so the next hold starts
     * slow again.
     */
    protected void keyReleased(int c)
    {
        BluetoothRemoteControl.debug("keyReleased");
        acc = 1;
        m_keyCode = 0;
    }
    
    public void paint(Graphics g)
    {
        if(mode == MODE_TEXT)
        {
            String m1 = "Mouse Controller";
            String m2 = "(* for help)";
            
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
            g.drawString(m1, (cW-fontLength1)/2, (cH-fontH)/2, Graphics.TOP | Graphics.LEFT);
            g.drawString(m2, (cW-fontLength2)/2, ((cH-fontH)/2)+fontH, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Draws straight onto the screen's Graphics when the platform double-buffers,
            // otherwise into offScreen.
            Graphics og = (offScreen == null) ? g : offScreen.getGraphics();
            w = og.getClipWidth();
            h = og.getClipHeight();
            og.setColor(0xffffff);
            og.fillRect(og.getClipX(), og.getClipY(), w, h);
            // The picture is centred horizontally and pinned to the top of the clip area.
            og.drawImage(image,
                         w/2,
                         0,
                         Graphics.HCENTER | Graphics.TOP);
            
            if(offScreen != null)
                g.drawImage(offScreen, 0, 0,
                            Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * The canvas and the help alert share one Back command; on the canvas it unloads, and on the
     * help alert it returns to the canvas.
     */
    public void commandAction(Command c, Displayable d)
    {
        if(c == SCR_MAIN_BACK_CMD && d == this)
            unLoad();
        else if(c == SCR_MAIN_BACK_CMD && d == helpScreen)
            Display.getDisplay(own).setCurrent(this);
    }
    
    private void unLoad()
    {
        // Unload packet: type 3 with an empty payload. The application menu is shown afterwards,
        // and the repeat thread ends; show or showPic starts it again.
        alive = false;
        byte packet[] = new byte[4];
        packet[0] = 1; // version
        packet[1] = PACKET_UNLOAD;
        packet[2] = 0;
        packet[3] = 0;
        
        parent.write(packet);
        
        parent.show();
    }
    
    /**
     * Builds a 6-byte input packet with a 2-byte payload: byte 4 holds the key value and byte 5
     * the acceleration. A packet is sent only when a case below fills byte 4; the other paths
     * return early without sending.
     */
    void interpretate(int keyCode, byte accel)
    {
        byte packet[] = new byte[6];
        packet[0] = 1; // version
        packet[1] = PACKET_INPUT;
        packet[2] = 0; // payload size (MSB)
        packet[3] = 2; // payload size (LBS)
        packet[5] = accel; // acceleration
        
        // In MIDP the standard keypad keys (0 to 9, star and pound) have positive codes, so they
        // are handled here. Other keys go through getGameAction in the else branch.
        if(keyCode > 0)
        {
            switch(keyCode)
            {
                //
                // 0
                //
                case KEY_NUM0:
                BluetoothRemoteControl.debug("KEY_NUM0");
                packet[4] = NUM0;
                break;
                //
                // 1
                //
                case KEY_NUM1:
                BluetoothRemoteControl.debug("KEY_NUM1");
                packet[4] = NUM1;
                break;
                //
                // 2
                //
                case KEY_NUM2:
                BluetoothRemoteControl.debug("KEY_NUM2");
                packet[4] = NUM2;
                break;
                //
                // 3
                //
                case KEY_NUM3:
                BluetoothRemoteControl.debug("KEY_NUM3");
                packet[4] = NUM3;
                break;
                //
                // 4
                //
                case KEY_NUM4:
                BluetoothRemoteControl.debug("KEY_NUM4");
                packet[4] = NUM4;
                break;
                //
                // 5
                //
                case KEY_NUM5:
                BluetoothRemoteControl.debug("KEY_NUM5");
                packet[4] = NUM5;
                break;
                //
                // 6
                //
                case KEY_NUM6:
                BluetoothRemoteControl.debug("KEY_NUM6");
                packet[4] = NUM6;
                break;
                //
                // 7
                //
                case KEY_NUM7:
                BluetoothRemoteControl.debug("KEY_NUM7");
                packet[4] = NUM7;
                break;
                //
                // 8
                //
                case KEY_NUM8:
                BluetoothRemoteControl.debug("KEY_NUM8");
                packet[4] = NUM8;
                break;
                //
                // 9 or unload this application
                //
                case KEY_NUM9:
                // In limited mode 9 is sent like any digit; in full-screen mode it unloads
                // instead, matching the help text.
                if(fullScreenSize == SCREEN_SIZE_LIMITED)
                {
                    BluetoothRemoteControl.debug("KEY_NUM9");
                    packet[4] = NUM9;
                    break;
                }
                else
                {
                    unLoad();
                    // Clearing the key code stops the run loop from calling this again while the
                    // key is still held.
                    m_keyCode = 0;
                    return;
                }
                //
                // STAR (*) GET HELP
                //
                case Canvas.KEY_STAR:
                // Help is shown on the phone and nothing is sent; clearing the key code keeps the
                // help from being re-opened on every tick.
                showHelpScreen();
                m_keyCode = 0;
                return;
                //
                // POUND (#)
                //
                case Canvas.KEY_POUND:
                BluetoothRemoteControl.debug("#");
                packet[4] = KEY_POUND;
                break;
                //
                // default, break out
                //
                default:
                // An unmapped key clears the code, so the run loop stops sending until another key
                // is pressed.
                m_keyCode = 0;
                return;
            }
        }
        else
        {
            switch(getGameAction(keyCode))
            {
                //
                // fire
                //
                case Canvas.FIRE:
                BluetoothRemoteControl.debug("Canvas.FIRE");
                packet[4] = NUM_FIRE;
                break;
                //
                // up
                //
                case Canvas.UP:
                BluetoothRemoteControl.debug("Canvas.UP");
                packet[4] = NUM_UP;
                break;
                //
                // down
                //
                case Canvas.DOWN:
                BluetoothRemoteControl.debug("Canvas.DOWN");
                packet[4] = NUM_DOWN;
                break;
                //
                // left
                //
                case Canvas.LEFT:
                BluetoothRemoteControl.debug("Canvas.LEFT");
                packet[4] = NUM_LEFT;
                break;
                //
                // right
                //
                case Canvas.RIGHT:
                BluetoothRemoteControl.debug("Canvas.RIGHT");
                packet[4] = NUM_RIGHT;
                break;
                //
                // default, break out
                //
                default:
                m_keyCode = 0;
                return;
            }
        }
        // Reached only from a case that set byte 4, so the packet always carries a key value.
        parent.write(packet);
    }
}
