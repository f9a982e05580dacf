// Stand-in for the desktop app's WebSocket server: prints each frame from the mod, welcomes a hello
// with its token and gameId minecraft, closes any other hello with 4401, and sends each input line
// as one text frame. Arguments: port token.
package stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DesktopApp extends WebSocketServer {
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final String token;

    public DesktopApp(int port, String token) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.token = token;
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        System.out.println("[desktop] got: " + text);
        frames.add(text);
        var frame = JsonParser.parseString(text).getAsJsonObject();
        if (frame.get("t").getAsString().equals("hello")) {
            if (token.equals(frame.get("token").getAsString()) && frame.get("gameId").getAsString().equals("minecraft")) {
                socket.send("{\"t\":\"welcome\"}");
            } else {
                socket.close(4401, "rejected");
            }
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        System.out.println("[desktop] error: " + error);
    }

    @Override
    public void onStart() {
        System.out.println("[desktop] listening on " + getPort());
    }

    public static void main(String[] args) throws Exception {
        var app = new DesktopApp(Integer.parseInt(args[0]), args[1]);
        app.start();
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(app::broadcast);
        app.stop();
    }
}
