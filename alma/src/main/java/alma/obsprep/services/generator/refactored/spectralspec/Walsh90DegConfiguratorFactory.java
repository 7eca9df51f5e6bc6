package alma.obsprep.services.generator.refactored.spectralspec;

import alma.obsprep.bo.annotations.SpectralWindowI;
import alma.obsprep.bo.schedblock.AbstractBaseBandConfig;
import alma.obsprep.bo.schedblock.AbstractCorrelatorConfiguration;
import alma.obsprep.bo.schedblock.CalibratorParameters;
import alma.obsprep.bo.schedblock.ScienceParameters;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.valuetypes.Time;

import lombok.NonNull;

/**
 * Sets up SBs observed with 90-degree Walsh switching, which separates the side bands of a
 * double-side-band receiver by switching the phase of LO1 over each correlator integration:
 * scans and subscans must hold whole integrations of the correlator.
 */
public final class Walsh90DegConfiguratorFactory {

    public interface Walsh90DegSpectralSpecConfigurator {
        /** Calibration scans of the target last whole integrations. */
        void configureObservingParameters(Target target, SBGenerationContext context);

        /** The representative window is placed on the side band that holds its sky frequency. */
        void setupRepresentativeWindows(SBGenerationContext context, SpectralSpec spectralSpec);

        /** Subscans on the target's field source last whole integrations. */
        void configureFieldSource(Target target, SBGenerationContext context);
    }

    /** @return a configurator for the integrations of the correlator configuration */
    public static Walsh90DegSpectralSpecConfigurator getConfigurator(@NonNull AbstractCorrelatorConfiguration correlatorConfiguration) {
        // The integration is read once here, so later changes to the correlator's integration do
        // not reach this configurator.
        double integrationSecs = correlatorConfiguration.getIntegrationDuration().getSecs();
        CorrelatorExpert expert = new CorrelatorExpert();
        return new Walsh90DegSpectralSpecConfigurator() {
            @Override
            public void configureObservingParameters(Target target, SBGenerationContext context) {
                for (CalibratorParameters parameters : target.getCalibratorParameters()) {
                    // Calibrator default integration times are rounded to whole integrations, at
                    // least one, with no cap.
                    parameters.setDefaultIntegrationTime(Time.createTimeSec(expert.calcSubscanDuration(parameters.getDefaultIntegrationTime().getSecs(), integrationSecs, null)));
                }
            }

            @Override
            public void setupRepresentativeWindows(SBGenerationContext context, SpectralSpec spectralSpec) {
                for (AbstractBaseBandConfig baseBandConfig : spectralSpec.getBaseBandConfig()) {
                    for (SpectralWindowI window : baseBandConfig.getSpectralWindow()) {
                        if (window.isRepresentativeWindow()) {
                            // Only representative windows are updated, against the spec's source
                            // velocity.
                            window.updateSideband(spectralSpec.getSourceVelocity());
                        }
                    }
                }
            }

            @Override
            public void configureFieldSource(Target target, SBGenerationContext context) {
                for (ScienceParameters parameters : target.getScienceParametersList()) {
                    parameters.setSubScanDuration(Time.createTimeSec(expert.calcSubscanDuration(parameters.getSubScanDuration().getSecs(), integrationSecs, null)));
                }
            }
        };
    }

    /**
     * Not instantiable; use getConfigurator.
     */
    private Walsh90DegConfiguratorFactory() {
    }
}
