/*
 * Declares the data rate and volume queries for a science goal's observations: per base band, per
 * spectral spec, the peak, the time-weighted average and the total volume.
 */
package alma.obsprep.services.etc;

import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.valuetypes.DataRate;
import alma.valuetypes.StorageVolume;

import java.util.List;
import java.util.Map;

/**
 * The data rates and volume of a science goal's observations.
 */
public interface Phase1DataRateCalculatorInterface {

    /**
     * Gives one entry for each spectral spec, holding that spec's base-band rates for the whole
     * array.
     */
    List<Phase1DataRateCalculator.SpectralSpecDataRate> getInstantaneousBaseBandBasedDataRates(RequestedArray array)
            throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException;

    DataRate getAverageDataRate(Array array) throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException;

    Map<SpectralSpec, DataRate> getInstantaneousSpectralSpecBasedDataRates(RequestedArray array)
            throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException;

    /**
     * forFirstVisitOnly limits the search to the first SB of the array.
     */
    DataRate getPeakDataRate(Array array, boolean forFirstVisitOnly)
            throws Phase1DataRateCalculator.UnableToDetermineInstantaneousDataRateException;

    StorageVolume getDataVolume(Array array) throws InvalidObsProgramParametersException;
}
