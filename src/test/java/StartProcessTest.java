/*
 * Runs phones through Child in JVMs of their own and matches the lines Phone.main prints:
 * describe's text plus command labels in brackets. Without the bluecove jars there is no JSR-82;
 * with them, main sets no emulator stack, so Bluetooth fails to start.
 */
import org.junit.Test;

/** Phones without JSR-82 or without a Bluetooth stack, each in a JVM of its own. */
public class StartProcessTest {

  @Test
  public void t1_noJsr82ShowsNotSupportedWithExitOnly() throws Exception {
    Child phone = Child.phone(false);
    phone.expect("Alert Bluetooht Remote Control do not support this phone!  This is because the phone"
        + " do not support the JAVA Bluetooth API JSR-82 [Back]", 10000);
    phone.type("command Back");
    phone.expect("List Bluetooth RC [Exit]", 5000);
    phone.stop();
  }

  @Test
  public void t2_noBluetoothStackShowsTheErrorAfterTheSplash() throws Exception {
    Child phone = Child.phone(true);
    phone.expect("BluetoothRemoteControl$StartUpCanvas null []", 10000);
    phone.expect("Alert Can't inititialize bluetooth [OK]", 10000);
    phone.stop();
  }
}
