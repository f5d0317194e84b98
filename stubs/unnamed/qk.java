package unnamed;

/** Stand-in for a Flutter engine result type that is passed where {@link sk} is taken. */
public interface qk extends sk {}
