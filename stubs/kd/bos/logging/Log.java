// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " " + message);
    }
}
