/*
 * Builds a 7m-array mosaic pointing pattern for a custom-mosaic target and appends it to the
 * caller's PointingPattern, which is changed in place. Both entry points first find a lowest
 * frequency, from the spectral setup parameters or from the spectral spec's lowest-frequency
 * window, and pass it to getACA7mPointingPattern. That method widens the 12m minimum bounding
 * rectangle by one 12m beam and sets a 7m Nyquist spacing. It then lets RectangleMosaic lay out
 * the pointings and copies them into the caller's pattern. Finally,
 * eliminateRedundant7mPointingsFromPointingPattern drops every 7m pointing that lies farther than
 * half a 7m beam from all of the target's 12m pointings.
 */
package alma.obsprep.services.generator.refactored.targetcreator;

import alma.hla.runtime.obsprep.util.Log;
import alma.obsprep.bo.enumerations.Antenna;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.Rectangle;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.schedblock.PointingPattern;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.ot.editors.spatialvisual.RectangleMosaic;
import alma.obsprep.services.experts.MinBoundingBoxExpert;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.util.astro.SkyPoint;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.UserAngle;

import java.util.ArrayList;
import java.util.List;

import jsky.coords.WorldCoords;

import lombok.NonNull;

/**
 * THis class implements methods calculating custom pointings for the ACA 7m array
 */
public class ACACustomMosaicPointingCalculator {
  /**
   * Only static methods are offered, so instances cannot be created.
   */
  private ACACustomMosaicPointingCalculator() {}

  /**
   * Set up the 7m pointing pattern based on the min bounding box, using the lowest central
   * frequency of the spectral setup parameters.
   */
  public static void setupMinBoundingBoxACA7mPointingPattern(
      @NonNull TargetParameters targetParameters,
      @NonNull PointingPattern pointingPattern7m,
      @NonNull SpectralSetupParameters spectralSetupParameters)
      throws SpectralSetupParameters.CannotDetermineLowestFrequencyException {
    // CannotDetermineLowestFrequencyException reaches the caller unchanged, unlike the
    // SpectralSpec overload, which wraps its failure.
    getACA7mPointingPattern(
        targetParameters,
        pointingPattern7m,
        spectralSetupParameters.getLowestCentralFrequency());
  }

  /**
   * Set up the 7m pointing pattern based on the min bounding box, using the lowest frequency
   * spectral window of the spectral spec.
   */
  static void setupMinBoundingBoxACA7mPointingPattern(
      @NonNull TargetParameters targetParameters,
      @NonNull PointingPattern pointingPattern7m,
      @NonNull SpectralSpec spectralSpec) {
    Frequency lowestSPWCentralFrequency;
    try {
      // The checked correlator-setup exception is rethrown as WizardSBGenerationException, which
      // this method does not need to declare.
      lowestSPWCentralFrequency =
          spectralSpec.getFilteredSpectralWindow(
              SpectralSpec.FilteringCriteria.LOWESTFREQUENCY);
    } catch (SpectralSpec.IncompleteCorrelatorSetupFoundException e) {
      throw new WizardSBGenerationException(e);
    }
    assert lowestSPWCentralFrequency != null;
    getACA7mPointingPattern(
        targetParameters,
        pointingPattern7m,
        lowestSPWCentralFrequency);
  }

  /**
   * Generate the 7m ACA pointing pattern
   */
  private static void getACA7mPointingPattern(
      @NonNull TargetParameters targetParameters,
      @NonNull PointingPattern pointingPattern7m,
      @NonNull Frequency lowestSPWCentralFrequency) {
    // Only mosaic targets are accepted; any other target fails here before the bounding rectangle
    // is computed.
    if (!targetParameters.getIsMosaic()) {
      throw new IllegalArgumentException("The target parameters are expected to be a custom mosaic");
    }
    // This rectangle starts as the box around the 12m target and is reshaped below into the 7m
    // mosaic rectangle.
    Rectangle rec12m = MinBoundingBoxExpert.getBoundingRectangle(targetParameters);

    // Nyquist spacing
    final boolean isFineLoggable = Log.logger(SchedBlockExpert.class).fine();
    if (isFineLoggable) {
      Log.logger(SchedBlockExpert.class).fine(
          "Raw 12-m rectangle bounding points: " + rec12m);
    }
    final Angle ACANyquistAngle = Angle.createAngle();
    // The Nyquist spacing is lambda/D in radians, converted to arcsec and divided by sqrt(3). For
    // example, at a 3 mm wavelength with a 7 m diameter: 0.003/7 ≈ 4.29e-4 rad ≈ 88.4 arcsec, and
    // 88.4/1.732 ≈ 51.0 arcsec.
    ACANyquistAngle
        .setContent(lowestSPWCentralFrequency.getWavelengthM() / Antenna.ANTENNA_7M.getDiameter());
    ACANyquistAngle.setUnit(Angle.UNIT_RAD);
    ACANyquistAngle.convertToUnit(Angle.UNIT_ARCSEC);
    final Angle ACANyquistAngle7m = ACANyquistAngle.divide(Math.sqrt(3));
    // Tagging the angle with the 7m antenna and the frequency lets it be expressed as a fraction
    // of the main beam, which is what the fine log prints.
    final UserAngle userACANyquistAngle7m = UserAngle.createUserAngle(ACANyquistAngle7m);
    userACANyquistAngle7m.setAntenna(Antenna.ANTENNA_7M);
    userACANyquistAngle7m.setObservingFrequency(lowestSPWCentralFrequency);

    //Rectangle pattern edges
    final Angle mainBeamSize = Antenna.ANTENNA_12M.getBeamSize(lowestSPWCentralFrequency);
    // Each side grows by one full 12m beam at the lowest frequency, so a pattern that is 60 by 40
    // arcsec with a 60 arcsec beam becomes 120 by 100 arcsec.
    final Angle latLenFinal =
        rec12m.getLatitudeLength().plus(mainBeamSize);
    final Angle lonLenFinal =
        rec12m.getLongitudeLength().plus(mainBeamSize);

    // The short side takes the latitude length and the long side takes the longitude length,
    // whichever of the two is actually longer.
    rec12m.setShort(latLenFinal);
    rec12m.setLong(lonLenFinal);
    rec12m.setArray(Array.ARRAY_7M);
    rec12m.setReferenceFrequency(lowestSPWCentralFrequency);
    if (isFineLoggable) {
      Log.logger(TargetParametersFieldSourceWorker.class).fine(
          String.format(
              "Nyquist spacing for 7m at %s is %s or %s arcsec",
              lowestSPWCentralFrequency.toString(),
              userACANyquistAngle7m.getContentInUnits(UserAngle.USERUNIT_FRACTION_OF_MAIN_BEAM),
              userACANyquistAngle7m.getContentInUnits(UserAngle.USERUNIT_ARCSEC)
          ));
    }
    // Here the spacing is a fresh UserAngle built from the 7m Nyquist angle rather than that
    // object itself.
    rec12m.setSpacing(UserAngle.createUserAngle(userACANyquistAngle7m));

    //Create pointingPattern7m
    PointingPattern pointingPattern =
        new RectangleMosaic(rec12m, Antenna.ANTENNA_7M)
            .getPointingPattern(targetParameters.getFieldCenterCoordinates().getICRSSkyCoordinates());
    // An empty generated pattern gets one default offset coordinate, so the 7m pattern never
    // starts out empty.
    if (pointingPattern.getPhaseCenterCoordinatesCount() == 0) {
      pointingPattern.addPhaseCenterCoordinates(
          SkyCoordinates.createOffsetCoordinates());
    }
    // Pointings are appended; whatever pointingPattern7m already held stays and also goes through
    // the pruning below.
    for (SkyCoordinates coordinates : pointingPattern.getPhaseCenterCoordinates()) {
      pointingPattern7m.addPhaseCenterCoordinates(coordinates);
    }
    // This always sets true, because non-mosaic targets were rejected above.
    pointingPattern7m.setIsMosaic(targetParameters.getIsMosaic());
    eliminateRedundant7mPointingsFromPointingPattern(targetParameters, pointingPattern7m,
        lowestSPWCentralFrequency);
  }

  /**
   * This mode excludes redundant pointings by eliminating pointings from the
   * pointingPattern7m that are not within 1 beam width radius of any pointing
   * from the 12m array
   */
  private static void eliminateRedundant7mPointingsFromPointingPattern(
      @NonNull TargetParameters targetParameters,
      @NonNull PointingPattern pointingPattern, @NonNull Frequency lowestSPWCentralFrequency) {
    if (!targetParameters.getIsMosaic()) {
      throw new IllegalArgumentException("The target parameters should be a custom mosaic");
    }
    // One main-beam width for the 7m antenna at the lowest frequency, converted to arcsec and
    // halved, gives the radius in which a 12m pointing must lie.
    final UserAngle beamWidth7mUser =
        UserAngle.createUserAngle(1.0, UserAngle.USERUNIT_FRACTION_OF_MAIN_BEAM, lowestSPWCentralFrequency);
    beamWidth7mUser.setAntenna(Antenna.ANTENNA_7M);
    final double beamWidth7mRadius = beamWidth7mUser.getContentInUnits(UserAngle.UNIT_ARCSEC) / 2.0;
    assert beamWidth7mRadius > 0.0;

    final double maxSeparationFrom12mPointing = beamWidth7mRadius;

    final boolean isFineLoggable = Log.logger(ACACustomMosaicPointingCalculator.class).fine();
    if (isFineLoggable) {
      Log.logger(ACACustomMosaicPointingCalculator.class)
          .fine(String.format("beamWidth7mRadius=%g maxSeparationFrom12mPointing=%g",
              beamWidth7mRadius, maxSeparationFrom12mPointing));
    }
    // The 150 is only an initial capacity; the lists grow as needed.
    final List<SkyCoordinates> redundantPointingsToRemove = new ArrayList<>(150);
    final List<SkyPoint> ptsAtTargets = new ArrayList<>(150);
    for (SkyCoordinates skyCoordinates :
        targetParameters.getPointingPattern().getPhaseCenterCoordinates()) {

      // Relative 12m offsets are turned into absolute positions around the source coordinates,
      // using a deep copy rather than the stored coordinate. All positions become ICRS degrees so
      // the distance call can compare them.
      SkyCoordinates absoluteCoordinate = skyCoordinates;
      if (!absoluteCoordinate.isAbsoluteCoordinates()) {
        absoluteCoordinate = skyCoordinates.deepCopy()
            .getAbsoluteCoordinates(targetParameters.getSourceCoordinates());
      }
      ptsAtTargets.add(absoluteCoordinate.getAbsoluteSkyPointInICRSDeg());
    }
    for (SkyCoordinates pointingCoordinate7m : pointingPattern.getPhaseCenterCoordinates()) {
      boolean is12mPointingWithinRange = false;
      final List<Double> distancesTo12mPointings = new ArrayList<>(150);

      // The 7m pointing is resolved the same way as the 12m ones, and the original object is kept
      // for removal.
      SkyCoordinates absoluteCoordinate7m = pointingCoordinate7m;
      if (!absoluteCoordinate7m.isAbsoluteCoordinates()) {
        absoluteCoordinate7m = pointingCoordinate7m.deepCopy()
            .getAbsoluteCoordinates(targetParameters.getSourceCoordinates());
      }
      SkyPoint skyAs7mPoint = absoluteCoordinate7m.getAbsoluteSkyPointInICRSDeg();
      for (SkyPoint skyAtTargetPoint : ptsAtTargets) {
        // WorldCoords.dist returns arcminutes
        double distanceSeparatingPointings = WorldCoords.dist(
            skyAs7mPoint.getX(), skyAs7mPoint.getY(),
            skyAtTargetPoint.getX(), skyAtTargetPoint.getY()) * 60.0;
        if (isFineLoggable) {
          Log.logger(TargetParametersFieldSourceWorker.class)
              .fine("distanceSeparatingPointings (arcsec): " + distanceSeparatingPointings);
        }
        // The bound is inclusive: a pointing exactly one radius away is kept.
        if (distanceSeparatingPointings <= maxSeparationFrom12mPointing) {
          is12mPointingWithinRange = true;
          break; // we don't have to continue checking
        }
        distancesTo12mPointings.add(distanceSeparatingPointings);
      }
      // If the target has no 12m pointings, no 7m pointing is ever in range, so all of them are
      // removed.
      if (! is12mPointingWithinRange) {
        redundantPointingsToRemove.add(pointingCoordinate7m);
      }
    }
    // get rid of the members of the target pattern at this point
    redundantPointingsToRemove.stream().forEach(pointingPattern::removePhaseCenterCoordinates);
    if (isFineLoggable) {
      Log.logger(TargetParametersFieldSourceWorker.class)
          .fine(String.format(
              "%d pointings in the 7m pointing pattern: %d have been removed)",
              pointingPattern.getNumberOfPointings(), redundantPointingsToRemove.size()));
    }
  }
}
