package alma.obsprep.bo.obsproject;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * A spectral window as the science goal asks for it; SchedBlock windows are made from it.
 */
@SuppressWarnings("serial")
public class ScienceSpectralWindow extends BusinessObject {
}
