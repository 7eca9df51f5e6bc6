package alma.obsprep.ot.scripting.bindings;

import javax.xml.bind.annotation.XmlEnum;

/** The calibration intent of the targets an offset applies to. */
@XmlEnum
public enum IntentType {
    /**
     * XML text must match these constant names exactly, including case.
     */
    AMPLITUDE,
    BANDPASS,
    PHASE
}
