/*
 * Stand-in for the native engine (not in this repository): the shadows in this package replace
 * the project's native methods. Each call is recorded here as Class.method(arguments), in the
 * order the calls arrive, and printed.
 */
package com.elredor.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
  private static final List<String> calls = new ArrayList<>();

  private Engine() {}

  /** Records the call of a native method with its arguments. */
  public static void record(String className, String method, Object... arguments) {
    StringBuilder call = new StringBuilder(className).append('.').append(method).append('(');
    for (int i = 0; i < arguments.length; i++) {
      Object argument = arguments[i];
      call.append(i > 0 ? ", " : "");
      if (argument instanceof Object[]) {
        call.append(Arrays.deepToString((Object[]) argument));
      } else if (argument instanceof int[]) {
        call.append(Arrays.toString((int[]) argument));
      } else if (argument instanceof float[]) {
        call.append(Arrays.toString((float[]) argument));
      } else {
        call.append(argument);
      }
    }
    String text = call.append(')').toString();
    synchronized (calls) {
      calls.add(text);
    }
    System.out.println("engine: " + text);
  }

  /** The calls recorded so far, oldest first. */
  public static List<String> calls() {
    synchronized (calls) {
      return new ArrayList<>(calls);
    }
  }

  /** The recorded calls that start with the given prefix, such as "NativeApplication.nativeUseOpenGL". */
  public static List<String> calls(String prefix) {
    List<String> found = new ArrayList<>();
    for (String call : calls()) {
      if (call.startsWith(prefix)) {
        found.add(call);
      }
    }
    return found;
  }

  public static void clear() {
    synchronized (calls) {
      calls.clear();
    }
  }
}
