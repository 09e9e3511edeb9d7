/*
 * Declares four flags, parses the command line into them, prints the greeting count times
 * (upper-cased when loud is true), then prints each flag and the arguments that were not flags.
 */
package example;

import com.google.appengine.repackaged.com.google.common.flags.Flag;
import com.google.appengine.repackaged.com.google.common.flags.FlagSpec;
import com.google.appengine.repackaged.com.google.common.flags.Flags;
import com.google.appengine.repackaged.com.google.common.flags.InvalidFlagsException;

import java.util.Arrays;
import java.util.List;

/**
 * A caller of the flags library: it declares flags, parses them and prints what it got.
 */
public class Example {
  /**
   * The alternate short name g sets this flag as well as greeting.
   */
  @FlagSpec(name = "greeting", altName = "g", help = "what to say")
  private static final Flag<String> greeting = Flag.value("hello");

  @FlagSpec(help = "how many times to say it")
  private static final Flag<Integer> count = Flag.positiveValue(1);

  @FlagSpec(help = "shout")
  private static final Flag<Boolean> loud = Flag.value(false);

  @FlagSpec(help = "comma-separated tags")
  private static final Flag<List<String>> tags = Flag.stringList();

  public static void main(String[] args) {
    String[] leftovers;
    try {
      leftovers = Flags.parseAndReturnLeftovers(args);
    } catch (InvalidFlagsException e) {
      System.err.println(e.getMessage());
      System.exit(2);
      // A bad flag ends the run with exit status 2; the return only lets the compiler see
      // leftovers as assigned below.
      return;
    }
    String text = loud.get() ? greeting.get().toUpperCase() : greeting.get();
    for (int i = 0; i < count.get(); i++) {
      System.out.println(text);
    }
    System.out.println("greeting=" + greeting + " count=" + count + " loud=" + loud
        + " tags=" + tags + " leftovers=" + Arrays.toString(leftovers));
  }
}
