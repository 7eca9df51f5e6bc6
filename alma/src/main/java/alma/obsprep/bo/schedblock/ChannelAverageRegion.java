package alma.obsprep.bo.schedblock;

import alma.hla.runtime.obsprep.bo.BusinessObject;

/**
 * A run of channels of a spectral window that is averaged into one continuum value.
 */
@SuppressWarnings("serial")
public class ChannelAverageRegion extends BusinessObject {
}
