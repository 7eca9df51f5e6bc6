/*
 * Tests how SpectralLineSBPostProcessor attaches rest-frequency spectral lines to the spectral
 * windows of a generated SB. Each test generates an SB from a band 6 goal and finds the SB window
 * linked to a given goal window in the first spectral spec. It edits that window's lines, then
 * reruns performRestLinePostProcessing on the same goal and SB to see which lines are kept,
 * dropped or added. Lines are compared as "transition restGHz" strings, so the transition label
 * and the frequency must both match.
 */
package alma.obsprep.services.generator.refactored;

import static org.junit.jupiter.api.Assertions.assertEquals;

import alma.obsprep.bo.annotations.SpectralWindowI;
import alma.obsprep.bo.obsproject.ExpectedSpectralLine;
import alma.obsprep.bo.obsproject.GoalFixture;
import alma.obsprep.bo.obsproject.ObsUnitSet;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.BLSpectralWindow;
import alma.obsprep.bo.schedblock.CorrConfigMode;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.SpectralLine;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.valuetypes.Frequency;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SpectralLineSBPostProcessorTest {

    private static SchedBlock generate(ScienceGoal goal) throws Exception {
        ObsUnitSet ous = ObsUnitSet.createObsUnitSet();
        new ScienceGoalSchedBlockGenerator(goal, ous, false).generate();
        return ous.findSchedBlocks().get(0);
    }

    /**
     * Matches by reference on the goal window each SB window is linked to, searching every base
     * band of the first spectral spec; throws if none is linked.
     */
    private static SpectralWindowI window(SchedBlock sb, ScienceSpectralWindow scienceWindow) {
        return Stream.of(sb.getSpectralSpec()[0].getBaseBandConfig()).flatMap(b -> Stream.of(b.getSpectralWindow()))
                .filter(w -> w.getScienceSpectralWindow() == scienceWindow).findFirst().orElseThrow();
    }

    private static List<String> lines(SpectralWindowI window) {
        return window.getSpectralLines().stream().map(l -> l.getTransition() + " " + l.getRestFrequency().getContentInGHz()).toList();
    }

    /**
     * Expected line with only a transition name and a rest frequency set.
     */
    private static ExpectedSpectralLine expected(String transition, double restGHz) {
        ExpectedSpectralLine line = new ExpectedSpectralLine();
        line.setTransition(transition);
        line.setRestFrequency(Frequency.createFrequencyGHZ(restGHz));
        return line;
    }

    @Test
    void aCatalogueLineGoesToTheWindowWhosePassbandHoldsIt() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        ScienceSpectralWindow co = goal.getSpectralSetupParameters().getScienceSpectralWindow()[0];
        // Line 2 of the shipped catalogue: CO J=2-1 at 230.538 GHz
        co.setSplatalogId(2);
        // A second goal window set up from 232.5 and 1.875 GHz; the CO line at 230.538 GHz must
        // not land in it.
        ScienceSpectralWindow other = GoalFixture.window(232.5, 1.875);
        goal.getSpectralSetupParameters().addScienceSpectralWindow(other);
        SchedBlock sb = generate(goal);

        assertEquals(List.of("CO J=2-1 230.538"), lines(window(sb, co)));
        // The catalogue line goes to one window only, leaving the other empty.
        assertEquals(List.of(), lines(window(sb, other)));

        // A line outside its window's passband is dropped when the SB is processed again
        window(sb, other).addExpectedRestFrequencySpectralLine(expected("H30alpha", 231.9), SpectralSpec.SideBand.USB);
        window(sb, other).addExpectedRestFrequencySpectralLine(expected("far", 240.0), SpectralSpec.SideBand.USB);
        // Reruns line placement on the already generated SB, so the lines are checked against each
        // window's passband again.
        new SpectralLineSBPostProcessor().performRestLinePostProcessing(goal, sb);
        // 231.9 GHz lies in the other window's passband and stays; 240 GHz lies outside it and is
        // removed.
        assertEquals(List.of("H30alpha 231.9"), lines(window(sb, other)));
    }

    @Test
    void aSingleContinuumLineIsCopiedToTheImageSideBand() throws Exception {
        ScienceGoal goal = GoalFixture.band6Goal();
        goal.getSpectralSetupParameters().setSingleContinuum(true);
        // Single continuum together with Walsh switching, the case in which the line is mirrored
        // into the image sideband.
        goal.getSpectralSetupParameters().setWalshSwitching(true);
        ScienceSpectralWindow continuum = goal.getSpectralSetupParameters().getScienceSpectralWindow()[0];
        // A line labelled with the single-continuum transition at the CO frequency.
        continuum.addExpectedSpectralLine(expected(SpectralLineSBPostProcessor.SINGLE_CONTINUUM_TRANSITION_LABEL, 230.538));
        SchedBlock sb = generate(goal);
        // One window 6 GHz above LO1 (224.538 GHz): the line is attached to it alone
        assertEquals(List.of("Single_Continuum 230.538"), lines(window(sb, continuum)));

        // With 90-degree Walsh switching the base band also holds the image window 6 GHz below LO1
        AbstractBaseBandConfig baseBand = sb.getSpectralSpec()[0].getBaseBandConfig()[0];
        BLSpectralWindow image = new BLSpectralWindow();
        // Lower-sideband window offset 6 GHz, with a 1875 MHz width, 3840 channels and XX,YY,
        // linked to the same goal window as the continuum window.
        image.configure(SpectralSpec.SideBand.LSB, Frequency.createFrequencyGHZ(6), new CorrConfigMode(Frequency.createFrequencyMHZ(1875), 3840, "XX,YY"),
                Frequency.createFrequencyMHZ(1875), 3840, continuum);
        baseBand.addSpectralWindow(image);
        // Processed again from the goal's lines
        window(sb, continuum).clearSpectralLines(SpectralSpec.SideBand.USB);
        new SpectralLineSBPostProcessor().performRestLinePostProcessing(goal, sb);

        List<SpectralLine> lsb = List.of(window(sb, continuum).getLSB().getSpectralLine());
        // The upper sideband gets its line back at the original rest frequency.
        assertEquals(List.of("Single_Continuum 230.538"), Stream.of(window(sb, continuum).getUSB().getSpectralLine())
                .map(l -> l.getTransition() + " " + l.getRestFrequency().getContentInGHz()).toList());
        assertEquals(1, lsb.size());
        // Mirrored about LO1: 224.538 − (230.538 − 224.538) = 218.538 GHz.
        assertEquals(218.538, lsb.get(0).getRestFrequency().getContentInGHz(), 1e-9);
        assertEquals(SpectralLineSBPostProcessor.SINGLE_CONTINUUM_TRANSITION_LABEL, lsb.get(0).getTransition());
    }
}
