/*
 * Links the expected rest-frame spectral lines of a science goal to the spectral windows of a
 * generated SchedBlock, and prunes lines lying outside each window's passband.
 * performRestLinePostProcessing drives the work. First it matches the goal's expected lines, or
 * the catalogue line for a window's splatalog id when the window lists none, against the LSB and
 * USB range of every SB window. Then, for a single-continuum setup with Walsh switching, it adds
 * an image-sideband copy of each single-continuum line. Catalogue lookups are memoised in a static
 * JCS cache shared by every instance, and the SB's spectral windows are changed in place.
 */
package alma.obsprep.services.generator.refactored;

import alma.hla.runtime.obsprep.util.Log;
import alma.obsprep.bo.annotations.SpectralWindowI;
import alma.obsprep.bo.enumerations.SideBandUse;
import alma.obsprep.bo.obsproject.ExpectedSpectralLine;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.ScienceSpectralWindow;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.experts.spectralline.SpectralLine;
import alma.obsprep.services.experts.spectralline.SpectralLineCatalogue;
import alma.obsprep.util.FrequencyRange;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

import ca.odell.glazedlists.EventList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.access.CacheAccess;

public class SpectralLineSBPostProcessor {

    /**
     * Cache region named lineCache, keyed by catalogue line id, created once when the class loads
     * and shared across all instances and calls; it spares a linear scan of the root catalogue for
     * ids already found.
     */
    private static CacheAccess<Integer,SpectralLine> lineCache = JCS.getInstance("lineCache");

    /**
     * Transition label that marks a single-continuum line; such lines get reverse-shifted passband
     * checks and image-sideband copies.
     */
    public static final String SINGLE_CONTINUUM_TRANSITION_LABEL = "Single_Continuum";

    private void addRestLinesToSBSpectralWindows(@NonNull ScienceGoal clusteredSG, @NonNull SchedBlock schedBlock) {
        // Spectral-scan goals are left untouched: neither line association nor passband filtering
        // runs for them.
        if (clusteredSG.isSpectralScan()) return;
        SpectralSetupParameters spectralSetupParameters = clusteredSG.getSpectralSetupParameters();
        for (ScienceSpectralWindow scienceSpectralWindow : spectralSetupParameters.getScienceSpectralWindow()) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
            // catalogue line may be appended below.
            ArrayList<ExpectedSpectralLine> expectedRestSpectralLineList = new ArrayList<>(Arrays.asList(scienceSpectralWindow.getExpectedSpectralLine()));
            // The catalogue is consulted only when the science window lists no expected lines but
            // carries a splatalog id.
            if (expectedRestSpectralLineList.isEmpty() && scienceSpectralWindow.hasSplatalogId()) {
                int splatalogId = scienceSpectralWindow.getSplatalogId();
                EventList<SpectralLine> catalogue = SpectralLineCatalogue.getInstance(false).getRootCatalogue();
                // first search cache
                SpectralLine spectralLine = lineCache.get(splatalogId);
                if (spectralLine != null) {
                    expectedRestSpectralLineList.add(ExpectedSpectralLine.createNewExpectedLine(spectralLine));
                }
                // otherwise search the full catalogue and cache the line found
                else {
                    // Linear scan that takes the first line whose id matches; if none matches,
                    // nothing is added or cached and this window contributes no lines.
                    catalogue.stream().filter(line->line.getLineId()==splatalogId).findFirst().ifPresent(line -> {
                        expectedRestSpectralLineList.add(ExpectedSpectralLine.createNewExpectedLine(line));
                        lineCache.put(splatalogId, line);
                    });
                }
            }
            // Here the reverse shift depends on isSingleContinuum alone; Walsh switching is not
            // checked.
            boolean isSingleContinuum90DWS = spectralSetupParameters.isSingleContinuum();
            // Runs once for each science spectral window, each time over every window of the SB,
            // and before this science window's expected lines are attached.
            filterOutRestLinesNotInSPWPassbands(schedBlock, isSingleContinuum90DWS);
            // Every expected line is tried against every window of every spectral spec, in each
            // sideband the window may use, so one line can end up attached to several windows and
            // to both sidebands.
            for (ExpectedSpectralLine expectedRestFrequencySpectralLine : expectedRestSpectralLineList) {
                for (SpectralSpec spectralSpec : schedBlock.getSpectralSpec()) {
                    Velocity sourceVelocity = spectralSpec.getSourceVelocity();
                    for (AbstractBaseBandConfig baseBandConfig : spectralSpec.getBaseBandConfig()) {
                        for (SpectralWindowI spectralWindow : baseBandConfig.getSpectralWindow()) {
                            Frequency effectiveBandwidth = spectralWindow.getEffectiveBandwidth();
                            if (spectralWindow.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_LSB)) {
                                Frequency fsSkyLSB = spectralWindow.getRestFrequencyLSB();
                                if (isSingleContinuum90DWS) {
                                    // In single continuum the window's sideband frequency is
                                    // reverse-shifted by the spec's source velocity before the
                                    // range test.
                                    fsSkyLSB = sourceVelocity.reverseShift(fsSkyLSB);
                                }
                                // A window with no rest frequency for this sideband is not matched
                                // in it.
                                if (fsSkyLSB != null) {
                                    // The range comes from fastCentredOn with the sideband
                                    // frequency and the window's effective bandwidth; the line is
                                    // attached only if its rest frequency lies inside.
                                    FrequencyRange frequencyRangeAroundSkyFs = FrequencyRange.fastCentredOn(fsSkyLSB, effectiveBandwidth);
                                    if (frequencyRangeAroundSkyFs.contains(expectedRestFrequencySpectralLine.getRestFrequency())) {
                                        Log.logger(SchedBlockPostProcessor.class).fine("Adding " + expectedRestFrequencySpectralLine + " to list of rest lines associated with SPW");
                                        spectralWindow.addExpectedRestFrequencySpectralLine(expectedRestFrequencySpectralLine, SpectralSpec.SideBand.LSB);
                                    }
                                }
                            }
                            if (spectralWindow.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_USB)) {
                                Frequency fsSkyUSB = spectralWindow.getRestFrequencyUSB();
                                if (isSingleContinuum90DWS) {
                                    fsSkyUSB = sourceVelocity.reverseShift(fsSkyUSB);
                                }
                                if (fsSkyUSB != null) {
                                    FrequencyRange frequencyRangeAroundSkyFs = FrequencyRange.fastCentredOn(fsSkyUSB, effectiveBandwidth);
                                    // Same containment test as the lower sideband, attaching the
                                    // line to USB instead.
                                    if (frequencyRangeAroundSkyFs.contains(expectedRestFrequencySpectralLine.getRestFrequency())) {
                                        Log.logger(SchedBlockPostProcessor.class).fine("Adding " + expectedRestFrequencySpectralLine + " to list of rest lines associated with SPW");
                                        spectralWindow.addExpectedRestFrequencySpectralLine(expectedRestFrequencySpectralLine, SpectralSpec.SideBand.USB);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Removes the lines which are not inside the passband of their spectral window.
     * When isSingleContinuum90DWS is set, the window rest frequencies are reverse-shifted by the source velocity,
     * and so are the rest frequencies of lines labelled SINGLE_CONTINUUM_TRANSITION_LABEL.
     */
    private void filterOutRestLinesNotInSPWPassbands(@NonNull SchedBlock schedBlock, boolean isSingleContinuum90DWS) {
        for (SpectralSpec spectralSpec : schedBlock.getSpectralSpec()) {
            for (AbstractBaseBandConfig baseBandConfig : spectralSpec.getBaseBandConfig()) {
               if (baseBandConfig == null) continue; // skip missing base band configs
                for (SpectralWindowI spectralWindow : baseBandConfig.getSpectralWindow()) {
                    Velocity sourceVelocity = spectralSpec.getSourceVelocity();
                    Frequency effectiveBandwidth = spectralWindow.getEffectiveBandwidth();
                    if (spectralWindow.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_LSB)) {
                        Frequency fLSB = spectralWindow.getRestFrequencyLSB();
                        // A missing LSB frequency ends work on this window, so its USB lines are
                        // then left unfiltered as well.
                        if (fLSB == null) continue;
                        if (isSingleContinuum90DWS) {
                            fLSB = sourceVelocity.reverseShift(fLSB);
                        }
                        FrequencyRange frq = FrequencyRange.fastCentredOn(fLSB,effectiveBandwidth);
                        // Lines with any other transition label are compared unshifted, even in
                        // single-continuum mode.
                        List<alma.obsprep.bo.schedblock.SpectralLine> linesToRetain = Arrays.stream(spectralWindow.getLSB().getSpectralLine())
                                 .filter(l -> frq.contains(isSingleContinuum90DWS && l.getTransition().equals(SINGLE_CONTINUUM_TRANSITION_LABEL) ? sourceVelocity.reverseShift(l.getRestFrequency()) : l.getRestFrequency()))
                                 .toList();
                        // toList has already collected the retained lines, so clearing the
                        // sideband and re-adding them leaves exactly the lines that passed, in
                        // their original order.
                        spectralWindow.clearSpectralLines(SpectralSpec.SideBand.LSB);
                        linesToRetain.stream().forEach(l -> spectralWindow.addSpectralLine(SpectralSpec.SideBand.LSB, l));
                    }
                    if (spectralWindow.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_USB)) {
                        Frequency fUSB = spectralWindow.getRestFrequencyUSB();
                        // Here continue skips only the USB step, since the LSB step above has
                        // already run.
                        if (fUSB == null) continue;
                        if (isSingleContinuum90DWS) {
                            fUSB = sourceVelocity.reverseShift(fUSB);
                        }
                        FrequencyRange frq = FrequencyRange.fastCentredOn(fUSB,effectiveBandwidth);
                        List<alma.obsprep.bo.schedblock.SpectralLine> linesToRetain = Arrays.stream(spectralWindow.getUSB().getSpectralLine())
                                 .filter(l -> frq.contains(isSingleContinuum90DWS && l.getTransition().equals(SINGLE_CONTINUUM_TRANSITION_LABEL) ? sourceVelocity.reverseShift(l.getRestFrequency()) : l.getRestFrequency()))
                                 .toList();
                        spectralWindow.clearSpectralLines(SpectralSpec.SideBand.USB);
                        linesToRetain.stream().forEach(l -> spectralWindow.addSpectralLine(SpectralSpec.SideBand.USB, l));
                    }
                }
            }
        }
   }

    /*
     * For a single-continuum 90DWS setup, adds a copy of each single-continuum line, transposed to the image sideband,
     * to the spectral windows of the spectral specs at the selected receiver band.
     */
    private void transferSingleContinuumRestLineToImageSSW(@NonNull ScienceGoal clusteredSG, @NonNull SchedBlock schedBlock) {
        SpectralSetupParameters spectralSetupParameters = clusteredSG.getSpectralSetupParameters();
        int receiverBand = spectralSetupParameters.getReceiverBand().getNumber(); // The selected receiver band
        // Fails unless the setup is both single continuum and Walsh switching;
        // performRestLinePostProcessing checks the same condition before calling.
        if (!(spectralSetupParameters.isSingleContinuum() && spectralSetupParameters.isWalshSwitching()))
            throw new UnsupportedOperationException("isSingleContinuum90DWS called when not a single-continuum 90DSW setup");
        // Gathers the spectral specs of all targets at the selected receiver band; distinct stops
        // equal specs shared by several targets from being processed, and their lines copied, more
        // than once.
        List<SpectralSpec> distinctSpectralSpecsWithLinesAtReceiverBand = schedBlock.getAllTargets(Optional.empty()).stream()
                                                   .map(Target::getSpectralSpec)
                                                   .filter(s -> s.getReceiverBand().getNumber() == receiverBand)
                                                   .distinct()
                                                   .toList();
        for (SpectralSpec spectralSpec : distinctSpectralSpecsWithLinesAtReceiverBand) {
            Velocity sourceVelocity = spectralSpec.getSourceVelocity();
            for (AbstractBaseBandConfig baseBandConfig : spectralSpec.getBaseBandConfig()) {
                for (SpectralWindowI spectralWindow : baseBandConfig.getSpectralWindow()) {
                    List<alma.obsprep.bo.schedblock.SpectralLine> linesAtChannel0 = spectralWindow.getSpectralLines();
                    for (alma.obsprep.bo.schedblock.SpectralLine line : linesAtChannel0) {
                        if (line.getTransition().equals(SINGLE_CONTINUUM_TRANSITION_LABEL)) {
                            Frequency lineFrequency = line.getRestFrequency();
                            // Only windows that use both sidebands have an image sideband to
                            // receive the copy.
                            if (spectralWindow.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_BOTH)) {
                                Frequency effectiveBandwidth = spectralWindow.getEffectiveBandwidth();
                                // The LSB rest frequency is reverse-shifted by the source velocity
                                // before the containment test, matching how single-continuum
                                // windows are checked in the filtering step.
                                Frequency fLSB = sourceVelocity.reverseShift(spectralWindow.getRestFrequencyLSB());
                                // the image sideband is the one opposite to the sideband containing the line
                                SpectralSpec.SideBand sideBandOfLine = FrequencyRange.fastCentredOn(fLSB,effectiveBandwidth).contains(lineFrequency) ? SpectralSpec.SideBand.USB : SpectralSpec.SideBand.LSB;
                                spectralWindow.addSpectralLine(sideBandOfLine, line.transposeLineToImageSSW(sourceVelocity,spectralSpec.getLO1Frequency())); // Add a copy of the line to the image sideband
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Association and pruning run first, so the image-sideband pass sees the lines left after
     * them; the flag here also requires Walsh switching, which keeps the precondition of
     * transferSingleContinuumRestLineToImageSSW from throwing.
     */
    void performRestLinePostProcessing(@NonNull ScienceGoal clusteredSG, @NonNull SchedBlock sb) {
        addRestLinesToSBSpectralWindows(clusteredSG,sb);
        SpectralSetupParameters spectralSetupParameters = clusteredSG.getSpectralSetupParameters();
        boolean isSingleContinuum90DWS = spectralSetupParameters.isSingleContinuum() && spectralSetupParameters.isWalshSwitching();
        if (isSingleContinuum90DWS) {
            transferSingleContinuumRestLineToImageSSW(clusteredSG,sb);
        }
    }
}
