import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A JVM of its own that a test starts, types to and reads from: the stand-in PC, or a phone. */
final class Child {

  private final Process process;
  private final PrintStream typed;
  private final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

  private Child(List<String> command) throws Exception {
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    typed = new PrintStream(process.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = out.readLine()) != null; ) {
          printed.add(line);
        }
      } catch (Exception e) {
        // the child has ended
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  private static List<String> java(String classPath, String... rest) {
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath));
    command.addAll(Arrays.asList(rest));
    return command;
  }

  /** The stand-in PC, run as the README says, offering the phone's service or the UUID given. */
  static Child pc(String... uuid) throws Exception {
    List<String> command = java("target/dependency/*", "stubs/RemotePc.java");
    command.addAll(Arrays.asList(uuid));
    Child pc = new Child(command);
    pc.expect("ready 0B1000000001", 60000);
    return pc;
  }

  /** A headless phone (Phone.main); without the bluecove jars it has no JSR-82. */
  static Child phone(boolean bluecove) throws Exception {
    StringBuilder classPath = new StringBuilder("target/classes" + File.pathSeparator + "target/test-classes");
    for (File jar : new File("target/dependency").listFiles()) {
      if (bluecove || !jar.getName().startsWith("bluecove")) {
        classPath.append(File.pathSeparator).append(jar.getPath());
      }
    }
    List<String> command = java(classPath.toString(), "-Djava.awt.headless=true");
    command.add("Phone");
    return new Child(command);
  }

  void type(String line) {
    typed.println(line);
  }

  /** Waits for the child to print this line, skipping the lines before it. */
  void expect(String line, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    for (String got; (got = printed.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
      if (got.equals(line)) {
        return;
      }
    }
    throw new AssertionError("the child did not print: " + line);
  }

  void stop() throws Exception {
    process.destroy();
    process.waitFor();
  }
}
