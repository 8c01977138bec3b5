import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The PC at the other end: the stand-in in stubs/, run in a JVM of its own, typed to and read from. */
final class Pc {

  private final Process process;
  private final PrintStream typed;
  private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

  Pc(String... args) throws Exception {
    String[] command = new String[4 + args.length];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-cp";
    command[2] = "target/dependency/*";
    command[3] = "stubs/RemotePc.java";
    System.arraycopy(args, 0, command, 4, args.length);
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    typed = new PrintStream(process.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = out.readLine()) != null; ) {
          printed.add(line);
        }
      } catch (Exception e) {
        // the stand-in has ended
      }
    });
    reader.setDaemon(true);
    reader.start();
    expect("ready 0B1000000001", 60000);
  }

  void type(String line) {
    typed.println(line);
  }

  /** Waits for the stand-in to print this line, skipping the lines before it. */
  void expect(String line, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    for (String got; (got = printed.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
      if (got.equals(line)) {
        return;
      }
    }
    throw new AssertionError("the PC did not print: " + line);
  }

  void stop() throws Exception {
    process.destroy();
    process.waitFor();
  }
}
