package stub.host;

/** Stand-in host for the game server (placeholder until the host is written). */
public final class Host {
    public static void main(String[] args) {
    }
}
