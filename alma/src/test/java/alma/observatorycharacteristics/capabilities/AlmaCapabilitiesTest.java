/*
 * Checks AlmaCapabilities against the shipped Cycle12 configuration and against altered copies of
 * it. The system properties Telescope, otData.dir and ot.b2Disabled choose what is read, and
 * refreshCapabilities is called after they change so that the next getInstance reflects them. The
 * instance is shared by all tests, so restore puts the properties back and refreshes after each
 * one. Where a configuration is rejected, getInstance returns null rather than throwing.
 */
package alma.observatorycharacteristics.capabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.observatorycharacteristics.configuration.ReferencePositionOffset;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlmaCapabilitiesTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files written by one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Clears every property any test may set, then refreshes, so the next test starts from the
     * shipped configuration and not from a replaced or band-2-disabled one.
     */
    @AfterEach
    void restore() {
        System.clearProperty("Telescope");
        System.clearProperty("otData.dir");
        System.clearProperty("ot.b2Disabled");
        AlmaCapabilities.refreshCapabilities();
    }

    /** Writes a copy of the shipped configuration, with one text replaced, as the given telescope's file */
    private void useConfiguration(String telescope, String text, String replacement) throws Exception {
        // The shipped file is read from the classpath and used as the base, so each altered copy
        // differs from it in one place only.
        String shipped = new String(getClass().getResourceAsStream("/alma/observatorycharacteristics/configuration/Cycle12OTConfiguration.xml").readAllBytes());
        // Fails at once if the shipped file no longer holds the text, instead of writing an
        // unchanged copy whose outcome would mislead.
        assertTrue(shipped.contains(text));
        // Mirrors the package path of the shipped resource under the temporary folder.
        Path folder = Files.createDirectories(dir.resolve("alma/observatorycharacteristics/configuration"));
        // replaceFirst reads the text as a regular expression, and the texts passed here hold only
        // letters, digits, quotes, equals signs and spaces, so they match literally; for telescope
        // TwiceB1 the file is TwiceB1OTConfiguration.xml.
        Files.writeString(folder.resolve(telescope + "OTConfiguration.xml"), shipped.replaceFirst(text, replacement));
        // Both properties are set before the refresh so that the reload sees the new folder and
        // telescope.
        System.setProperty("otData.dir", dir.toString());
        System.setProperty("Telescope", telescope);
        AlmaCapabilities.refreshCapabilities();
    }

    @Test
    void capabilitiesReadFromTheShippedConfiguration() throws Exception {
        AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
        // With Telescope cleared the shipped Cycle12 configuration is the one read.
        assertEquals("Cycle12", capabilities.getTelescope());
        assertEquals(43, capabilities.getNominalNumAntennas(Array.ARRAY_12M));
        assertEquals(3, capabilities.getNumAntennas(Array.ARRAY_TP, ReceiverBand.ALMA_RB_07));
        assertEquals(20, capabilities.getElLimit().getContentInUnits(Angle.UNIT_DEG), 1e-9);
        assertEquals(16, capabilities.getMaxNumberSw());
        assertEquals(3, capabilities.getObservingModeList().length);
        assertEquals(10, capabilities.getAvailableReceiverBands().size());
        assertEquals(104.02, capabilities.getStandardHolographyFrequencies().get(1).getContentInGHz(), 1e-9);
        assertEquals(4, capabilities.getVLBISPWCentralFrequencies(6).size());
        assertEquals(ReceiverBand.ALMA_RB_10, capabilities.getDGCB2BReceiverBands().get(2));
        assertEquals(6, capabilities.getTPSpectralScanReceiverBands().size());
        assertEquals(1, capabilities.getSolarBandsForFullPolarization().size());
        assertTrue(capabilities.isFullPolarizationAllowed());
        // 91.5 GHz in band 3 has non-standard single continuum frequencies and 97.5 GHz has none.
        assertTrue(capabilities.getNonStandardSingleContinuumCentralFrequencies(3, Frequency.createFrequencyGHZ(91.5)).isPresent());
        assertTrue(capabilities.getNonStandardSingleContinuumCentralFrequencies(3, Frequency.createFrequencyGHZ(97.5)).isEmpty());
    }

    @Test
    void antennasByArrayAndBandFallBackToTheNominalCount() throws Exception {
        AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
        assertEquals(10, capabilities.getNumAntennas(Array.ARRAY_7M, ReceiverBand.ALMA_RB_03));
        // A null band gives the nominal total-power count of 3.
        assertEquals(3, capabilities.getNumAntennas(Array.ARRAY_TP, (ReceiverBand) null));
        // no total-power antennas are assigned to band 9
        assertThrows(ReceiverBand.ReceiverNotFoundException.class, () -> capabilities.getNumAntennas(Array.ARRAY_TP, ReceiverBand.ALMA_RB_09));
        // A range centred on 650 GHz still yields the 3 total-power antennas.
        assertEquals(3, capabilities.getNumAntennas(Array.ARRAY_TP, FrequencyRange.fastCentredOn(Frequency.createFrequencyGHZ(650), Frequency.createFrequencyGHZ(2))));
        // a range in no band gives the nominal count too
        assertEquals(43, capabilities.getNumAntennas(Array.ARRAY_12M, FrequencyRange.fastCentredOn(Frequency.createFrequencyGHZ(60), Frequency.createFrequencyGHZ(2))));
        // Ranges centred on 100 GHz and 80 GHz map to bands 3 and 2.
        assertEquals(ReceiverBand.ALMA_RB_03, ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(Frequency.createFrequencyGHZ(100), Frequency.createFrequencyGHZ(8))));
        assertEquals(ReceiverBand.ALMA_RB_02, ReceiverBand.getReceiverBand(FrequencyRange.fastCentredOn(Frequency.createFrequencyGHZ(80), Frequency.createFrequencyGHZ(8))));
    }

    @Test
    void bandTwoDisabled() {
        // Set before getInstance; restore clears it so that later tests see band 2 again.
        System.setProperty("ot.b2Disabled", "true");
        AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
        // Available bands are held as names such as ALMA_RB_02, while spectral scan bands are
        // ReceiverBand constants.
        assertFalse(capabilities.getAvailableReceiverBands().contains("ALMA_RB_02"));
        assertFalse(capabilities.getSpectralScanReceiverBands().contains(ReceiverBand.ALMA_RB_02));
        // The continuum list loses its 89.7 GHz entry and keeps 9.
        assertTrue(capabilities.getContinuumFrequencies().stream().noneMatch(f -> f.getContentInGHz() == 89.7));
        assertEquals(9, capabilities.getContinuumFrequencies().size());
    }

    @Test
    void aBandAssignedTwiceInOneArrayIsRejected() throws Exception {
        // Turns the 7m band 3 entry into band 1, so that band 1 is assigned twice in one array.
        useConfiguration("TwiceB1", "array=\"7m\" band=\"3\"", "array=\"7m\" band=\"1\"");
        assertNull(AlmaCapabilities.getInstance());
    }

    @Test
    void unknownVLBIBand() {
        // Band 9 has no VLBI entry and band 7 no phaser entry, and each lookup throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AlmaCapabilities.getInstance().getVLBISPWCentralFrequencies(9));
        assertThrows(IllegalArgumentException.class, () -> AlmaCapabilities.getInstance().getVLBIPhaserSPWCentralFrequencies(7));
    }

    @Test
    void referenceOffsetLookUps() throws Exception {
        AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
        // The default band 4 offset is 2 arcmin in longitude; the solar offset has no band 4
        // entry.
        assertEquals(2, capabilities.getInterferometricReferenceOffset(ReferencePositionOffset.DEFAULT, 4).longitude().getContentInUnits(Angle.UNIT_ARCMIN), 1e-9);
        assertThrows(AlmaCapabilities.UnableToFindOffsetException.class, () -> capabilities.getInterferometricReferenceOffset(ReferencePositionOffset.SOLAR, 4));
        // Moon and jupiter both match despite their different case, Mars has no entry, and
        // Ephemeris cannot be mapped to an object at all.
        assertEquals(40, capabilities.getNonSiderealInterferometricReferenceOffset(ReferencePositionOffset.NON_SIDEREAL, "Moon", 6).longitude().getContentInUnits(Angle.UNIT_ARCMIN), 1e-9);
        assertEquals(5, capabilities.getNonSiderealInterferometricReferenceOffset(ReferencePositionOffset.NON_SIDEREAL, "jupiter", 6).longitude().getContentInUnits(Angle.UNIT_ARCMIN), 1e-9);
        assertThrows(AlmaCapabilities.UnableToFindOffsetException.class, () -> capabilities.getNonSiderealInterferometricReferenceOffset(ReferencePositionOffset.NON_SIDEREAL, "Mars", 6));
        assertThrows(OTConfigurationHelper.UnableToMapSiderealObjectException.class, () -> capabilities.getNonSiderealInterferometricReferenceOffset(ReferencePositionOffset.NON_SIDEREAL, "Ephemeris", 6));
    }

    @Test
    void aNonSiderealOffsetWithoutItsObjectIsRejected() throws Exception {
        // Removes the object attribute together with its leading space, so the first non-sidereal
        // offset names no object.
        useConfiguration("NoObject", " nonSiderealObject=\"MOON\"", "");
        assertNull(AlmaCapabilities.getInstance());
    }

    @Test
    void observingModesSkipMalformedLines() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        // A comment, a blank line, a line without an equals sign and a mode whose file is missing
        // must all be skipped, leaving only Standard Interferometry.
        Files.writeString(config.resolve("StandardObservingModes.txt"), String.join("\n",
                "# modes", "", "Line without separator", "Missing=config/NoSuchMode.xml",
                "Standard Interferometry=config/StandardInterferometryMode.xml"));
        System.setProperty("otData.dir", dir.toString());
        assertEquals(1, AlmaCapabilities.getInstance().getObservingModeList().length);
    }
}
