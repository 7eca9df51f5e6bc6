/*
 * Runs BatchOT against an example project stored in a local archive under a temporary folder for
 * each test, then reads the project back to see which field sources moved. The update-offset
 * action comes either from examples/update-offset.xml or from XML the run helper writes out of
 * parts. The reference helper fetches the stored project and returns the field-centre coordinates
 * from the first reference of a named source in a named SchedBlock. Malformed actions are expected
 * to raise InputParameterValidationException, and failures during the update raise
 * UnableToCompleteActionException.
 */
package alma.obsprep.ot.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alma.archive.LocalArchive;
import alma.obsprep.bo.obsproject.ObsProject;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.schedblock.FieldSource;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.valuetypes.Angle;
import alma.valuetypes.SkyCoordinates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BatchOTTest {

    /**
     * Names of two SchedBlocks in the example project; the reference helper finds each SchedBlock
     * by exact name.
     */
    private static final String TM1 = "NGC253_a_06_TM1";
    private static final String SEVEN_M = "NGC253_a_06_7M";

    @TempDir
    Path dir;

    @BeforeEach
    void storeExampleProject() throws Exception {
        // The archive property must point into the new temporary folder before the example is
        // stored, so every test starts from a freshly stored project.
        System.setProperty(LocalArchive.DIR_PROPERTY, dir.resolve("archive").toString());
        ExampleProject.main(new String[] {"store"});
    }

    @Test
    void movesANamedSourceByRADecAndTheCalibratorsOfAnIntentByOffsets() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        new BatchOT(new PrintStream(console, true)).run(new File("examples/update-offset.xml"), true);

        SkyCoordinates moved = reference(TM1, "NGC 253");
        assertTrue(moved.toString().startsWith(SkyCoordinates.SYSTEM_ICRS + " " + SkyCoordinates.TYPE_ABSOLUTE), moved.toString());
        assertEquals(12.0416667, moved.getLongitude().getDegs(), 1e-7);
        assertEquals(-25.1666667, moved.getLatitude().getDegs(), 1e-7);
        // The 7 m SchedBlock's copy of the same source keeps a zero longitude.
        assertTrue(reference(SEVEN_M, "NGC 253").getLongitude().isZero(), "only the named SB changes");
        for (String sb : List.of(TM1, SEVEN_M)) {
            // The phase calibrator gets the same offset of −30 arcsec in longitude and 45 arcsec
            // in latitude in both SchedBlocks.
            SkyCoordinates phaseCal = reference(sb, "J0038-2459");
            assertTrue(phaseCal.toString().startsWith(SkyCoordinates.SYSTEM_ICRS + " " + SkyCoordinates.TYPE_OFFSET), phaseCal.toString());
            assertEquals(-30.0, phaseCal.getLongitude().getContentInUnits(Angle.UNIT_ARCSEC), 1e-9);
            assertEquals(45.0, phaseCal.getLatitude().getContentInUnits(Angle.UNIT_ARCSEC), 1e-9);
        }
        assertTrue(reference(TM1, "J0006-0623").getLatitude().isZero(), "a calibrator of another intent stays");
        assertTrue(console.toString().contains("SBs in project uid://A001/X1ee/X1 updated in archive"));
    }

    @Test
    void anSBOutsideEveryGoalIsLeftOutAndTheGoalsSBsChange() throws Exception {
        // Wraps the program's top set in a new set and adds a SchedBlock outside the goal's set,
        // then stores the project again. The same action file must still update the goal's
        // SchedBlocks, and reference() still finds them below the new top set.
        ObsProject project = (ObsProject) LocalArchive.fetch(ExampleProject.PROJECT_UID);
        ObsUnitSet top = ObsUnitSet.createObsUnitSet();
        top.addObsUnitSet(project.getObsProgram().getObsUnitSet());
        SchedBlock loose = SchedBlock.createSchedBlock();
        loose.setEntityID("uid://A001/X1ee/X9");
        loose.setName("Extra");
        top.addSchedBlock(loose);
        project.getObsProgram().setObsUnitSet(top);
        LocalArchive.store(ExampleProject.PROJECT_UID, project);

        new BatchOT(new PrintStream(new ByteArrayOutputStream())).run(new File("examples/update-offset.xml"), true);
        assertEquals(12.0416667, reference(TM1, "NGC 253").getLongitude().getDegs(), 1e-7);
        assertEquals(45.0, reference(SEVEN_M, "J0038-2459").getLatitude().getContentInUnits(Angle.UNIT_ARCSEC), 1e-9);
    }

    /**
     * The rows use '|' as the delimiter and '"' as the quote character, because the XML attributes
     * contain spaces and single quotes. With JUnit's default quote character, the single quotes
     * would be taken as CSV quoting.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "uid://A001/X1ee    | sbname='x'                              | sourcename='s' RA='1:00:00' dec='0:00:00'              | is not specified correctly",
        "uid://A001/X1ee/X1 | sbuid='uid://A001/X1ee/X2' sbname='x'   | sourcename='s' RA='1:00:00' dec='0:00:00'              | use only one",
        "uid://A001/X1ee/X1 | sbname='x'                              | RA='1:00:00' dec='0:00:00'                             | neither source name or intent",
        "uid://A001/X1ee/X1 | sbname='x'                              | intent='PHASE' RA='1:00:00' dec='0:00:00' latitude='1' longitude='1' unit='deg' | both RA/Dec and Lat/Long",
        "uid://A001/X1ee/X1 | sbname='x'                              | sourcename='s' RA='1:00:00' longitude='1'              | incomplete coordinates",
        "uid://A001/X1ee/X1 | sbname='x'                              | sourcename='s' RA='1:00:00' dec='0:00:00' coordinatetype='RELATIVE' | relative coordinates with RA/dec",
        "uid://A001/X1ee/X1 | sbname='x'                              | sourcename='s' latitude='1' longitude='1'              | no unit defined",
        "uid://A001/X1ee/X1 | sbname='x'                              | sourcename='s' RA='25:00:00' dec='0:00:00'             | The RA specified",
        "uid://A001/X1ee/X1 | sbname='x'                              | sourcename='s' RA='1:00:00' dec='-1:x:00'              | The declination specified",
    })
    void rejectsMalformedActions(String projectUID, String sb, String offset, String error) throws Exception {
        // Each row breaks one rule, and the expected fragment identifies which check fired.
        Exception e = assertThrows(P2GXMLActionPerformer.InputParameterValidationException.class,
                () -> run(projectUID, "<sb " + sb + "><offset " + offset + "/></sb>"));
        assertTrue(e.getMessage().contains(error), e.getMessage());
    }

    @Test
    void aSourceMissingFromANamedSBFailsAndStoresNothing() throws Exception {
        Exception e = assertThrows(P2GActionInterface.UnableToCompleteActionException.class, () -> run(ExampleProject.PROJECT_UID,
                "<sb sbname='" + SEVEN_M + "'><offset sourcename='NGC 253' latitude='5' longitude='5' unit='arcmin' system='ICRS'/>"
                        + "<offset sourcename='J0006-0623' latitude='5' longitude='5' unit='arcmin' system='ICRS'/></sb>"));
        assertTrue(e.getMessage().contains("Cannot find source J0006-0623"), e.getMessage());
        assertTrue(reference(SEVEN_M, "NGC 253").getLatitude().isZero());
    }

    @Test
    void withNoSBNamedEverySBIsSearchedAndAMissingSourceIsNoError() throws Exception {
        // With no SchedBlock named, every SchedBlock is searched, the lower-case source name still
        // matches J0006-0623, and SchedBlocks without that source raise no error.
        run(ExampleProject.PROJECT_UID,
                "<sb><offset sourcename='j0006-0623' latitude='2' longitude='-1' unit='arcmin' coordinatetype='RELATIVE' system='HORIZON'/></sb>");
        SkyCoordinates bandpass = reference(TM1, "J0006-0623");
        assertTrue(bandpass.toString().startsWith(SkyCoordinates.SYSTEM_HORIZON + " " + SkyCoordinates.TYPE_OFFSET), bandpass.toString());
        // The relative horizon offset is stored as given, 2 arcmin in latitude and −1 arcmin in
        // longitude.
        assertEquals(2.0, bandpass.getLatitude().getContentInUnits(Angle.UNIT_ARCMIN), 1e-9);
        assertEquals(-1.0, bandpass.getLongitude().getContentInUnits(Angle.UNIT_ARCMIN), 1e-9);
    }

    /**
     * These actions pass validation, but the project, SchedBlock, unit or coordinate system cannot
     * be found while the action is carried out.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "uid://A001/X1ee/X9 | sbname='" + TM1 + "'           | unit='arcsec' system='ICRS' | Unable to fetch project uid://A001/X1ee/X9",
        "uid://A001/X1ee/X1 | sbuid='uid://A001/X1ee/X9'    | unit='arcsec' system='ICRS' | No SB with UID uid://A001/X1ee/X9",
        "uid://A001/X1ee/X1 | sbname='" + TM1 + "'           | unit='mas' system='ICRS'    | Unknown angle unit mas",
        "uid://A001/X1ee/X1 | sbname='" + TM1 + "'           | unit='arcsec'               | Unrecognised coordinate system type: null",
    })
    void failsWhenTheProjectSBUnitOrSystemCannotBeFound(String projectUID, String sb, String offset, String error) {
        Exception e = assertThrows(P2GActionInterface.UnableToCompleteActionException.class,
                () -> run(projectUID, "<sb " + sb + "><offset intent='PHASE' latitude='1' longitude='1' " + offset + "/></sb>"));
        assertTrue(e.getMessage().contains(error), e.getMessage());
    }

    private void run(String projectUID, String sbs) throws Exception {
        // Wraps the given SchedBlock elements in an updateoffset action for the project and
        // overwrites actions.xml in the temporary folder on each call.
        Path actions = Files.writeString(dir.resolve("actions.xml"),
                "<actions><updateoffset projectuid='" + projectUID + "'>" + sbs + "</updateoffset></actions>");
        new BatchOT(new PrintStream(new ByteArrayOutputStream())).run(actions.toFile(), true);
    }

    private static SkyCoordinates reference(String sbName, String sourceName) throws Exception {
        ObsProject project = (ObsProject) LocalArchive.fetch(ExampleProject.PROJECT_UID);
        // Searches the SchedBlocks found from the stored program's top set for an exact name
        // match; a missing name throws NoSuchElementException.
        SchedBlock sb = project.getObsProgram().getObsUnitSet().findSchedBlocks().stream()
                .filter(s -> s.getName().equals(sbName)).findFirst().orElseThrow();
        // Takes the first field source with an exactly matching name, then the field centre of its
        // first reference.
        return Stream.of(sb.getFieldSource()).filter(f -> f.getSourceName().equals(sourceName)).findFirst()
                .map(FieldSource::getReference).orElseThrow()[0].getFieldCenterCoordinates();
    }
}
