/*
 * Tests the singleton that reads the SB timing configuration of the telescope named by the system
 * property. The tests cover its command-line entry point, the repeated object it returns while the
 * telescope stays the same, rejection of duplicate entries and rereading after the telescope
 * changes. restore clears both properties so the shipped file is read again.
 */
package alma.observatorycharacteristics.timings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedBlockTimingsXMLReaderTest {

    @AfterEach
    void restore() {
        System.clearProperty("Telescope");
        System.clearProperty("otData.dir");
    }

    @Test
    void mainReadsTheShippedTimingFile() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so that later output reaches
        // the console even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SchedBlockTimingsXMLReader.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("OT SB timing configuration XML file read in"));
        // The shipped file holds 11 correlator timing entries.
        assertEquals(11, SchedBlockTimingsXMLReader.getInstance().getSBTimingInformation().getCorrelatorTimings().size());
    }

    @Test
    void timingsAreCachedPerTelescopeAndDuplicatesRejected(@TempDir Path dir) throws Exception {
        SchedBlockTimingsXMLReader reader = SchedBlockTimingsXMLReader.getInstance();
        Timings cycle12 = reader.getSBTimingInformation();
        // The same Timings object comes back while the telescope is unchanged.
        assertSame(cycle12, reader.getSBTimingInformation());

        String entry = "<correlatorTimings correlator=\"ACA\" divisionMode=\"FDM\" isWalshEnabled=\"true\"/>";
        Path folder = Files.createDirectories(dir.resolve(SchedBlockTimingsXMLReader.ALMA_TIMING_CONFIGURATION_PROPERTIES_FOLDER.getPath()));
        Files.writeString(folder.resolve("OtherSBTimingConfiguration.xml"), "<Timings>" + entry + "</Timings>");
        // The entry appears first and third with a BL entry between them, and the message numbers
        // them from one.
        Files.writeString(folder.resolve("DupSBTimingConfiguration.xml"), "<Timings>" + entry + "<correlatorTimings correlator=\"BL\"/>" + entry + "</Timings>");
        System.setProperty("otData.dir", dir.toString());
        System.setProperty("Telescope", "Other");
        assertEquals(1, reader.getSBTimingInformation().getCorrelatorTimings().size());

        System.setProperty("Telescope", "Dup");
        // The duplicate message names entries 3 and 1.
        RuntimeException e = assertThrows(RuntimeException.class, reader::getSBTimingInformation);
        assertEquals("Duplicate entries found in XML file - check timing 3 and 1", e.getMessage());
        // a rejected file is not kept: asking again fails again
        assertThrows(RuntimeException.class, reader::getSBTimingInformation);
        // entries that differ only in their flags are distinct
        Files.writeString(folder.resolve("FlagsSBTimingConfiguration.xml"), "<Timings>"
                + "<correlatorTimings isFullPolarization=\"false\" isLongBaseline=\"true\" isSingleContinuumFDM=\"true\" isWalshEnabled=\"false\"/>"
                + "<correlatorTimings isFullPolarization=\"true\" isLongBaseline=\"false\" isSingleContinuumFDM=\"false\" isWalshEnabled=\"true\"/></Timings>");
        System.setProperty("Telescope", "Flags");
        // Two entries that differ only in their four flags are both kept.
        assertEquals(2, reader.getSBTimingInformation().getCorrelatorTimings().size());

        System.clearProperty("Telescope");
        // With Telescope cleared the shipped file is read into a new object of 11 entries, so a
        // change of telescope does not return the first Timings.
        Timings reloaded = reader.getSBTimingInformation();
        assertNotSame(cycle12, reloaded);
        assertEquals(11, reloaded.getCorrelatorTimings().size());
    }
}
