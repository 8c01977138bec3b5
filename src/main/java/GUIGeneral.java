/*
 * Turns incoming remote-control packets into phone screens, and turns the user's answers and key
 * presses back into packets. execute reads the type byte of each packet, records the kind of
 * screen in stateDisplay, and builds one of these: a menu list, a text or progress form, a dialog
 * canvas, an image canvas, a gauge form or a text box. commandAction, itemStateChanged and the key
 * handlers of the nested items and canvases then reply through writePacket to the Applications
 * parent. Every packet in both directions starts with an ID byte, a type byte and a two-byte
 * big-endian payload length. The reply to OK depends on stateDisplay, so that field must reflect
 * the screen that execute built last.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

class GUIGeneral extends Form
                         implements CommandListener,
                                    ItemStateListener
{
    /**
     * Type bytes of outgoing packets, written at index 1. They are separate from the incoming
     * types that execute switches on, so 7 here means Back, while an incoming 7 shows text.
     */
    private final byte PACK_KEYPRESS      = 4;
    private final byte PACK_KEYRELEASE    = 5;
    private final byte PACK_INTEGERINPUT  = 6;
    private final byte PACK_BACK          = 7;
    private final byte PACK_NEXT          = 9;
    private final byte PACK_TEXTINPUT     = 10;
    private final byte PACK_CANSHOWIMAGE  = 11;
    private final byte PACK_SCREENPROPERTY = 12;

    /**
     * One-byte payload values of the key packets built by interpretateAndWrite: digits map to
     * themselves, arrows to 10 to 13, fire to 15, star to 16 and pound to 17.
     */
    private static byte NUM0      = 0;
    private static byte NUM1      = 1;
    private static byte NUM2      = 2;
    private static byte NUM3      = 3;
    private static byte NUM4      = 4;
    private static byte NUM5      = 5;
    private static byte NUM6      = 6;
    private static byte NUM7      = 7;
    private static byte NUM8      = 8;
    private static byte NUM9      = 9;
    private static byte NUM_LEFT  = 10;
    private static byte NUM_RIGHT = 11;
    private static byte NUM_UP    = 12;
    private static byte NUM_DOWN  = 13;
    private static byte NUM_PRESS = 14;
    private static byte NUM_FIRE  = 15;
    private static byte KEY_STAR  = 16;
    private static byte KEY_POUND = 17;

    /**
     * Values for stateDisplay. commandAction reads it to choose what OK sends, and
     * itemStateChanged reads it so that gauge changes are sent only on the percent screen.
     */
    private static byte SHOW_MENU           = 0;
    private static byte SHOW_DIALOG         = 1;
    private static byte SHOW_IMAGE          = 2;
    private static byte SHOW_PERCENT_INPUT  = 3;
    private static byte SHOW_PROGRESS       = 4;
    private static byte SHOW_TEXT           = 5;
    private static byte SHOW_TEXT_INPUT     = 6;

    /**
     * Tracks whether the image canvas is in full screen mode, so execute calls setFullScreenMode
     * only when packet types 4 and 12 ask for a change.
     */
    private static int SCREEN_SIZE_FULL    = 0;
    private static int SCREEN_SIZE_LIMITED = 1;

    /**
     * Shared by this form, menuList, bufferForm and each text box, so commandAction can compare by
     * identity whichever screen fired the command.
     */
    private final Command SCR_MAIN_BACK_CMD   = new Command("Back",  Command.BACK,1);
    private final Command SCR_MAIN_OK_CMD     = new Command("OK",   Command.OK,1);

    /**
     * IMPLICIT, so choosing an entry fires List.SELECT_COMMAND, which commandAction answers with
     * the selected index just as it answers OK.
     */
    private List   menuList     = new List("",Choice.IMPLICIT);
    private Applications parent;
    private BluetoothRemoteControl own;
    public String mainTitle;
    private Gauge percentInput;
    private TextBox myInput;
    private int stateDisplay;
    /**
     * Line buffer that getSubStrings fills for the text and dialog screens. Its 60 slots cap the
     * number of lines shown and match the 60-entry array in MyCanvas.
     */
    private String stringBuffer[] = new String[60];
    private TitleItem ti, bufferTi;
    private MyCanvas can;
    private MyImageCanvas img;
    /**
     * Second form that holds only the percent gauge. It shares this object's command and item
     * listeners.
     */
    private Form bufferForm;
    private int state;
    private int fullScreenSize;

    public GUIGeneral(Applications parent, BluetoothRemoteControl own, String mainTitle)
    {
        super("Bluetooth RC");
        this.parent = parent;
        this.own = own;
        this.mainTitle  = mainTitle;
        // ti is built against this form, so its width is the form width at construction time.
        ti = new TitleItem(this,"",this);
        bufferTi = new TitleItem(this,"",this);
        can = new MyCanvas(this);
        img = new MyImageCanvas(this);
        // The image canvas starts in normal mode, which matches this flag.
        fullScreenSize = SCREEN_SIZE_LIMITED;
        // Komponensek hozzáadása
        menuList.addCommand(SCR_MAIN_BACK_CMD);
        menuList.addCommand(SCR_MAIN_OK_CMD);
        menuList.setCommandListener(this);
        this.addCommand(SCR_MAIN_BACK_CMD);
        this.addCommand(SCR_MAIN_OK_CMD);
        this.setCommandListener(this);
        this.setItemStateListener(this);
        // bufferForm gets the same commands and listeners as this form, so Back, OK and gauge
        // changes behave the same on both.
        bufferForm = new Form("Bluetooth RC");
        bufferForm.addCommand(SCR_MAIN_BACK_CMD);
        bufferForm.addCommand(SCR_MAIN_OK_CMD);
        bufferForm.setCommandListener(this);
        bufferForm.setItemStateListener(this);

    }

    public void show()
    {
        Display.getDisplay(own).setCurrent(this);
    }

    public void showBufferForm()
    {
        Display.getDisplay(own).setCurrent(bufferForm);
    }

    private void showMenuList()
    {
        Display.getDisplay(own).setCurrent(menuList);
    }

    public void showTextBox()
    {
        Display.getDisplay(own).setCurrent(myInput);
    }

// ====================================================================================
    /*
     * Függvény a beérkezett csomagok lekezeléséhez.
     *
     */
    public synchronized void execute(byte[] arr,int length)
    {
        // Every incoming packet resets this form's title to mainTitle before the screen is chosen.
        setTitle(mainTitle);
        try
        {
            // Byte 1 selects the screen: 2 menu, 3 dialog, 4 image in normal mode, 5 percent
            // gauge, 6 progress, 7 text, 8 text input, 9 screen size query, 12 image in full
            // screen. Type 11 and unknown types change nothing but the title.
            switch(arr[1])
            {
                case 2:showMenu(arr,length);break;
                case 3:showDialog(arr,length);break;
                case 4: {
                            // Leave full screen before showing a normal image. If the switch
                            // throws, the flag is still set to limited, so the next type 12 packet
                            // tries full screen again.
                            if (fullScreenSize == SCREEN_SIZE_FULL)
                            {
                                try
                                {
                                    img.setFullScreenMode(false);
                                    fullScreenSize = SCREEN_SIZE_LIMITED;
                                }
                                catch(Exception | Error e)
                                {
                                    fullScreenSize = SCREEN_SIZE_LIMITED;
                                }
                                finally
                                {
                                }
                            }
                            showImage(arr,length);
                            break;
                        }
                case 5:showPercentInput(arr,length);break;
                case 6:showProgress(arr,length);break;
                case 7:showText(arr,length);break;
                case 8:showTextInput(arr,length);break;
                case 9: {
                            replyScreenProperty();
                        }
                        break;
                case 11:break;
                case 12:{
                            // Mirror of type 4: full screen is entered only once. On failure the
                            // flag stays limited and the image is still shown.
                            if (fullScreenSize == SCREEN_SIZE_LIMITED)
                            {
                                try
                                {
                                    img.setFullScreenMode(true);
                                    fullScreenSize = SCREEN_SIZE_FULL;
                                }
                                catch(Exception | Error e)
                                {
                                    fullScreenSize = SCREEN_SIZE_LIMITED;
                                }
                                finally
                                {
                                }
                            }
                            showImage(arr,length);
                            break;
                        }
            }
        }
        catch(Exception e)
        {
            // Any failure, such as an index past the end of a short packet, is reported through
            // own.informError with the chain of wrapped messages, for example "Application
            // java.lang.Exception: showText ...". It does not propagate out of execute.
            own.informError("Application " + e.toString());
        }
        catch(Error e)
        {
            own.informError("Application " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    /*
     * Ez a függvény kezeli az eseményeket.
     */
    public void commandAction(Command c, Displayable d)
    {
        // Back always sends an empty PACK_BACK packet, a list selection sends the chosen index,
        // and the reply to OK depends on stateDisplay.
        BluetoothRemoteControl.debug("Event");

        // A visza nyomogatásra meghívódik
        if(c == SCR_MAIN_BACK_CMD)
        {
            BluetoothRemoteControl.debug("SCR_MAIN_BACK_CMD");
            // Header only: ID 0, type PACK_BACK and payload length 0.
            byte arr[] = new byte[4];
            arr[0] = 0;                 // Packet ID
            arr[1] = PACK_BACK;         // Packet Type
            arr[2] = 0;                 // Length
            arr[3] = 0;
            writePacket(arr);
        }
        // A High level lista "Kiválaszt"
        // nyomógombjának megnyomására hivódik
        else if(c == List.SELECT_COMMAND)
        {
            // Only the implicit menuList fires SELECT_COMMAND, so d is that List here.
            sendMenuIntInput(d);
        }
        else if(c == SCR_MAIN_OK_CMD)
        {
            BluetoothRemoteControl.debug("SCR_MAIN_OK_CMD");
            if (stateDisplay == SHOW_MENU)
            {
                sendMenuIntInput(d);
            }
            else if (stateDisplay == SHOW_PERCENT_INPUT)
            {
            }
            else if (stateDisplay == SHOW_TEXT_INPUT)
            {
                // The percent screen sends nothing on OK, because itemStateChanged has already
                // sent each value. For text input, myInput is the box from the last showTextInput,
                // and each char becomes one byte after the header. So "hi" gives {0, 10, 0, 2,
                // 104, 105}, and chars above 255 keep only their low 8 bits.
                String input = myInput.getString();
                BluetoothRemoteControl.debug("Input: " + input);
                int inputLength = input.length();
                byte arr[] = new byte[4 + inputLength];
                arr[0] = 0;                     // Packet ID
                arr[1] = PACK_TEXTINPUT;        // Packet Type
                setLengthAtPos(arr,2,inputLength);
                copyDataToPos(arr,4,input,inputLength);
                parent.write(arr);
            }
            else
            {
                // Dialog, image, text and progress screens answer OK with an empty PACK_NEXT
                // packet.
                byte arr[] = new byte[4];
                arr[0] = 0;                     // Packet ID
                arr[1] = PACK_NEXT;             // Packet Type
                arr[2] = 0;                     // Length
                arr[3] = 0;
                writePacket(arr);
            }
        }
    }

// ====================================================================================
    public void itemStateChanged(Item item)
    {
        // Gauge changes arrive through bufferForm's listener. The value is sent only while
        // stateDisplay is the percent screen, as a two-byte payload, so 75 gives {0, 6, 0, 2, 0,
        // 75}.
        BluetoothRemoteControl.debug("itemStateChanged");
        if (stateDisplay == SHOW_PERCENT_INPUT)
        {
            byte arr[] = new byte[6];
            int value = percentInput.getValue();
            arr[0] = 0;                     // Packet ID
            arr[1] = PACK_INTEGERINPUT;     // Packet Type
            arr[2] = 0;                     // Length
            arr[3] = 2;
            GUIGeneral.setLengthAtPos(arr,4,value);
            writePacket(arr);
        }
    }

// ====================================================================================
    private void sendMenuIntInput(Displayable d)
    {
        // The index is zero-based and is sent as two big-endian bytes, so the third entry gives
        // {0, 6, 0, 2, 0, 2}.
        int index = ((List)d).getSelectedIndex();
        byte arr[] = new byte[6];
        arr[0] = 0;                 // Packet ID
        arr[1] = PACK_INTEGERINPUT; // Packet Type
        arr[2] = 0;                 // Length
        arr[3] = 2;
        GUIGeneral.setLengthAtPos(arr,4,index);
        writePacket(arr);

    }
// ====================================================================================
    public static int unsignedByteToInt(byte b)
    {
        // Masks off the sign, so the byte 0xFF reads as 255 and not as -1.
        return b & 0xFF;
    }

// ====================================================================================
    public static int getLengthAtPos(byte arr[],int pos) throws Exception, Error
    {
        // Reads two bytes as an unsigned big-endian value: bytes 0x01 and 0x2C give 256 + 44 =
        // 300. A read past the end of the array is rethrown as a plain Exception prefixed with
        // this method's name.
        int ret = 0;
        try
        {
            ret = ret + (GUIGeneral.unsignedByteToInt(arr[pos]) << 8);
            ret = ret + (GUIGeneral.unsignedByteToInt(arr[pos+1]) << 0);
        }
        catch(Exception e)
        {
            throw new Exception("getLengthAtPos " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("getLengthAtPos " + e.toString());
        }
        finally{}
        return ret;
    }

// ====================================================================================
    public static void setLengthAtPos(byte arr[],int pos,int length)
    {
        // Writes the low 16 bits, high byte first, which is the inverse of getLengthAtPos. 300
        // becomes 0x01, 0x2C, and larger values wrap, so 70000 reads back as 4464.
        arr[pos] = (byte)(length >> 8 & 255);
        arr[pos+1] = (byte)(length);
    }

// ====================================================================================
    private void copyDataToPos(byte[] arr,int pos,String data,int length)
    {
        // Writes one byte per char and keeps each char's low 8 bits. The caller must size arr so
        // that pos + length fits, and length must not exceed the length of data.
        char[] temp = data.toCharArray();
        for (int i = 0; i < length; i++)
        {
            arr[i+pos] = (byte)temp[i];
        }
    }

// ====================================================================================
    private void copyDataAndLenToPos(byte[] arr,int pos,String data,int length) throws Exception, Error
    {
        try
        {
            // Works like copyDataToPos, but first writes length as a two-byte prefix at pos, so
            // the chars start at pos + 2. A 3-char string at pos 4 fills bytes 4 to 8.
            char[] temp = data.toCharArray();
            setLengthAtPos(arr,pos,length);
            for (int i = 0; i < length; i++)
            {
                arr[i+2+pos] = (byte)temp[i];
            }
        }
        catch(Exception e)
        {
            throw new Exception("copyDataAndLenToPos " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("copyDataAndLenToPos " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    public void writePacket(byte[] pack)
    {
        // Single exit for outgoing packets. The nested items and canvases also send through here.
        parent.write(pack);
    }

// ====================================================================================
    private int getSubStrings(String data, String[] ret) throws Exception, Error
    {
        // Splits data at each newline and returns how many lines were stored in ret.
        int index = 0;
        String temp = data;
        try
        {
            // Lines past the buffer's size are not shown.
            while (temp.length() > 0 && index < ret.length)
            {
                int nl = temp.indexOf("\n");
                if (nl == -1)
                {
                    // A last piece with no newline is stored and ends the loop.
                    ret[index] = temp;
                    BluetoothRemoteControl.debug("L: " + ret[index]);
                    index++;
                    break;
                }
                // Also drops the char just before the newline, so "ab\r\ncd" yields "ab" and then
                // "cd", a count of 2. Text ending in a newline leaves temp empty, so no empty last
                // line is stored.
                ret[index] = temp.substring(0,nl - 1);
                BluetoothRemoteControl.debug("N: " + ret[index]);
                index++;
                temp = temp.substring(nl + 1);
                BluetoothRemoteControl.debug("S: " + temp);
            }
        }
        catch(Exception e)
        {
            throw new Exception("getSubStrings " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("getSubStrings " + e.toString());
        }
        finally
        {
        }
        return index;
    }

// ====================================================================================
    private void insertEmptyString(Form form)
    {
        // A blank line one default-font line high and the full form width, which pushes the gauge
        // and progress bar down from the top.
        int emptyStringWidth = this.getWidth();
        int emptyStringHeight = Font.getDefaultFont().getHeight();
        form.append(new Spacer(emptyStringWidth, emptyStringHeight));
    }

// ====================================================================================
    public void replyScreenProperty()
    {
        BluetoothRemoteControl.debug("askScreenProperty");
        // Replies with this form's usable width and height, then parent.maxScreenX and
        // parent.maxScreenY, each as two big-endian bytes in an 8-byte payload. A width of 176
        // gives bytes 0 and 176 at offsets 4 and 5.
        int width = this.getWidth();
        int height = this.getHeight();
        byte packet[] = new byte[12];
        packet[0] = 0;                          // Free
        packet[1] = PACK_SCREENPROPERTY;        // Packet Type
        packet[2] = 0;                          // Length
        packet[3] = 8;
        GUIGeneral.setLengthAtPos(packet,4,width);
        GUIGeneral.setLengthAtPos(packet,6,height);
        GUIGeneral.setLengthAtPos(packet,8,parent.maxScreenX);
        GUIGeneral.setLengthAtPos(packet,10,parent.maxScreenY);
        writePacket(packet);
    }

// ====================================================================================
    private void showText(byte[] data, int length) throws Exception, Error
    {
        // Payload layout: a two-byte title length, the title bytes, a two-byte text length, then
        // the text bytes. The header length at offset 2 is read, but all offsets come from the
        // inner lengths.
        try
        {
            stateDisplay = SHOW_TEXT;
            BluetoothRemoteControl.debug("showText");
            int packLen = getLengthAtPos(data,2 );
            int titleLen = getLengthAtPos(data,4 );
            // With titleLen 5, the title occupies bytes 6 to 10, the text length sits at 11 and
            // 12, and the text starts at 13.
            int textLen = getLengthAtPos(data,4 + 2 + titleLen);
            // Bytes are decoded with the platform's default charset.
            String title = new String(data, 6, titleLen);
            String text = new String(data, 6 + titleLen + 2, textLen);
            BluetoothRemoteControl.debug(Integer.toString(titleLen));
            BluetoothRemoteControl.debug(Integer.toString(textLen));
            BluetoothRemoteControl.debug(title + "\n");
            BluetoothRemoteControl.debug(text + "\n");
            // The form is rebuilt from scratch: first the centred title item on its own line, then
            // one left-aligned StringItem per line from getSubStrings.
            this.deleteAll();
            ti.setText(title);
            ti.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            this.append(ti);
            int pieces = getSubStrings(text,stringBuffer);
            for (int index = 0; index < pieces; index++)
            {
                StringItem si = new StringItem("", stringBuffer[index]);
                si.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                this.append(si);
            }
            this.show();
        }
        catch(Exception e)
        {
            throw new Exception("showText " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showText " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void showDialog(byte[] data, int length) throws Exception, Error
    {
        // The whole payload is the dialog text. Its lines go to the MyCanvas, which draws them
        // centred.
        stateDisplay = SHOW_DIALOG;
        BluetoothRemoteControl.debug("showDialog");
        try
        {
            int packLen = getLengthAtPos(data,2 );
            String text = new String(data, 4, packLen);
            this.deleteAll();
            int pieces = getSubStrings(text,stringBuffer);
            can.setText(stringBuffer,pieces);
            can.show();
        }
        catch(Exception e)
        {
            throw new Exception("showDialog " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showDialog " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void showImage(byte[] data, int length) throws Exception, Error
    {
        // Image bytes follow the header. Image.createImage throws IllegalArgumentException when
        // they cannot be decoded, and execute reports that failure.
        stateDisplay = SHOW_IMAGE;
        BluetoothRemoteControl.debug("showImage");
        try
        {
            int picLen = getLengthAtPos(data,2 );
            img.setImage(data,4,picLen);
            img.show();
        }
        catch(Exception e)
        {
            throw new Exception("showImage " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showImage " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void showPercentInput(byte[] data, int length) throws Exception, Error
    {
        try
        {
            // Payload layout: a two-byte title length, the title, then a two-byte start value.
            // With titleLen 4, the value is read from bytes 10 and 11.
            stateDisplay = SHOW_PERCENT_INPUT;
            BluetoothRemoteControl.debug("showPercentInput");
            int packLen = getLengthAtPos(data,2 );
            int titleLen = getLengthAtPos(data,4 );
            int defaultValue = getLengthAtPos(data,4 + 2 + titleLen );
            String text = new String(data, 6, titleLen);
            BluetoothRemoteControl.debug(Integer.toString(titleLen));
            BluetoothRemoteControl.debug(Integer.toString(defaultValue));
            BluetoothRemoteControl.debug(text + "\n");
            // The gauge has a form of its own: MicroEmulator gives key focus to an item only on a
            // form whose focus was never lost, and the text screens on this form lose it.
            bufferForm.deleteAll();
            insertEmptyString(bufferForm);
            // Interactive gauge from 0 to 100. setValue clamps a start value above 100 to 100, and
            // each change the user makes reaches itemStateChanged through bufferForm's listener.
            percentInput = new Gauge(text,true,100,0);
            percentInput.setValue(defaultValue);
            percentInput.setLayout(Item.LAYOUT_CENTER);
            // Asks for the whole form size, so the gauge fills the screen below the spacer.
            percentInput.setPreferredSize(this.getWidth(),this.getHeight());
            bufferForm.append(percentInput);
            showBufferForm();
        }
        catch(Exception e)
        {
            throw new Exception("showPercentInput " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showPercentInput " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void showProgress(byte[] data, int length) throws Exception, Error
    {
        try
        {
            // Shows a non-interactive, indefinite, continuously running gauge labelled with the
            // whole payload. OK on this screen sends PACK_NEXT.
            stateDisplay = SHOW_PROGRESS;
            BluetoothRemoteControl.debug("showProgress");
            int packLen = getLengthAtPos(data,2 );
            String text = new String(data, 4, packLen);
            BluetoothRemoteControl.debug(text + "\n");
            this.deleteAll();
            this.insertEmptyString(this);
            this.append(new Gauge(text,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING));
            this.show();
        }
        catch(Exception e)
        {
            throw new Exception("showProgress " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showProgress " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void showTextInput(byte[] data, int length) throws Exception, Error
    {
        try
        {
            // The payload layout matches showText: title length, title, initial text length,
            // initial text.
            stateDisplay = SHOW_TEXT_INPUT;
            BluetoothRemoteControl.debug("showTextInput");
            int packLen = getLengthAtPos(data,2 );
            int titleLen = getLengthAtPos(data,4 );
            int textLen = getLengthAtPos(data,4 + 2 + titleLen);
            String title = new String(data, 6, titleLen);
            String text = new String(data, 6 + titleLen + 2, textLen);
            BluetoothRemoteControl.debug(Integer.toString(titleLen));
            BluetoothRemoteControl.debug(Integer.toString(textLen));
            BluetoothRemoteControl.debug(title + "\n");
            BluetoothRemoteControl.debug(text + "\n");
            this.deleteAll();
            // A new TextBox is built each time, holding at most 300 chars with no input
            // constraints. MIDP throws IllegalArgumentException if the initial text is longer, and
            // execute reports it. The box gets the shared commands, so OK sends its contents as
            // PACK_TEXTINPUT.
            myInput = new TextBox(title, text, 300, 0);
            myInput.addCommand(SCR_MAIN_BACK_CMD);
            myInput.addCommand(SCR_MAIN_OK_CMD);
            myInput.setCommandListener(this);
            showTextBox();
        }
        catch(Exception e)
        {
            throw new Exception("showTextInput " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showTextInput " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void showMenu(byte[] data, int length) throws Exception, Error
    {
        try
        {
            // The payload is a run of length-prefixed strings: the first is the list title and the
            // rest are entries. For example, packLen 9 holding 0,2,"Hi",0,3,"abc" sets the title
            // "Hi", appends "abc", and stops at index 13 = 9 + 4.
            stateDisplay = SHOW_MENU;
            BluetoothRemoteControl.debug("showMenu");
            int packLen = getLengthAtPos(data,2 );
            this.deleteAll();
            // Old entries are removed, so the index sent back refers to this menu only.
            menuList.deleteAll();
            boolean isTitle = true;
            for (int index = 4; index < packLen + 4; )
            {

                int len = getLengthAtPos(data,index);
                String buff = new String(data, index + 2, len);
                if (isTitle == true)
                {
                    menuList.setTitle(buff);
                    isTitle = false;
                }
                else
                {
                    menuList.append(buff, null);
                }
                // Skips the two-byte prefix and the string to reach the next entry.
                index = index + 2 + len;
                BluetoothRemoteControl.debug("Row: " + buff);
            }
            showMenuList();

        }
        catch(Exception e)
        {
            throw new Exception("showMenu " + e.toString());
        }
        catch(Error e)
        {
            throw new Error("showMenu " + e.toString());
        }
        finally
        {
        }
    }

// ====================================================================================
    private void interpretateAndWrite(int keyCode,byte packType,int gameAction)
    {
        // Packet layout: ID (1 byte), type (1 byte), payload length (2 bytes), payload
        byte arr[] = new byte[5];

        // Header: ID 0, the press or release type, and payload length 1. Byte 4 holds the key
        // value.
        arr[0] = 0;             // Packet ID
        arr[1] = packType;      // Packet Type
        arr[2] = 0;             // Length
        arr[3] = 1;
        // Positive codes are the standard keypad keys. For these the game action is not consulted,
        // and any other positive code sends nothing. Non-positive codes are mapped by game action,
        // and an action outside the five listed also sends nothing. Pressing 5 sends {0, 4, 0, 1,
        // 5}.
        if (keyCode > 0 )
        {
            switch(keyCode)
            {
                case Canvas.KEY_NUM0: {BluetoothRemoteControl.debug("KEY_NUM0");arr[4] = NUM0;break;}
                case Canvas.KEY_NUM1: {BluetoothRemoteControl.debug("KEY_NUM1");arr[4] = NUM1;break;}
                case Canvas.KEY_NUM2: {BluetoothRemoteControl.debug("KEY_NUM2");arr[4] = NUM2;break;}
                case Canvas.KEY_NUM3: {BluetoothRemoteControl.debug("KEY_NUM3");arr[4] = NUM3;break;}
                case Canvas.KEY_NUM4: {BluetoothRemoteControl.debug("KEY_NUM4");arr[4] = NUM4;break;}
                case Canvas.KEY_NUM5: {BluetoothRemoteControl.debug("KEY_NUM5");arr[4] = NUM5;break;}
                case Canvas.KEY_NUM6: {BluetoothRemoteControl.debug("KEY_NUM6");arr[4] = NUM6;break;}
                case Canvas.KEY_NUM7: {BluetoothRemoteControl.debug("KEY_NUM7");arr[4] = NUM7;break;}
                case Canvas.KEY_NUM8: {BluetoothRemoteControl.debug("KEY_NUM8");arr[4] = NUM8;break;}
                case Canvas.KEY_NUM9: {BluetoothRemoteControl.debug("KEY_NUM9");arr[4] = NUM9;break;}
                case Canvas.KEY_STAR: {BluetoothRemoteControl.debug("*");arr[4] = KEY_STAR;break;}
                case Canvas.KEY_POUND:{BluetoothRemoteControl.debug("#");arr[4] = KEY_POUND;break;}
                default:
                {
                    BluetoothRemoteControl.debug("Unknown key press! " + Integer.toString(keyCode));
                    return;
                }
            }
        }
        else
        {
            switch(gameAction)
            {
                case Canvas.UP:    {BluetoothRemoteControl.debug("Canvas.UP");arr[4] = NUM_UP;break;}
                case Canvas.DOWN:  {BluetoothRemoteControl.debug("Canvas.DOWN");arr[4] = NUM_DOWN;break;}
                case Canvas.LEFT:  {BluetoothRemoteControl.debug("Canvas.LEFT");arr[4] = NUM_LEFT;break;}
                case Canvas.RIGHT: {BluetoothRemoteControl.debug("Canvas.RIGHT");arr[4] = NUM_RIGHT;break;}
                case Canvas.FIRE: {BluetoothRemoteControl.debug("Canvas.FIRE");arr[4] = NUM_FIRE;break;}
                default:
                {
                    return;
                }
            }
        }
        writePacket(arr);
    }

// ====================================================================================
    public static class TitleItem extends CustomItem
    {
        /**
         * Title strip for the text screen. It claims the form width and one bold line of height,
         * paints a grey bar with the label centred, and forwards key presses and releases it
         * receives to interpretateAndWrite.
         */
        int myX, myY;

        String myLabel;

        Font font;

        private final GUIGeneral gui;

        public TitleItem(GUIGeneral gui,String label,Form form)
        {
            super(null);
            this.gui = gui;
            myX = form.getWidth();
            // This font only sizes the item here; paint fetches the same font again.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            myY = font.getHeight();
        }

        public void setText(String label)
        {
            // The label arrives here rather than through the constructor, and repaint redraws it.
            myLabel = label;
            repaint();
        }


        protected int getMinContentHeight() { return myY; }

        protected int getMinContentWidth() { return myX; }

        protected int getPrefContentHeight( int width) { return getMinContentHeight(); }

        protected int getPrefContentWidth(int height) { return getMinContentWidth(); }

        protected void keyPressed(int keyCode)
        {
            BluetoothRemoteControl.debug("keyPressed");
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,gameAction);

        }

        protected void keyReleased(int keyCode)
        {
            BluetoothRemoteControl.debug("keyReleased");
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,gameAction);

        }

        protected void paint(Graphics g, int w, int h)
        {
            BluetoothRemoteControl.debug("paint");
            // Centres within the clip rather than within w and h: a 176-pixel clip and a 60-pixel
            // label give x = 58.
            int x1 = g.getClipWidth();
            int y1 = g.getClipHeight();

            g.setGrayScale(160);
            g.fillRect(0, 0, w, h);

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            int width = font.stringWidth(myLabel);
            int height  = font.getHeight();

            g.setFont(font);
            g.setColor(0);

            g.drawString(myLabel, (x1-width)/2,(y1-height)/2,Graphics.TOP | Graphics.LEFT);
        }
    }

    public static class KeyItem extends CustomItem
    {
        /**
         * Like TitleItem, but it uses the default font, a label fixed at construction and no
         * background fill. It forwards the same key packets.
         */
        int myX, myY;

        String myLabel;

        private final GUIGeneral gui;

        public KeyItem(GUIGeneral g, String label, Form f)
        {
            super(null);
            gui = g;
            myLabel = label;
            myX = f.getWidth();
            myY = Font.getDefaultFont().getHeight();
        }

        protected int getMinContentHeight() { return myY; }

        protected int getMinContentWidth() { return myX; }

        protected int getPrefContentHeight( int width) { return getMinContentHeight(); }

        protected int getPrefContentWidth(int height) { return getMinContentWidth(); }

        protected void keyPressed(int keyCode)
        {
            BluetoothRemoteControl.debug("keyPressed");
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,gameAction);
        }

        protected void keyReleased(int keyCode)
        {
            BluetoothRemoteControl.debug("keyReleased");
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,gameAction);
        }

        protected void paint(Graphics g, int w, int h)
        {
            int x = g.getClipWidth();
            int y = g.getClipHeight();
            Font defaultFont = Font.getDefaultFont();
            int width = defaultFont.stringWidth(myLabel);
            int height  = defaultFont.getHeight();
            g.drawString(myLabel, (x-width)/2,(y-height)/2,Graphics.TOP | Graphics.LEFT);
        }
    }

// ====================================================================================
    public static class PercentInput extends Gauge
    {
        /**
         * A Gauge that only remembers its form and the GUIGeneral it belongs to. The gauge shown
         * by showPercentInput is a plain Gauge.
         */
        Form parent;

        private final GUIGeneral gui;

        public PercentInput(GUIGeneral gui,Form f, String s,boolean b ,int i1,int i2)
        {
            super(s,b,i1,i2);
            this.gui = gui;
            parent = f;
        }
    }



// ====================================================================================

    public static class MyCanvas extends Canvas implements CommandListener
    {
        /**
         * Dialog canvas. showDialog fills its lines through setText, paint draws them centred one
         * per row, and OK, Back and the keys send the same packets as the form screens.
         */
        private final Command SCR_CANVAS_MAIN_BACK_CMD = new Command("Back",  Command.BACK,1);
        private final Command SCR_MAIN_OK_CMD = new Command("OK", Command.OK,1);
        private final GUIGeneral gui;
        /**
         * Same 60-line capacity as stringBuffer.
         */
        private String text[] = new String[60];
        private int numOfString;
        private Font font;
        private int lineIndex;
        private int height;
        private int x, y, w, h;
        private int fontHeight;
        private int fontWidth;
        /**
         * Created only when the platform does not double buffer. paint then draws into it and
         * copies it to the screen in one step.
         */
        protected Image offscreen;

        // --------------------

        public MyCanvas(GUIGeneral g)
        {
            super();
            gui = g;
            if (!isDoubleBuffered())
                offscreen = Image.createImage(getWidth(), getHeight());
            addCommand(SCR_MAIN_OK_CMD);
            addCommand(SCR_CANVAS_MAIN_BACK_CMD);
            setCommandListener(this);
        }

// ====================================================================================
        public void setText(String[] s,int pieces)
        {
            // Copies at most 60 lines, because the loop breaks after copying index 59. Line counts
            // from getSubStrings with the 60-slot stringBuffer never exceed that.
            numOfString = pieces;
            for(int index = 0; index < pieces; index++)
            {
                text[index] = s[index];
                if (index > 58)
                {
                    break;
                }
            }
        }

        // --------------------

        public void commandAction(Command c, Displayable d)
        {
            BluetoothRemoteControl.debug("commandAction");
            // Back sends an empty PACK_BACK packet and OK an empty PACK_NEXT packet, matching the
            // form's replies.
            byte arr[] = new byte[4];

            // A visza nyomogatásra meghívódik
            if(c == SCR_CANVAS_MAIN_BACK_CMD)
            {
                arr[0] = 0;                 // Packet ID
                arr[1] = gui.PACK_BACK;     // Packet Type
                arr[2] = 0;                 // Length
                arr[3] = 0;
                gui.writePacket(arr);
            }
            else if(c == SCR_MAIN_OK_CMD)
            {
                arr[0] = 0;                     // Packet ID
                arr[1] = gui.PACK_NEXT;         // Packet Type
                arr[2] = 0;                     // Length
                arr[3] = 0;
                gui.writePacket(arr);
            }
        }

        // --------------------

        protected void keyPressed(int keyCode)
        {
            BluetoothRemoteControl.debug("keyPressed " + String.valueOf(keyCode));
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,gameAction);
        }


        // --------------------

        protected void keyReleased(int keyCode)
        {
            BluetoothRemoteControl.debug("keyReleased " + String.valueOf(keyCode));
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,gameAction);
        }

        // --------------------

        public void show()
        {
            // repaint follows setCurrent, so text from a new setText is drawn even when the canvas
            // is already on screen.
            Display.getDisplay(gui.own).setCurrent(this);
            this.repaint();
        }

        // --------------------

        public void paint(Graphics g)
        {
            try
            {
                Graphics g2;
                // Draws straight to the screen graphics when the platform double buffers,
                // otherwise into offscreen.
                if(offscreen == null)
                    g2 = g;
                else
                    g2 = offscreen.getGraphics();

                x = g2.getClipX();
                y = g2.getClipY();
                w = g2.getClipWidth();
                h = g2.getClipHeight();

                // Clears only the clip area before drawing the text.
                g2.setColor(255,255,255);       // CLEAR
                g2.fillRect(x, y, w, h);

                font = g2.getFont();
                fontHeight  = font.getHeight();

                g2.setColor(0,0,0);             // TEXT
                g2.setFont(font);
                // The first line sits one line height below the top, and each later line one line
                // lower, so a 16-pixel font puts lines at y 16, 32 and 48.
                height = fontHeight;

                for(lineIndex = 0; lineIndex < numOfString; lineIndex++)
                {
                    // Centred on the clip width: a 176-pixel clip and a 50-pixel string give x =
                    // 63.
                    fontWidth   = font.stringWidth(text[lineIndex]);
                    g2.drawString(text[lineIndex], (w-fontWidth)/2,height,Graphics.TOP | Graphics.LEFT);
                    height = height + fontHeight;
                }
                if(offscreen != null)
                    g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            finally
            {
            }
        }


    }

// ====================================================================================

    public static class MyImageCanvas extends Canvas implements CommandListener
    {
        /**
         * Image screen. setImage decodes the packet bytes, show makes the canvas current, and
         * paint draws the image top-centred. Its commands and keys send the same packets as
         * MyCanvas.
         */
        private final Command SCR_CANVAS_MAIN_BACK_CMD = new Command("Back",  Command.BACK,1);
        private final Command SCR_MAIN_OK_CMD = new Command("OK", Command.OK,1);
        private final GUIGeneral gui;
        private int w, h;
        /**
         * offScreen exists only without platform double buffering. image holds the last decoded
         * picture.
         */
        private Image image, offScreen;

        // --------------------

        public MyImageCanvas(GUIGeneral g)
        {
            super();
            gui = g;
            addCommand(SCR_MAIN_OK_CMD);
            addCommand(SCR_CANVAS_MAIN_BACK_CMD);
            setCommandListener(this);
            if (!isDoubleBuffered())
                offScreen = Image.createImage(getWidth(), getHeight());
        }

        // --------------------

        public void setImage(byte[] imageArray, int offset, int length)
        {
            // Decoding happens once here rather than in paint, and the new image replaces the
            // previous one.
            image = Image.createImage(imageArray, offset, length);
        }

        // --------------------

        public void commandAction(Command c, Displayable d)
        {
            BluetoothRemoteControl.debug("commandAction");
            // Back sends an empty PACK_BACK packet and OK an empty PACK_NEXT packet, as on the
            // dialog canvas.
            byte arr[] = new byte[4];

            // A visza nyomogatásra meghívódik
            if(c == SCR_CANVAS_MAIN_BACK_CMD)
            {
                arr[0] = 0;                 // Packet ID
                arr[1] = gui.PACK_BACK;     // Packet Type
                arr[2] = 0;                 // Length
                arr[3] = 0;
                gui.writePacket(arr);
            }
            else if(c == SCR_MAIN_OK_CMD)
            {
                arr[0] = 0;                     // Packet ID
                arr[1] = gui.PACK_NEXT;         // Packet Type
                arr[2] = 0;                     // Length
                arr[3] = 0;
                gui.writePacket(arr);
            }
        }

        // --------------------

        protected void keyPressed(int keyCode)
        {
            // Keys on the image screen send press and release packets, as on the other screens.
            BluetoothRemoteControl.debug("keyPressed");
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,gameAction);
        }

        // --------------------

        protected void keyReleased(int keyCode)
        {
            BluetoothRemoteControl.debug("keyReleased");
            int gameAction = getGameAction(keyCode);
            gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,gameAction);
        }

        // --------------------

        public void show()
        {
            Display.getDisplay(gui.own).setCurrent(this);
            this.repaint();
        }

        // --------------------

        public void paint(Graphics g)
        {
            try
            {
                Graphics g2;
                // Uses the screen graphics directly when the platform double buffers, otherwise
                // offScreen, which is copied over at the end.
                if (offScreen == null)
                    g2 = g;
                else
                    g2 = offScreen.getGraphics();

                w = g2.getClipWidth();
                h = g2.getClipHeight();

                g2.setColor(255,255,255);       // CLEAR
                g2.fillRect(g2.getClipX(), g2.getClipY(), w, h);
                // Anchored at its top centre at half the clip width, so a 100-pixel image on a
                // 176-pixel clip spans x 38 to 138. An image wider than the clip is cut off on
                // both sides.
                g2.drawImage(image, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
                if (offScreen != null)
                    g.drawImage(offScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            finally
            {
            }
        }
    }
// ====================================================================================

}
