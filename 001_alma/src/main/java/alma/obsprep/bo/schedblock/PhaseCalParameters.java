package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class PhaseCalParameters extends CalibratorParameters {
}
