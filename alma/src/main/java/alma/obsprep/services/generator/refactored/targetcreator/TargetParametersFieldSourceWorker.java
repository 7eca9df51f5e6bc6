package alma.obsprep.services.generator.refactored.targetcreator;

import alma.obsprep.bo.enumerations.Antenna;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.schedblock.FieldPattern;
import alma.obsprep.bo.schedblock.FieldSource;
import alma.obsprep.bo.schedblock.PointingPattern;
import alma.obsprep.bo.schedblock.RectanglePattern;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.experts.MinBoundingBoxExpert;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.SkyCoordinates;

import lombok.NonNull;

/**
 * Creates the field source of an SB target: where the source is, the pattern the SB's array covers
 * it with, and the reference position of its atmospheric calibration (for total power, the off
 * position of the raster).
 */
public class TargetParametersFieldSourceWorker {

    private TargetParametersFieldSourceWorker() {
    }

    /**
     * @param targetParameters the science source, or null for a calibrator, observed in one pointing
     */
    public static FieldSource createFieldSource(@NonNull String sourceName, TargetParameters targetParameters,
                                                @NonNull SpectralSpec spectralSpec, @NonNull RequestedArray array) {
        FieldSource fieldSource = new FieldSource();
        fieldSource.setSourceName(sourceName);
        PointingPattern pointings = new PointingPattern();
        // The pattern stays this pointing pattern except in the total-power case. The 7 m mosaic
        // helper fills these pointings in place.
        FieldPattern pattern = pointings;
        // A calibrator gets one zero-offset pointing and no target centre. It is then treated as
        // non-science when its reference position is chosen.
        if (targetParameters == null) {
            pointings.addPhaseCenterCoordinates(SkyCoordinates.createOffsetCoordinates());
        } else {
            fieldSource.setTargetCenter(targetParameters.getSourceCoordinates());
            fieldSource.setSolarSystemObject(targetParameters.getSolarSystemObject());
            if (array == RequestedArray.TP) {
                pattern = getRaster(targetParameters, spectralSpec);
            } else if (array == RequestedArray.SEVEN_M && targetParameters.getIsMosaic()) {
                ACACustomMosaicPointingCalculator.setupMinBoundingBoxACA7mPointingPattern(targetParameters, pointings, spectralSpec);
            } else {
                for (SkyCoordinates offset : targetParameters.getPointingPattern().getPhaseCenterCoordinates()) {
                    pointings.addPhaseCenterCoordinates(offset.deepCopy());
                }
                // An empty pointing pattern still yields one pointing at the centre, which then
                // counts as single pointing for the reference position.
                if (pointings.getNumberOfPointings() == 0) {
                    pointings.addPhaseCenterCoordinates(SkyCoordinates.createOffsetCoordinates());
                }
                pointings.setIsMosaic(targetParameters.getIsMosaic());
            }
        }
        fieldSource.setFieldPattern(pattern);
        // The reference must be built after setFieldPattern, because it reads this field source's
        // pattern type and pointings.
        fieldSource.addReference(FieldSourceWorkers.builder().spectralSpec(spectralSpec).fieldSource(fieldSource)
                .isScienceTarget(targetParameters != null).build().getAtmosphericReferencePosition());
        return fieldSource;
    }

    /**
     * The total-power raster: the rectangle around the target's pointings widened by a 12 m main
     * beam at the lowest frequency, as the 7 m pattern is, in rows a Nyquist step of the 12 m dish
     * (lambda / 2D) apart.
     */
    private static RectanglePattern getRaster(TargetParameters targetParameters, SpectralSpec spectralSpec) {
        Frequency lowest;
        try {
            lowest = spectralSpec.getFilteredSpectralWindow(SpectralSpec.FilteringCriteria.LOWESTFREQUENCY);
        } catch (SpectralSpec.IncompleteCorrelatorSetupFoundException e) {
            throw new WizardSBGenerationException(e);
        }
        RectanglePattern raster = new RectanglePattern();
        // Only the latitude length is set here. getRasterReferencePosition places the off position
        // this same length away in longitude.
        raster.setLatitudeLength(MinBoundingBoxExpert.getBoundingRectangle(targetParameters).getLatitudeLength()
                .plus(Antenna.ANTENNA_12M.getBeamSize(lowest)));
        // For example, at 100 GHz with a 12 m diameter: 0.003 m / 24 m = 1.25e-4 rad, about 25.8
        // arcsec.
        raster.setOrthogonalStep(Angle.createAngle(lowest.getWavelengthM() / (2 * Antenna.ANTENNA_12M.getDiameter()), Angle.UNIT_RAD));
        return raster;
    }
}
