/*
 * Works out atmospheric reference settings for a field source, given a spectral spec and a
 * science-target flag supplied through the Lombok builder. getAtmosphericReferencePosition fills a
 * Reference with fixed cycle and integration times, a subscan duration from the correlator expert,
 * and coordinates chosen by getReferencePosition. That selector picks a helper from the
 * science-target flag, the solar and non-sidereal flags, the field pattern type and the pointing
 * count. Most helpers look up a band-specific horizon offset in AlmaCapabilities and fall back to
 * the default offset, which in turn falls back to a fixed 2 arcmin. The mosaic case instead
 * returns an ICRS position: the geometric mean of the pointings, shifted in longitude by half
 * their largest separation plus a band-dependent margin.
 */
package alma.obsprep.services.generator.refactored.targetcreator;

import alma.hla.runtime.obsprep.util.Log;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.observatorycharacteristics.capabilities.OTConfigurationHelper;
import alma.observatorycharacteristics.configuration.ReferencePositionOffset;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.FieldPattern;
import alma.obsprep.bo.schedblock.FieldSource;
import alma.obsprep.bo.schedblock.PointingPattern;
import alma.obsprep.bo.schedblock.RectanglePattern;
import alma.obsprep.bo.schedblock.Reference;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.etc.ClusterGeometricMeanCalculator;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.util.astro.SkyPoint;
import alma.valuetypes.Angle;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Time;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import jsky.coords.WorldCoords;

import lombok.Builder;
import lombok.NonNull;

/**
 * Analysis of FieldSource and related objects
 */
@Builder
public class FieldSourceWorkers {
  @NonNull
  SpectralSpec spectralSpec;
  @NonNull
  FieldSource fieldSource;
  /**
   * The builder leaves this true unless it is set explicitly.
   */
  @Builder.Default
  boolean isScienceTarget = true;

  /**
   * Only the rectangle pattern type counts as raster.
   */
  private static final Collection<String> RASTER_TYPES =
      Collections.unmodifiableCollection(List.of(FieldPattern.TYPE_RECTANGLE));

  /**
   * Creates a reference position, integration time, and cycle time for Atmospheric.
   */
  public Reference getAtmosphericReferencePosition() {
    Reference reference = Reference.createReference();
    // The cycle time is 100 hours and the integration time is 4 seconds.
    reference.setCycleTime(
        Time.createTime(100.0, Time.UNIT_H));
    reference.setIntegrationTime(Time.createTimeSec(4.0));
    // reference:referencePosition
    reference.setReferenceCoordinates(
        getReferencePosition(fieldSource, spectralSpec));
    // The correlator expert receives 2.0 and the correlator's integration duration in seconds,
    // plus a null third argument.
    reference.setSubScanDuration(Time.createTimeSec(
          spectralSpec.getCorrelatorExpert().calcSubscanDuration(
              2.0,
              spectralSpec.getCorrelatorConfiguration().getIntegrationDuration()
                .getContentInUnits(Time.UNIT_S),
              null)));
    return reference;
  }

  /**
   * Calculates correct reference position for an observation.
   */
  /*
   * 1.  If not a ScienceTarget
   *        1. If single pointing then single pointing reference position
   *        2. Otherwise default reference position
   *
   * 2.  If ScienceTarget
   *        1. If solar then solar reference position
   *        2. If nonsidereal and not solar then non-sidereal reference position
   *        3. If raster type then raster reference position
   *        4. If single pointing type then single pointing ref position
   *        5. Else mosaic specific ref position
   */
  private SkyCoordinates getReferencePosition(@NonNull FieldSource fieldSource, SpectralSpec spectralSpec) {
    SkyCoordinates fieldRefPos;

    final String fieldPatternType = fieldSource.getFieldPatternType();
    // A pattern counts as a single pointing only when it is a PointingPattern holding exactly one
    // pointing; zero or several pointings fall through to the other cases.
    boolean fieldPatternTypeRaster = RASTER_TYPES.contains(fieldPatternType);
    boolean fieldPatternTypePointing = false;
    if (fieldSource.getFieldPattern() instanceof PointingPattern fieldPatternWithPointings) {
      fieldPatternTypePointing =
          fieldPatternWithPointings.getNumberOfPointings() == 1;
    }
    // It is not a ScienceTarget
    if (!isScienceTarget) {
      if (fieldPatternTypePointing) {
        fieldRefPos = getSinglePointingReferencePosition(spectralSpec);
      } else {
        fieldRefPos = getDefaultReferencePosition(spectralSpec.getReceiverBand().getNumber());
      }
      return fieldRefPos;
    }
    boolean nonSiderealMotion = fieldSource.getNonSiderealMotion();
    boolean isSolarSource = fieldSource.isSolar();

    int band = spectralSpec.getReceiverBand().getNumber();
    // Solar is checked first, so a solar source that is also non-sidereal gets the solar position.
    if (isSolarSource) {
      fieldRefPos = getSolarReferencePosition(band);
    } else if (nonSiderealMotion) {
      try {
        fieldRefPos = getNonSiderealReferencePosition(band, fieldSource.getSolarSystemObject());
      } catch (OTConfigurationHelper.UnableToMapSiderealObjectException e) {
        Log.logger(FieldSourceWorkers.class).fine(
            "Unable to find XML reference position for " + fieldSource.getSolarSystemObject()+" at band "+band);
        fieldRefPos = getDefaultReferencePosition(band);
      }
    } else if (fieldPatternTypeRaster) {
      fieldRefPos = getRasterReferencePosition(fieldSource);
    } else if (fieldPatternTypePointing) {
      fieldRefPos = getSinglePointingReferencePosition(spectralSpec);
    } else {
      fieldRefPos = getMosaicSpecificReferencePosition(fieldSource, band);
    }
    return fieldRefPos;
  }

  private SkyCoordinates getNonSiderealReferencePosition(int band, @NonNull String solarSystemObject)
      throws OTConfigurationHelper.UnableToMapSiderealObjectException {
    AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
    SkyCoordinates refPos = SkyCoordinates.createOffsetCoordinates();
    refPos.setSystem(SkyCoordinates.SYSTEM_HORIZON);
    // A missing offset for a mapped object takes a second fallback, the default band offset, this
    // time with a warning.
    try {
      final AlmaCapabilities.ReferenceOffset referenceOffset = capabilities
          .getNonSiderealInterferometricReferenceOffset(ReferencePositionOffset.NON_SIDEREAL, solarSystemObject, band);
      refPos.setCoordinates(referenceOffset.latitude(), referenceOffset.longitude());
    } catch (AlmaCapabilities.UnableToFindOffsetException e) {
      refPos = getDefaultReferencePosition(band);
      Log.logger(FieldSourceWorkers.class).warning(
          "Cannot find reference position for non-sidereal source with B"
              + band);
    }
    return refPos;
  }

  /**
   * Gets reference position for the case of a ScienceTarget mosaic.
   */
  public static SkyCoordinates getMosaicSpecificReferencePosition(@NonNull FieldSource fieldSource, int band) {
    // Only PointingPattern fields are handled; any other pattern type throws
    // WizardSBGenerationException.
    if (fieldSource.getFieldPattern() instanceof PointingPattern pointingPattern) {
      if (Log.logger(FieldSourceWorkers.class).finer()) {
        // At finer level, each absolute pointing position is printed to standard output rather
        // than to the logger.
        Stream.of(pointingPattern.getPhaseCenterCoordinates())
            .map(pointCoord -> pointCoord.getAbsoluteCoordinates(fieldSource.getTargetCenter()))
            .forEach(System.out::println);

      }

      // Each pointing is resolved against the target center and kept as an ICRS-degree point with
      // no name.
      List<ScienceGoal.SourcePoint> sourcePoints = Stream.of(
              pointingPattern.getPhaseCenterCoordinates())
          .map(
              pointCoord ->
                  new ScienceGoal.SourcePoint(
                      null,
                      pointCoord.getAbsoluteCoordinates(fieldSource.getTargetCenter()).
                          getAbsoluteSkyPointInICRSDeg()))
          .toList();

      SkyCoordinates meanGeometricCoords =
          new ClusterGeometricMeanCalculator().
              getMeanGeometricCoordinates(sourcePoints);

      // Half the maximum angular separation plus an additional offset:
      // 10 arcmin for receiver bands 1 to 3, 2 arcmin otherwise
      Angle referenceOffsetAngle =
          getMaxAngularSeparation(sourcePoints).
              divide(2.0);
      referenceOffsetAngle = referenceOffsetAngle
          .plus(Angle.createAngle(
              (band >= 1
                  && band <= 3 ? 10.0
                  : 2.0),
              Angle.UNIT_ARCMIN));
      // The offset is added straight to the mean longitude in arcminutes.
      Longitude fixedLongitude = (Longitude) meanGeometricCoords.getLongitude()
          .plus(Longitude.createLongitude(referenceOffsetAngle.getArcmin(), Longitude.UNIT_ARCMIN));
      // Values above 360 degrees wrap with a modulo, so 361.5 becomes 1.5; exactly 360 is left
      // unchanged.
      if (fixedLongitude.getDegs() > 360.0) {
        fixedLongitude.setContentAndUnit((fixedLongitude.getDegs() % 360.0),
            Longitude.UNIT_DEG);
      }
      meanGeometricCoords.setLongitude(fixedLongitude);
      // The result is an absolute ICRS position, unlike the horizon offsets returned by the other
      // helpers.
      meanGeometricCoords.setSystem(SkyCoordinates.SYSTEM_ICRS);
      return meanGeometricCoords;
    } else {
      throw new WizardSBGenerationException("Field source should be pointing pattern");
    }
  }

  /**
   * @return the max offset between two source points.
   */
  public static Angle getMaxAngularSeparation(@NonNull List<ScienceGoal.SourcePoint> sourcePoints) {
    // Each ordered pair is compared, so every pair is measured twice. Equal points are skipped, so
    // a one-point list leaves maxSep null and reaches the exception below.
    if (sourcePoints.isEmpty()) {
      throw new WizardSBGenerationException("sourcePoints is empty");
    }
    Angle maxSep = null;
    for (ScienceGoal.SourcePoint point1 : sourcePoints) {
      SkyPoint jsCoords1 = point1.getSkyPoint();
      for (ScienceGoal.SourcePoint point2 : sourcePoints) {
        if (point1.equals(point2)) {
          continue;
        }
        SkyPoint jsCoords2 = point2.getSkyPoint();
        // WorldCoords.dist returns the result in arcminutes
        double distArcMinute =
            WorldCoords.dist(
                jsCoords1.getX(),
                jsCoords1.getY(),
                jsCoords2.getX(),
                jsCoords2.getY());
        // Dividing arcminutes by 60 gives degrees; for example, 30 arcmin becomes 0.5 degrees.
        Angle distAngle =
            Angle.createAngleDegs(distArcMinute / 60.0);
        if (maxSep == null || maxSep.isLessThan(distAngle)) {
          maxSep = distAngle;
        }
      }
    }
    if (maxSep == null) {
      throw new WizardSBGenerationException("Unable to calculate the largest separation");
    }
    return maxSep;
  }

  /**
   * Looks up the solar offset for the band and falls back to the default offset with a warning.
   */
  private SkyCoordinates getSolarReferencePosition(int band) {
    AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
    SkyCoordinates refPos = SkyCoordinates.createOffsetCoordinates();
    refPos.setSystem(SkyCoordinates.SYSTEM_HORIZON);
    try {
      AlmaCapabilities.ReferenceOffset referenceOffset = capabilities.getInterferometricReferenceOffset(ReferencePositionOffset.SOLAR, band
      );
      refPos.setCoordinates(referenceOffset.latitude(), referenceOffset.longitude());
    } catch (AlmaCapabilities.UnableToFindOffsetException e) {
      refPos = getDefaultReferencePosition(band);
      Log.logger(FieldSourceWorkers.class).warning(
          "Cannot find reference position for single pointing with B" + band + " for solar");
    }
    return refPos;
  }

  /**
   * Looks up the single-pointing offset for the spectral spec's band and falls back to the default
   * offset with a warning.
   */
  private SkyCoordinates getSinglePointingReferencePosition(@NonNull SpectralSpec spectralSpec) {
    int band = spectralSpec.getReceiverBand().getNumber();
    AlmaCapabilities capabilities = AlmaCapabilities.getInstance();
    SkyCoordinates refPos = SkyCoordinates.createOffsetCoordinates();
    refPos.setSystem(SkyCoordinates.SYSTEM_HORIZON);
    try {
      AlmaCapabilities.ReferenceOffset referenceOffset = capabilities.getInterferometricReferenceOffset(
          ReferencePositionOffset.SINGLE_POINTING, band);
      refPos.setCoordinates(referenceOffset.latitude(), referenceOffset.longitude());
    } catch (AlmaCapabilities.UnableToFindOffsetException e) {
      refPos = getDefaultReferencePosition(band);
      Log.logger(FieldSourceWorkers.class).warning(
          "Cannot find reference position for single pointing with B" + band);
    }
    return refPos;
  }

  /**
   * Calculates reference position for Raster field source type.
   */
  private SkyCoordinates getRasterReferencePosition(@NonNull FieldSource fieldSource) {
    // The offset is purely in longitude and equals the rectangle's latitude length in arcsec, with
    // zero latitude. The cast throws ClassCastException if a rectangle-type field pattern is not a
    // RectanglePattern.
    Longitude longitude = Longitude.createLongitude(
        ((RectanglePattern) fieldSource.getFieldPattern()).getLatitudeLength()
            .deepCopy().getContentInUnits(Angle.UNIT_ARCSEC),
        Angle.UNIT_ARCSEC);
    SkyCoordinates refPos = SkyCoordinates.createOffsetCoordinates();
    refPos.setSystem(SkyCoordinates.SYSTEM_HORIZON);
    refPos.setLatitude(Latitude.createLatitude(0.0, Angle.UNIT_ARCMIN));
    refPos.setLongitude(longitude);
    return refPos;
  }

  /**
   * If the default offset is also missing for the band, a fixed offset of 2 arcmin in longitude
   * and 0 in latitude is returned, so this method always yields coordinates.
   */
  private SkyCoordinates getDefaultReferencePosition(int band) {
    AlmaCapabilities capabilities = AlmaCapabilities.getInstance();

    SkyCoordinates skyCoords = SkyCoordinates.createOffsetCoordinates();
    skyCoords.setSystem(SkyCoordinates.SYSTEM_HORIZON);
    try {
      AlmaCapabilities.ReferenceOffset referenceOffset =
          capabilities
              .getInterferometricReferenceOffset(
                  ReferencePositionOffset.DEFAULT, band);
      skyCoords.setLatitude(referenceOffset.latitude());
      skyCoords.setLongitude(referenceOffset.longitude());
    } catch (AlmaCapabilities.UnableToFindOffsetException e) {
      Log.logger(FieldSourceWorkers.class).warning(
          "Unable to find default reference offset position for rxb " + band);
      skyCoords.setLongitude(Longitude.createLongitude(2.0, Angle.UNIT_ARCMIN));
      skyCoords.setLatitude(Latitude.createLatitude(0.0, Angle.UNIT_ARCMIN));
    }
    return skyCoords;
  }

}
