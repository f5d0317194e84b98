package unnamed;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's MethodCall (the engine is a host, not rebuilt here): a method
 * name and its arguments.
 */
public final class ok {
    /** The method's name. */
    public final String a;
    private final Object arguments;

    public ok(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under this key, or null when the arguments are no map or lack it. */
    public Object a(String key) {
        // Non-map arguments give null here. Flutter's MethodCall.argument throws
        // ClassCastException for them instead.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
