package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;
import alma.valuetypes.Frequency;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A spectral window as the science goal asks for it; SchedBlock windows are made from it. Its
 * centre is a rest frequency, in the frame of the goal's sources.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class ScienceSpectralWindow extends BusinessObject {

    /**
     * The centre is a rest frequency in the sources' frame, not a sky frequency.
     */
    private Frequency centerFrequency;
    private Frequency bandWidth;
    private Frequency spectralResolution;
    /** The window whose centre is the goal's representative frequency. */
    private boolean representativeWindow;
    /** The id of the catalogue line the window is centred on, or null. */
    private Integer splatalogId;
    /**
     * There are no Lombok accessors, so the list is read only through the array copy and grows
     * only through the add method; it is never replaced.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private final List<ExpectedSpectralLine> expectedSpectralLines = new ArrayList<>();

    /**
     * Returns a new array on each call, so changing the array does not change the window's lines.
     */
    public ExpectedSpectralLine[] getExpectedSpectralLine() {
        return expectedSpectralLines.toArray(new ExpectedSpectralLine[0]);
    }

    public void addExpectedSpectralLine(ExpectedSpectralLine line) {
        expectedSpectralLines.add(adopt(line));
    }

    public boolean hasSplatalogId() {
        return splatalogId != null;
    }

    /**
     * The correlator's time division mode (TDM) gives 128 channels over 2 GHz, 15.625 MHz apart;
     * a coarser resolution asked is observed in TDM, a finer one in frequency division mode.
     */
    public boolean isModeFilterTDM() {
        // An unset resolution counts as not TDM; exactly 15.625 MHz counts as TDM.
        return spectralResolution != null && spectralResolution.getContentInMHz() >= 15.625;
    }
}
