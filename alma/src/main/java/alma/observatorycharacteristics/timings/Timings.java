/*
 * Binds the correlator timing entries of the SB timing configuration, and ObjectFactory declares
 * its Timings root element.
 */
package alma.observatorycharacteristics.timings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;

/**
 * The SB timing configuration, &lt;Telescope&gt;SBTimingConfiguration.xml.
 */
@Getter
@XmlAccessorType(XmlAccessType.FIELD)
public class Timings {
    /**
     * Stays empty when the file lists no entry.
     */
    private List<CorrelatorTimings> correlatorTimings = new ArrayList<>();
}
