/*
 * Discards every message, because log has an empty body.
 */
package unnamed;

public class Logger
{
    public static void log(String TAG,String msg)
    {
    }
}
