package device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sets the state of the stand-in device that the shell tools in stubs/bin read. */
public final class StubDevice {
    private static final File DIR = new File(System.getenv("STUB_DEVICE_DIR"));

    public static void reset() {
        delete(DIR);
    }

    /** Writes one file of the stand-in device, eg: "props/ro.product.manufacturer". */
    public static void set(String relativePath, String content) throws IOException {
        File file = new File(DIR, relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** An EVMENIA device in server mode. */
    public static void serverDevice() throws IOException {
        set("props/ro.product.manufacturer", "EVMENIA");
        set("props/persist.service.vision_mode", "server");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
