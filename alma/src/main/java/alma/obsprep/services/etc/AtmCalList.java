/*
 * Sums the atmospheric calibrations of several SBs, each SB's count already multiplied by its
 * executions, and turns the sum into time. Entries are kept in the order they are added.
 */
package alma.obsprep.services.etc;

import alma.obsprep.services.calibration.CalObsProperties;
import alma.valuetypes.Time;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * The atmospheric calibrations counted over a set of SBs.
 */
public class AtmCalList {
    private final List<AtmCalsForSB> atmCalsPerSB = new ArrayList<>();

    public void add(@NonNull AtmCalsForSB atmCalsForSB) {
        atmCalsPerSB.add(atmCalsForSB);
    }

    public long getTotalNumberOfAtmCals() {
        return atmCalsPerSB.stream().mapToLong(AtmCalsForSB::getTotalNumberOfAtmCals).sum();
    }

    public Time getTotalAmountOfTimeForAtmCals() {
        // The total time is the single calibration time from CalObsProperties times the summed
        // count. For example, counts of 4 and 6 give 10 times that time.
        return CalObsProperties.getInstance().getAtmosphericCalTime().multiply(getTotalNumberOfAtmCals());
    }
}
