/*
 * Describes a base band as a frequency range, giving its specification and configuration, total
 * bandwidth, center frequencies, index within the pair, name, and instantaneous data rate.
 */
package alma.obsprep.bo.annotations;

import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.AbstractSpectralWindow;
import alma.obsprep.bo.schedblock.BaseBandSpecification;
import alma.obsprep.util.Range;
import alma.valuetypes.DataRate;
import alma.valuetypes.Frequency;

import java.util.Formatter;

public interface BaseBand extends Range<Frequency> {

    BaseBandSpecification getBaseBandSpecification();

    AbstractBaseBandConfig getBaseBandConfig();

    /**
     * @return total bandwidth of base band
     */
     Frequency getBandwidth();

    Frequency getCenterFrequency();

    Frequency getCenterFrequencySky();

    /**
     * @return base band index - indicates which base band of the pair the particular instance represents
     */
    int getBaseBandIndex();

    String getBaseBandName();

    /**
     * Two accessor families exist: getSpectralWindow returns SpectralWindowI views and
     * getSingleSpectralWindow returns AbstractSpectralWindow objects, each with its own count
     * method.
     */
    SpectralWindowI[] getSpectralWindow();

    SpectralWindowI getSpectralWindow(int index);

    AbstractSpectralWindow[] getSingleSpectralWindow();

    AbstractSpectralWindow getSingleSpectralWindow(int i);

    int getSingleSpectralWindowCount();

    int getSpectralWindowCount();

    DataRate getInstantaneousDataRate();

    void refreshPairList();

    /**
     * Writes a text description of the base band to the given Formatter, using prefix as passed by
     * the caller.
     */
    void format(Formatter formatter, String prefix);
}
