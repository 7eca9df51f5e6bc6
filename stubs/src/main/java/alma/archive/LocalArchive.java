package alma.archive;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the observatory's project archive, a server that cannot be had here. It keeps
 * each stored object by its UID as one Java-serialised file in the folder named by the system
 * property {@value #DIR_PROPERTY}, so what one run stores the next run fetches.
 */
public final class LocalArchive {

    public static final String DIR_PROPERTY = "archive.dir";

    private LocalArchive() {
    }

    public static void store(String uid, Serializable entity) throws IOException {
        Path file = file(uid);
        Files.createDirectories(file.getParent());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            out.writeObject(entity);
        }
    }

    /** @throws IOException when nothing is stored under the UID or it cannot be read */
    public static Object fetch(String uid) throws IOException {
        Path file = file(uid);
        if (!Files.exists(file)) {
            throw new IOException("No entity " + uid + " in the archive " + file.getParent());
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot read entity " + uid, e);
        }
    }

    private static Path file(String uid) throws IOException {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isBlank()) {
            throw new IOException("No archive folder: set -D" + DIR_PROPERTY + "=<folder>");
        }
        // A UID holds ':' and '/', so it is encoded to make one file name.
        return Path.of(dir, URLEncoder.encode(uid, StandardCharsets.UTF_8) + ".ser");
    }
}
