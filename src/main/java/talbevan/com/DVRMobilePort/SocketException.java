package talbevan.com.DVRMobilePort;

// A camera connection failed; checked, and not an IOException.
public class SocketException extends Exception {
}
