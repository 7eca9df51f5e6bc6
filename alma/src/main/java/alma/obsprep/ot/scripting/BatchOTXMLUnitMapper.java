/*
 * Translates the enumerations and unit names of an actions file into the constants that the value
 * types and business objects use, and collects the calibration targets of SBs for an intent. Each
 * mapping rejects an unknown or absent input with UnitMappingErrorException, so an action can be
 * refused before anything is changed.
 */
package alma.obsprep.ot.scripting;

import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.ot.scripting.bindings.CoordinateSystemType;
import alma.obsprep.ot.scripting.bindings.CoordinateType;
import alma.obsprep.ot.scripting.bindings.IntentType;
import alma.valuetypes.Angle;
import alma.valuetypes.SkyCoordinates;

import java.util.List;
import java.util.function.Predicate;

import lombok.NonNull;

/**
 * Maps the values of an actions file onto those of the business objects.
 */
public final class BatchOTXMLUnitMapper {

    @SuppressWarnings("serial")
    public static class UnitMappingErrorException extends Exception {
        public UnitMappingErrorException(String message) {
            super(message);
        }
    }

    /** The unit in which an action's latitude and longitude are read. */
    public record AngleUnits(String latitudeUnit) {
    }

    private BatchOTXMLUnitMapper() {
    }

    /** @param unit arcsec, arcmin or deg */
    public static AngleUnits mapAngleType(String unit) throws UnitMappingErrorException {
        // String.valueOf turns a null unit into the text null, so it falls to the default case and
        // is reported like any other unknown unit instead of failing in the switch.
        return new AngleUnits(switch (String.valueOf(unit)) {
            case "arcsec" -> Angle.UNIT_ARCSEC;
            case "arcmin" -> Angle.UNIT_ARCMIN;
            case "deg" -> Angle.UNIT_DEG;
            default -> throw new UnitMappingErrorException("Unknown angle unit " + unit + ", use arcsec, arcmin or deg");
        });
    }

    public static String mapCoordinateType(@NonNull CoordinateType type) throws UnitMappingErrorException {
        return switch (type) {
            case ABSOLUTE -> SkyCoordinates.TYPE_ABSOLUTE;
            case RELATIVE -> SkyCoordinates.TYPE_OFFSET;
        };
    }

    public static String mapCoordinateSystemType(CoordinateSystemType system) throws UnitMappingErrorException {
        // A null enum would make the switch throw NullPointerException, so an absent attribute is
        // reported as a mapping error instead.
        if (system == null) {
            throw new UnitMappingErrorException("No coordinate system");
        }
        return switch (system) {
            case ICRS -> SkyCoordinates.SYSTEM_ICRS;
            case HORIZON -> SkyCoordinates.SYSTEM_HORIZON;
        };
    }

    /** @return the targets of the SBs that carry the calibration intent, in SB order */
    public static List<Target> fetchSBTargets(@NonNull IntentType intent, @NonNull List<SchedBlock> schedBlocks)
            throws UnitMappingErrorException {
        // Each intent selects the Target method that tests for its own kind of calibrator
        // parameters.
        Predicate<Target> carriesIntent = switch (intent) {
            case AMPLITUDE -> Target::hasAmplitudeCalParameters;
            case BANDPASS -> Target::hasBandpassCalParameters;
            case PHASE -> Target::hasPhaseCalParameters;
        };
        // flatMap keeps the SB order, and within an SB the order that getAllTargets gives.
        return schedBlocks.stream().flatMap(sb -> sb.getAllTargets(carriesIntent).stream()).toList();
    }
}
