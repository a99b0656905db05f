/*
 * Holds the loop period in milliseconds and the port both sides use.
 */
package robot.common;

public class Common {
    public static final int SLEEP_TIME = 30;
    public static final int PORT = 1234;
}
