package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote services the transfer service talks to (platform gateway with the hippo,
 * MQU and console APIs, farm manager, transporter node, storage host, desktop client and script
 * release server). Every server listens on loopback only; the program's settings point at these
 * ports. Files kept by the stand-ins live under the data folder (system property stub.data).
 */
public class StubServers {

    public static final String HOST = "127.0.0.1";
    public static final int PLATFORM_PORT = 18081;
    public static final int MANAGER_PORT = 18082;
    public static final int TRANSPORTER_PORT = 18083;
    public static final int STORAGE_PORT = 18084;
    public static final int RELEASE_PORT = 18085;
    public static final int XNEO_PORT = 46162;

    public static void main(String[] args) throws IOException {
        start(Paths.get(System.getProperty("stub.data", "target/stub-data")).toAbsolutePath());
    }

    public static void start(Path data) throws IOException {
        HttpServer platform = server(PLATFORM_PORT);
        HippoStub.register(platform, data);
        MquStub.register(platform, data);
        ConsoleStub.register(platform, data);
        platform.start();
        HttpServer manager = server(MANAGER_PORT);
        ManagerStub.register(manager, data);
        manager.start();
        HttpServer transporter = server(TRANSPORTER_PORT);
        TransporterStub.register(transporter, data);
        transporter.start();
        HttpServer storage = server(STORAGE_PORT);
        StorageStub.register(storage, data);
        storage.start();
        HttpServer release = server(RELEASE_PORT);
        ReleaseStub.register(release, data);
        release.start();
        HttpServer xneo = server(XNEO_PORT);
        XneoStub.register(xneo, data);
        xneo.start();
    }

    static HttpServer server(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        return server;
    }
}
