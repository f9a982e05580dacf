// Stand-in for a Fabric dedicated server: loads the mods named in fabric.mod.json, starts,
// ticks every 50 ms until standard input ends, then stops. Arguments: [game folder] [player name].
package stub;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import static net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.*;
import static net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK;

public final class FabricServer {
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().gameDir = Path.of(args.length > 0 ? args[0] : "").toAbsolutePath();
        var manifest = JsonParser.parseReader(new InputStreamReader(
                FabricServer.class.getResourceAsStream("/fabric.mod.json"))).getAsJsonObject();
        // Runs only the main entrypoints of the one fabric.mod.json on the classpath, unlike
        // Fabric Loader, which reads the manifest of every mod it finds.
        for (JsonElement entry : manifest.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        var server = new MinecraftServer(new ServerPlayer(args.length > 1 ? args[1] : "Steve"));
        SERVER_STARTED.fire(server);
        var input = new Thread(() -> {
            try {
                System.in.transferTo(OutputStream.nullOutputStream());
            } catch (Exception ignored) {
            }
        });
        input.start();
        while (input.isAlive()) {
            END_SERVER_TICK.fire(server);
            Thread.sleep(50);
        }
        SERVER_STOPPING.fire(server);
        System.out.println("[server] stopped");
        System.exit(0);
    }
}
