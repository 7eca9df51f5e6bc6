/*
 * Checks the two serialisable user-preference type classes, TelescopeType and
 * WebSubmissionHostType, and the JAXB WebSubmissionHostType enum that mirrors the second. For each
 * class it checks lookup by exact text, the error text for unknown and null input, the number of
 * constants from enumerate(), some of their integer codes, and that Java serialisation returns the
 * very same instance. The last test ties the JAXB enum to the serialisable type: the same count,
 * each ordinal equal to the code, and text that converts both ways.
 */
package alma.obsprep.obstooluserprefs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import alma.obsprep.obstooluserprefs.types.TelescopeType;
import alma.obsprep.obstooluserprefs.types.WebSubmissionHostType;

class UserPrefTypesTest {

    /**
     * Writes the object with Java serialisation into memory and reads it back, so a test can
     * compare the copy with the original constant.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    void telescopeTypeLookUpCodesAndSerialisation() throws Exception {
        assertSame(TelescopeType.CYCLE2, TelescopeType.valueOf("Cycle2"));
        assertEquals("Cycle12", TelescopeType.CYCLE12.toString());
        // Lookup is case-sensitive, so a lower-case first letter is rejected, and the message
        // quotes the text as given.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class, () -> TelescopeType.valueOf("cycle2"));
        assertEquals("cycle2 is not a valid TelescopeType", unknown.getMessage());
        IllegalArgumentException none = assertThrows(IllegalArgumentException.class, () -> TelescopeType.valueOf(null));
        assertEquals("null is not a valid TelescopeType", none.getMessage());

        // enumerate() yields an Enumeration; copying it into a set counts distinct constants, so
        // 15 here also rules out an instance listed twice.
        Set<Object> all = new HashSet<>(Collections.list(TelescopeType.enumerate()));
        assertEquals(15, all.size());
        Set<Integer> codes = new HashSet<>();
        for (Object t : all) {
            codes.add(((TelescopeType) t).getType());
        }
        // Codes must also be distinct, so no two constants may share an integer type.
        assertEquals(15, codes.size());
        assertEquals(3, TelescopeType.ALMA.getType());
        assertEquals(TelescopeType.CYCLE3_TYPE, TelescopeType.CYCLE3.getType());
        assertEquals(14, TelescopeType.CYCLE12.getType());

        for (Object t : all) {
            // assertSame rather than assertEquals: deserialisation must resolve to the existing
            // constant, so identity comparisons of these types keep working after a round trip.
            assertSame(t, roundTrip(t));
        }
    }

    @Test
    void webSubmissionHostTypeLookUpCodesAndSerialisation() throws Exception {
        assertSame(WebSubmissionHostType.HTTPS___ASA_ALMA_CL, WebSubmissionHostType.valueOf("https://asa.alma.cl"));
        // Matching is on the exact text, so an added trailing slash makes the host unknown.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> WebSubmissionHostType.valueOf("https://asa.alma.cl/"));
        assertEquals("https://asa.alma.cl/ is not a valid WebSubmissionHostType", unknown.getMessage());
        IllegalArgumentException none = assertThrows(IllegalArgumentException.class, () -> WebSubmissionHostType.valueOf(null));
        assertEquals("null is not a valid WebSubmissionHostType", none.getMessage());

        Set<Object> all = new HashSet<>(Collections.list(WebSubmissionHostType.enumerate()));
        assertEquals(20, all.size());
        assertEquals(5, WebSubmissionHostType.HTTP___LOCALHOST_8180.getType());
        assertEquals(19, WebSubmissionHostType.HTTPS___CYCLE_12_ASA_ALMA_CL.getType());
        for (Object h : all) {
            assertSame(h, roundTrip(h));
        }
    }

    @Test
    void jaxbHostTypeTextAndConversionToTheSerialisableType() {
        alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType local =
                alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType.fromValue("http://localhost:8180");
        assertSame(alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType.HTTP_LOCALHOST_8180, local);
        assertEquals("http://localhost:8180", local.value());
        // The JAXB fromValue is exact too; only the exception type is checked here, not its
        // message.
        assertThrows(IllegalArgumentException.class,
                () -> alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType.fromValue("http://localhost:8180/"));

        alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType[] jaxb =
                alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType.values();
        assertEquals(Collections.list(WebSubmissionHostType.enumerate()).size(), jaxb.length);
        for (alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType j : jaxb) {
            WebSubmissionHostType t = WebSubmissionHostType.valueOf(j.value());
            // Each JAXB constant's ordinal must equal the serialisable type's code, so the
            // declaration order of the JAXB enum carries the codes, and reordering it would break
            // this.
            assertEquals(j.ordinal(), t.getType());
            // toString() of the serialisable type must give the same text that value() returns, so
            // conversion works in both directions.
            assertSame(j, alma.obsprep.obstooluserprefs.jaxb.WebSubmissionHostType.fromValue(t.toString()));
        }
    }
}
