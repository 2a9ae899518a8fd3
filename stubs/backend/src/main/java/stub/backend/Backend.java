package stub.backend;

/** Stand-in for the remote payment backend (placeholder until it is written). */
public final class Backend {
    public static void main(String[] args) {
    }
}
