package unnamed;

/**
 * Stand-in for the Flutter engine's MethodChannel.Result (the engine is a host, not rebuilt here):
 * how a method call is answered.
 */
public interface sk {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
