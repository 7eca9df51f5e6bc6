package alma.obsprep.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import lombok.NonNull;

/**
 * Look-ups of configuration files and of the settings (system properties) that switch
 * observatory options on and off.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /**
     * @param folder the folder of the file, relative to the folder of the otData.dir setting and to the class path; null for none
     * @return the file under the otData.dir folder if it exists there, else the class path resource, else null
     */
    public static URL findResource(File folder, @NonNull String fileName) {
        File relative = folder == null ? new File(fileName) : new File(folder, fileName);
        String dataDir = System.getProperty("otData.dir");
        // A file under otData.dir takes precedence over the class path; with the setting unset
        // only the class path is searched.
        if (dataDir != null) {
            File file = new File(dataDir, relative.getPath());
            // A directory or a missing file there falls back to the class path.
            if (file.isFile()) {
                try {
                    return file.toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(file.toString(), e);
                }
            }
        }
        // Class path names use '/' whatever the platform separator; getResource returns null when
        // nothing matches.
        return MiscUtils.class.getClassLoader().getResource(relative.getPath().replace(File.separatorChar, '/'));
    }

    /** @return whether receiver band 2 is withheld from the offered bands */
    public static boolean isB2Disabled() {
        // Boolean.getBoolean is true only for the text "true" in any case; an unset setting means
        // false.
        return Boolean.getBoolean("ot.b2Disabled");
    }

    /** @return whether DGC band-to-band calibration is forced on every science goal that allows it */
    public static boolean isForceB2B() {
        return Boolean.getBoolean("ot.forceB2B");
    }

    /** @return whether DGC bandwidth switching is forced on every science goal that allows it */
    public static boolean isForceBWSW() {
        return Boolean.getBoolean("ot.forceBWSW");
    }

    /**
     * Key under which results computed for a science goal are cached: equal content gives an
     * equal key, and any edit of the goal (or of what it refers to) gives a new one.
     *
     * @param byIdentity key on the object itself rather than on its content
     */
    public static Integer getCacheHashcode(boolean byIdentity, @NonNull Serializable scienceGoal) {
        if (byIdentity) {
            // The identity hash stays the same when the object is edited, and differs between
            // equal copies.
            return System.identityHashCode(scienceGoal);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole object graph must be serialisable; a NotSerializableException is an
        // IOException and leaves here unchecked.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(scienceGoal);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot serialise " + scienceGoal.getClass().getName(), e);
        }
        // Equal serialised bytes give equal keys.
        return Arrays.hashCode(bytes.toByteArray());
    }
}
