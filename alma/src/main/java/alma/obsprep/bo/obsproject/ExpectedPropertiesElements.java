package alma.obsprep.bo.obsproject;

import alma.valuetypes.Frequency;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The expected properties of a goal's sources consolidated over its targets: the highest
 * dynamic ranges the images must reach, continuum (imaging) and line (spectral), with the
 * targets that ask for them and the bandwidth of the spectral one.
 */
@Getter
@AllArgsConstructor(access = lombok.AccessLevel.PACKAGE)
public class ExpectedPropertiesElements {

    /**
     * Both ranges are 0 when no target has an expected flux and a reached sensitivity. The targets
     * are null only when the goal had no targets to consolidate.
     */
    private final double imagingDynamicRange;
    private final TargetParameters targetUsedForImagingDynamicRange;
    private final double spectralDynamicRange;
    private final TargetParameters targetUsedForSpectralDynamicRange;
    private final Frequency bandwidthForSpectralDynamicRange;
}
