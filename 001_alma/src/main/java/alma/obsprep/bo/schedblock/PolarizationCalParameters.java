package alma.obsprep.bo.schedblock;

@SuppressWarnings("serial")
public class PolarizationCalParameters extends CalibratorParameters {
}
