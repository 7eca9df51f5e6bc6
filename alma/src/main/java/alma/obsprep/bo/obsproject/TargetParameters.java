package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.schedblock.PointingPattern;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.targetcreator.ACACustomMosaicPointingCalculator;
import alma.valuetypes.Frequency;
import alma.valuetypes.Sensitivity;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Velocity;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * A source of a science goal: where it is, how fast it moves, and the pointings that cover it.
 * A source with no pointing added is a single field on the source.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class TargetParameters extends BusinessObject {

    private String sourceName;
    /** Absolute coordinates of the source, also the centre of its pointing pattern. */
    private SkyCoordinates sourceCoordinates;
    /**
     * Defaults to 0 km/s.
     */
    private Velocity sourceVelocity = Velocity.createVelocity(0, Velocity.UNIT_KM_PER_S);
    /** The solar-system object the source is (such as "Sun"), or null for a sidereal source. */
    private String solarSystemObject;
    /** The expected peak fluxes of the continuum and of the brightest line, or null when unknown. */
    private Sensitivity expectedPeakFlux;
    private Sensitivity expectedPeakLineFlux;
    /** The expected width of that line, or null when unknown. */
    private Frequency expectedLineWidth;
    /**
     * The pattern is made and adopted with the target and has no setter, so only its contents
     * change.
     */
    @Setter(lombok.AccessLevel.NONE)
    private PointingPattern pointingPattern = adopt(new PointingPattern());

    public SkyCoordinates getFieldCenterCoordinates() {
        return sourceCoordinates;
    }

    /**
     * @return the number of pointings the array observes: the 7 m array covers a mosaic of a goal
     * with a pattern of its own, every other array the phase centres the user gave
     */
    public int getNumberOfPointings(@NonNull Array array) {
        // Applies only to the 7 m array, to a mosaic (more than one phase centre) and to a target
        // whose parent is a ScienceGoal. The pattern is built afresh on each call and is not
        // stored.
        if (array == Array.ARRAY_7M && getIsMosaic() && getParent() instanceof ScienceGoal goal) {
            PointingPattern pattern7m = new PointingPattern();
            try {
                ACACustomMosaicPointingCalculator.setupMinBoundingBoxACA7mPointingPattern(this, pattern7m, goal.getSpectralSetupParameters());
            } catch (SpectralSetupParameters.CannotDetermineLowestFrequencyException e) {
                // The method declares no checked exception, so the checked one is wrapped.
                throw new WizardSBGenerationException(e);
            }
            return pattern7m.getNumberOfPointings();
        }
        // A pattern with no phase centre is one pointing: the single field on the source.
        return Math.max(1, pointingPattern.getPhaseCenterCoordinatesCount());
    }

    public boolean getIsMosaic() {
        // A single phase centre is not a mosaic.
        return pointingPattern.getPhaseCenterCoordinatesCount() > 1;
    }

    /** @return a detached copy of the target whose source coordinates are in ICRS */
    public static TargetParameters getPointingSourceInICRS(@NonNull TargetParameters targetParameters) {
        // The copy has no parent. Peak fluxes and line width are not copied.
        TargetParameters copy = new TargetParameters();
        copy.sourceName = targetParameters.sourceName;
        copy.sourceCoordinates = targetParameters.sourceCoordinates.getICRSSkyCoordinates();
        copy.sourceVelocity = targetParameters.sourceVelocity.deepCopy();
        copy.solarSystemObject = targetParameters.solarSystemObject;
        for (SkyCoordinates offset : targetParameters.pointingPattern.getPhaseCenterCoordinates()) {
            // Offsets are deep-copied so the copy shares no coordinates with the original.
            copy.pointingPattern.addPhaseCenterCoordinates(offset.deepCopy());
        }
        return copy;
    }
}
