/**
 * Holds the server host and port the client connects to.
 */
public interface Constants {

    public static final int PORT = 3346;//порт

    public static final String HOST = "localhost";
}
