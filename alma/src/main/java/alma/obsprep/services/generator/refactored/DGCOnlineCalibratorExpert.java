/*
 * Decides whether a science goal gets a DGC observing strategy, band-to-band (DGCBandToBand) or
 * bandwidth switching (DGCBandwidthSwitching), by checking setup preconditions, forced settings,
 * the array configuration and the brightness of the best nearby calibrator in the online ALMA
 * calibrator catalogue. isB2BScheduled and isBWSWScheduled lead to the requirement checks, which
 * search the catalogue around the cluster's geometric mean, extrapolate each source's flux to a
 * reference frequency with a spectral index and a time decay, and compare it with s_antenna from
 * SingleFieldScienceGoalModel. The ratio Q of calibrator flux to s_antenna picks the outcome.
 * isBWSWRequirementsMet runs the B2B check first. Outcomes and catalogue results are kept in
 * static JCS caches shared by every instance, with isTM2 part of the outcome keys.
 */
package alma.obsprep.services.generator.refactored;

import alma.common.sourcecatalog.CatalogQueryParameters;
import alma.common.sourcecatalog.Measurement;
import alma.hla.runtime.obsprep.util.Log;
import alma.hla.runtime.obsprep.util.UnknownEntityException;
import alma.observatorycharacteristics.capabilities.AlmaCapabilities;
import alma.obsprep.bo.obsproject.CalibrationSetupParameters;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.SpectralScan;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.obsproject.UnableToFindSolutionException;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.services.etc.ClusterGeometricMeanCalculator;
import alma.obsprep.services.etc.SourceNeverVisibleException;
import alma.obsprep.services.experts.BackgroundCalibratorDatabaseInteractor;
import alma.obsprep.services.experts.CalibratorExpert;
import alma.obsprep.services.experts.Configuration;
import alma.obsprep.services.experts.ConfigurationHelper;
import alma.obsprep.services.experts.InvalidConfigurationParametersException;
import alma.obsprep.services.experts.InvalidFrequencyException;
import alma.obsprep.services.experts.RequiredConfigurations;
import alma.obsprep.services.experts.SchedBlockExpert;
import alma.obsprep.services.experts.ScienceGoalConfigurations;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.WizardSBGenerationException;
import alma.obsprep.services.generator.refactored.obsparams.UnableToDetermineCalibrationParametersException;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGenerationContext;
import alma.obsprep.services.generator.refactored.sbbuilder.SBGeneratorTemplate;
import alma.obsprep.services.generator.refactored.spectralspec.SpectralSpecFactory;
import alma.obsprep.services.sfi.SingleFieldScienceGoalModel;
import alma.obsprep.util.MiscUtils;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.SkyCoordinates;
import alma.valuetypes.Velocity;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.access.CacheAccess;
import org.python.google.common.base.Objects;

/**
 * The only per-instance state is isTM2. The caches and the test overrides are static, so every
 * instance and thread sees the same values.
 */
public class DGCOnlineCalibratorExpert extends DGCExpert {
	/**
	 * Test value for setTestBWSWCalibrator. NoCalibrator maps to BWSW Scheduled, WeakCalibrator to
	 * BWSWWeakCalibratorFound, and CalibratorStrong to NotScheduled.
	 */
	public static enum DGCCalibratorType {
		NoCalibrator,
		WeakCalibrator,
		CalibratorStrong,
	}

	@Data
	public class AdjustedFluxValue {
		/**
		 * The highest-frequency accepted measurement of one source.
		 */
		private Measurement measurement;
		/**
		 * The measured flux extrapolated to the search's reference frequency with spectral index
		 * -0.7.
		 */
		private Double fluxAtRF;
		/**
		 * fluxAtRF decayed by age, but never below one third of fluxAtRF. This is the value every
		 * threshold compares.
		 */
		private Double timeAdjustedFlux;
		private double noDaysAgoCalibratorWasObserved;
		private Frequency rf;
	}

	/**
	 * When present, this decides the BWSW outcome in isBWSWPhaseCalibratorSearchPreconditionsMet.
	 * It applies only after the catalogue searches and the flux model have succeeded, and it beats
	 * the BWSW expert parameter.
	 */
	private static Optional<DGCOnlineCalibratorExpert.DGCCalibratorType> testBWSWCalibrator = Optional.empty(); // No
																												// calibrator,
																												// Weak
																												// calibrator
																												// or
																												// Strong
	private static Optional<DGCOnlineCalibratorExpert.DGCCalibratorType> testB2BCalibrator = Optional.empty(); // No
																												// B2B
																												// calibrator,
																												// B2BWeak
																												// Calibrator
																												// or
																												// calibrator
																												// found


	private static final long maxAgeOfBWSWCalibrator_s = 365 * 24 * 3600 * 2;

	private static final String unableToDetermineCalibratorFluxAtRFWarning = "Unable to determine calibrator flux at reference frequency ";
	private static final String unableToGetTMConfigurationsWarning = "Unable to get the 12-m configurations: ";

	/**
	 * Keyed by a double built from the hash of the max frequency, declaration, right ascension and
	 * search radius. It holds each query's list after the max-frequency filter. The minimum
	 * observation date is not part of the key.
	 */
	private static final CacheAccess<Double, List<Measurement>> calibratorMeasurementResultsCache = JCS
			.getInstance("calibratorResults");

	/**
	 * Keyed by the science goal's cache hashcode combined with isTM2, so compact and extended
	 * configuration choices are cached apart.
	 */
	private static final CacheAccess<Integer, BWSWSchedulingOutcome> bwswRequiredCache = JCS
			.getInstance("bwswRequiredCache");

	/**
	 * Same key scheme as bwswRequiredCache, holding B2B outcomes.
	 */
	private static final CacheAccess<Integer, B2BSchedulingOutcome> b2bRequiredCache = JCS
			.getInstance("b2bRequiredCache");

	/**
	 * Each call of this Supplier builds a fresh exception, so it can be handed to
	 * Optional.orElseThrow.
	 */
	public static final Supplier<? extends Exception> UnableToQueryCatalogueException = () -> {
		return new UnableToQueryCatalogueException("Unable query online calibrator catalogue");
	};

	/**
	 * True makes getConfigurationFromWhichToInformDGC use the 12-m compact configuration. False
	 * makes it use the best 12-m extended one.
	 */
	private boolean isTM2 = false;

	public DGCOnlineCalibratorExpert(boolean isTM2) {
		this.isTM2 = isTM2;
	}

	/**
	 * Ignores isB2B. It asks the inherited dgcObservingStrategiesRequired with its flag set to
	 * true, and reports true when the result shares any member with allDGCStrategies.
	 */
	@Override
	public boolean isDGCScheduled(final @NonNull ScienceGoal scienceGoal, boolean isB2B) {
		final Set<DGCTypeEnum> scheduledDGCStrategies = dgcObservingStrategiesRequired(scienceGoal, true);

		return !Sets.intersection(scheduledDGCStrategies, allDGCStrategies).isEmpty();
	}

	/**
	 * A dgc_before_override that lacks any member of allDGCStrategies is returned unchanged.
	 * Otherwise the result is empty when the B2B setup preconditions fail. If they pass, it holds
	 * exactly one strategy taken from isB2BScheduled, with the override flag ignored.
	 */
	@Override
	public Set<DGCTypeEnum> resolveWhichDGCStrategyToUse(final @NonNull ScienceGoal userDefinedScienceGoal,
			final @NonNull RequestedArray array, final @NonNull Optional<SBGeneratorTemplate.SchedBlockType> sbType,
			Set<DGCTypeEnum> dgc_before_override,
			Optional<EnumSet<SBGeneratorTemplate.SBGenerationSchema>> sbGenerationSchemas) {

		/*
		 * Note: This is only for Pre-conditions in order to satisfy DGC
		 * Determination
		 */

		if (!dgc_before_override.containsAll(allDGCStrategies))
			return dgc_before_override;

		// determine candidates.
		EnumSet<DGCTypeEnum> candidateDGCValues = EnumSet.noneOf(DGCTypeEnum.class);

		if (!isB2BScienceGoalSetupPreconditionsForDGCSatisfied(userDefinedScienceGoal)) {
			return candidateDGCValues;
		}

		// Bandwidth switching is chosen for every outcome whose isB2BToBeScheduled is false,
		// including catalogue failures and UseBWSW.
		candidateDGCValues
				.add(isB2BScheduled(userDefinedScienceGoal, false).isB2BToBeScheduled() ? DGCTypeEnum.DGCBandToBand
						: DGCTypeEnum.DGCBandwidthSwitching);

		return candidateDGCValues;

	}

	/**
	 * Builds a throwaway context only for deriving spectral specs. It uses a new SchedBlock and
	 * the most compact 12-m configuration, whatever array is requested. sbType defaults to the
	 * 12-m extended configuration type, and the schema defaults to an empty set.
	 */
	private SBGenerationContext createSBGenerationContext(final @NonNull ScienceGoal userDefinedScienceGoal,
			final @NonNull RequestedArray array, final @NonNull Optional<SBGeneratorTemplate.SchedBlockType> sbType,
			final @NonNull Optional<EnumSet<SBGeneratorTemplate.SBGenerationSchema>> sbGenerationSchemas) {

		SBGenerationContext sbGenerationContext = new SBGenerationContext();
		try {
			sbGenerationContext.setArray(array).setScienceGoal(userDefinedScienceGoal).setSB(SchedBlock.createSchedBlock())
					.setSBType(sbType.orElse(SBGeneratorTemplate.SchedBlockType.TWELVEMEXTENDEDCONFIGURATION))
					.setConfiguration(
							Configuration.getMostCompactConfiguration(RequestedArray.TWELVE_M))
					.setSBGenerationSchema(
							sbGenerationSchemas.orElseGet(() -> EnumSet.noneOf(SBGeneratorTemplate.SBGenerationSchema.class)));
		} catch (Configuration.UnableToDetermineConfigurationException e) {
			// Only a configuration lookup failure reaches this line. The original exception is not
			// attached.
			throw new WizardSBGenerationException("Unable to create SB generation context");
		}

		return sbGenerationContext;
	}

	@Override
	public B2BSchedulingOutcome isB2BScheduled(final @NonNull ScienceGoal clusteredScienceGoal,
			boolean considerOverride) {

		// The user's DGC override is honoured only when the caller asks for it. Otherwise the full
		// requirement check runs.
		if (considerOverride && clusteredScienceGoal.getCalibrationSetupParameters().getIsDGCOverride()) {
			return B2BSchedulingOutcome.NotScheduled;
		}

		return isB2BRequirementsMet(clusteredScienceGoal);
	}

	@Override
	public BWSWSchedulingOutcome isBWSWScheduled(final @NonNull ScienceGoal clusteredScienceGoal,
			boolean considerOverride) {

		// Same override rule as isB2BScheduled, returning the BWSW NotScheduled outcome.
		if (considerOverride && clusteredScienceGoal.getCalibrationSetupParameters().getIsDGCOverride()) {
			return BWSWSchedulingOutcome.NotScheduled;
		}

		return isBWSWRequirementsMet(clusteredScienceGoal);
	}

	/**
	 * Steps run in a fixed order: setup preconditions, then forced B2B (which wins over forced
	 * BWSW), then the cache. After that come the DGC configuration check and the in-band
	 * calibrator at the sky frequency. If that calibrator is too faint, a wider-bandwidth retry
	 * may give UseBWSW. Last, a calibrator at the DGC reference frequency is graded by Q.
	 */
	@Override
	protected B2BSchedulingOutcome isB2BRequirementsMet(@NonNull final ScienceGoal scienceGoal) {

		if (!isB2BScienceGoalSetupPreconditionsForDGCSatisfied(scienceGoal)) {
			return B2BSchedulingOutcome.ScienceGoalConfigurationIncompatible;
		}
		// Forcing B2B makes it always be scheduled
		if (MiscUtils.isForceB2B() || scienceGoal.getCalibrationSetupParameters().isForcedB2BDGC()) {
			return B2BSchedulingOutcome.Scheduled;
		}

		// Forcing BWSW makes it always be scheduled instead of B2B
		if (MiscUtils.isForceBWSW() || scienceGoal.getCalibrationSetupParameters().isForcedDGCBWSW()) {
			return B2BSchedulingOutcome.UseBWSW;
		}
		// Forced outcomes return before this lookup, so a cached result never masks them. Science
		// goals with equal cache hashcodes share one outcome for each configuration choice.
		Integer scienceGoalHashCode = Objects.hashCode(MiscUtils.getCacheHashcode(false, scienceGoal), isTM2);
		B2BSchedulingOutcome b2bOutcome = b2bRequiredCache.get(scienceGoalHashCode);

		if (b2bOutcome != null)
			return b2bOutcome;

		Configuration configToBeUsedForCalibrationTime = null;

		try {

			// Stand-alone ACA goals use the ACA configuration. Others use the compact or extended
			// 12-m configuration chosen by isTM2.
			configToBeUsedForCalibrationTime = scienceGoal.isStandAloneACA() ? Configuration.getACAConfiguration()
					: getConfigurationFromWhichToInformDGC(scienceGoal);
		} catch (InvalidConfigurationParametersException | Configuration.UnableToDetermineConfigurationException
				| SchedBlockExpert.UnableToDetermine12mCompactConfiguration e) {
			Log.logger(DGCExpert.class).warning("Unable to get the array configuration: " + e.getMessage());
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.ScienceGoalConfigurationIncompatible);
			return B2BSchedulingOutcome.ScienceGoalConfigurationIncompatible;
		}

		// Configurations outside the DGC set never get B2B. The outcome is cached like every
		// result below except a catalogue failure.
		if (!Configuration.isDGCConfiguration(configToBeUsedForCalibrationTime)) {
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.NotScheduled);
			return B2BSchedulingOutcome.NotScheduled;
		}

		Optional<AdjustedFluxValue> bestInBandCalibrator = Optional.empty();

		Frequency skyFreq = scienceGoal.getSpectralSetupParameters().getRepresentativeFrequencyWithSkyOffset()
				.deepCopy();

		try {
			bestInBandCalibrator = searchOnlineCalibratorCatalogueForInBandCalibrator(scienceGoal, skyFreq,
					Optional.empty(), Optional.empty());
		} catch (UnableToQueryCatalogueException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Unable to query calibrator catalogue : " + e.getMessage());
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Defaulting to B2B : " + e.getMessage());
			// This outcome is not cached, so the next call with the same science goal queries the
			// catalogue again.
			return B2BSchedulingOutcome.FailedToCommunicateWithCalibratorServer;
		}

		if (bestInBandCalibrator.isEmpty()) {
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.NoCalibratorFoundInCatalogue);
			return B2BSchedulingOutcome.NoCalibratorFoundInCatalogue;
		}

		double s_antenna = 0;

		try {
			// s_antenna is the flux the model needs for this configuration at the sky frequency.
			// It is compared directly with the calibrator's time-adjusted flux.
			SingleFieldScienceGoalModel.ExtrapolatedFluxValues fluxValues = SingleFieldScienceGoalModel
					.getExtrapolatedFluxValues(configToBeUsedForCalibrationTime, scienceGoal, Optional.empty(),
							bestInBandCalibrator.get(), skyFreq, SingleFieldScienceGoalModel::getS_Antenna);
			s_antenna = fluxValues.getS_antenna();

		} catch (UnableToDetermineCalibrationParametersException | InvalidFrequencyException
				| SourceNeverVisibleException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Unable to determine s_rf and s_antenna: " + e.getMessage());
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.ScienceGoalConfigurationIncompatible);
			return B2BSchedulingOutcome.ScienceGoalConfigurationIncompatible;
		}

		// A bright enough in-band calibrator makes DGC unnecessary. isBWSWRequirementsMet turns
		// this outcome into BWSW NotScheduled.
		if (bestInBandCalibrator.get().getTimeAdjustedFlux() >= s_antenna) {
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.SuitableInBandCalibratorFound);
			return B2BSchedulingOutcome.SuitableInBandCalibratorFound;
		}

		// Retries the in-band test with the overlapping-bandwidth override from
		// getMaxOverlappingBW, which is 7.5 GHz or 15 GHz. Success means bandwidth switching is
		// enough, so B2B is replaced by UseBWSW.
		boolean findInBandCalWithMaxBandwidthFound = findInBandCalibratorWithMaxBandwidth(scienceGoal,
				getMaxOverlappingBW(scienceGoal));

		if (findInBandCalWithMaxBandwidthFound) {
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.UseBWSW);
			return B2BSchedulingOutcome.UseBWSW;
		}

		final Optional<AdjustedFluxValue> bestCalibratorForReferenceFrequency;
		try {
			bestCalibratorForReferenceFrequency = getCalibratorFluxAtReferenceFrequency(scienceGoal, Optional.empty(),
					Optional.empty(), DGCTypeEnum.DGCBandToBand);
		} catch (UnableToQueryCatalogueException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning(
					unableToDetermineCalibratorFluxAtRFWarning + e.getMessage());
			// When the reference-frequency search fails, B2B stays Scheduled and that result is
			// cached.
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.Scheduled);
			return B2BSchedulingOutcome.Scheduled;
		}

		if (bestCalibratorForReferenceFrequency.isEmpty()) {
			b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.NoCalibratorFoundInCatalogue);
			return B2BSchedulingOutcome.NoCalibratorFoundInCatalogue;
		} else {
			AdjustedFluxValue bestCalRefFreq = bestCalibratorForReferenceFrequency.get();

			try {
				// This recomputes s_antenna with getS_Antenna_ref at the calibrator's reference
				// frequency rf, which getCalibratorFluxAtReferenceFrequency set.
				SingleFieldScienceGoalModel.ExtrapolatedFluxValues refFluxValues = SingleFieldScienceGoalModel
							.getExtrapolatedFluxValues(configToBeUsedForCalibrationTime, scienceGoal, Optional.empty(),
									bestCalRefFreq, bestCalRefFreq.rf, SingleFieldScienceGoalModel::getS_Antenna_ref);
				s_antenna = refFluxValues.getS_antenna();
			} catch (UnableToDetermineCalibrationParametersException | InvalidFrequencyException
					| SourceNeverVisibleException e) {
				Log.logger(DGCOnlineCalibratorExpert.class).warning(
						unableToDetermineCalibratorFluxAtRFWarning + e.getMessage());
				b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.Scheduled);
				return B2BSchedulingOutcome.Scheduled;
			}

			// Worked example: a time-adjusted flux of 0.6 with an s_antenna of 0.03 gives Q = 20,
			// which is a weak B2B calibrator. Q = 5 gives Unuseable. Q = 30 or more falls through
			// to Scheduled, and so does NaN, because it fails both tests.
			double Q = bestCalRefFreq.getTimeAdjustedFlux() / s_antenna;
			if (10 <= Q && Q < 30) {
				b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.B2BWeakCalibratorFound);
				return B2BSchedulingOutcome.B2BWeakCalibratorFound;
			}

			if (Q < 10) {
				b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.UnuseableB2BCalibratorFound);
				return B2BSchedulingOutcome.UnuseableB2BCalibratorFound;
			}

		}

		b2bRequiredCache.put(scienceGoalHashCode, B2BSchedulingOutcome.Scheduled);
		return B2BSchedulingOutcome.Scheduled;

	}

	/**
	 * Returns false for VLBI or phased-array proposals, spectral scans, a null band, a band
	 * outside dgcB2BLegalBands, or full polarization. A forced strategy skips the configuration
	 * test. Otherwise the goal must be stand-alone ACA, or one of its recommended extended
	 * configurations must be a DGC configuration. A configuration error counts as not satisfied.
	 */
	private boolean isB2BScienceGoalSetupPreconditionsForDGCSatisfied(final @NonNull ScienceGoal scienceGoal) {
		if (isVLBIorPhasedArray(scienceGoal))
			return false;

		if (scienceGoal.isSpectralScan()) {
			return false;
		}

		final ReceiverBand sciencegoalReceiverBand = scienceGoal.getReceiverBand();
		if (sciencegoalReceiverBand == null)
			return false;

		if (!dgcB2BLegalBands.contains(sciencegoalReceiverBand)) {
			return false;
		}

		if (scienceGoal.isFullPolarization()) {
			return false;
		}

		if (isForcedDGCPreconditionsMet(scienceGoal)) {
			return true;
		}

		final ScienceGoalConfigurations recommendedConfigurations;

		try {
			recommendedConfigurations = Configuration.getConfigurationsToBeScheduled(scienceGoal);
		} catch (InvalidObsProgramParametersException e) {
			return false;
		}

		boolean passesPreconditions = scienceGoal.isStandAloneACA()
				|| !Sets.intersection(Configuration.getDGCConfigurations(),
						Set.copyOf(recommendedConfigurations.getExtendedConfigurations())).isEmpty();

		if (passesPreconditions)
			Log.logger(DGCOnlineCalibratorExpert.class).fine("ScienceGoal " + scienceGoal.getName() + " satisfies DGC pre-conditions");
		else
			Log.logger(DGCOnlineCalibratorExpert.class).fine("ScienceGoal " + scienceGoal.getName() + " does not satisfy DGC pre-conditions");

		return passesPreconditions;

	}

	/**
	 * True only when a forced strategy is set, is not the NONE value, and the band is in
	 * dgcB2BLegalBands.
	 */
	private boolean isForcedDGCPreconditionsMet(@NonNull ScienceGoal scienceGoal) {
		String forcedDGCStrategy = scienceGoal.getCalibrationSetupParameters().getForcedDGCStrategy();

		return ((forcedDGCStrategy != null)
				&& !CalibrationSetupParameters.FORCEDDGCSTRATEGY_NONE.equals(forcedDGCStrategy)
				&& dgcB2BLegalBands.contains(scienceGoal.getReceiverBand()));
	}

	private Optional<AdjustedFluxValue> getCalibratorFluxAtReferenceFrequency(final @NonNull ScienceGoal scienceGoal,
			Optional<Date> minimumObservationDate, Optional<Frequency> maxFrequency, @NonNull DGCTypeEnum dgcCalibType)
			throws UnableToQueryCatalogueException {

		// The reference frequency is the mean baseband sky centre frequency of the DGC reference
		// spectral spec. If no mean exists, orElseThrow raises NoSuchElementException rather than
		// UnableToQueryCatalogueException.
		final OptionalDouble averageSPWFrequencyForReferenceSpectralSpec = getAverageSPWFrequencyForReferenceSpectralSpec(
				scienceGoal, dgcCalibType);

		final Frequency averageFrequency = Frequency.createFrequency((averageSPWFrequencyForReferenceSpectralSpec)
				.orElseThrow(), Frequency.UNIT_GHZ);

		Log.logger(DGCOnlineCalibratorExpert.class).fine("averageFrequency: " + averageFrequency);

		Optional<AdjustedFluxValue> calibratorFluxValuesAtReferenceFrequency = searchOnlineCalibratorCatalogueForInBandCalibrator(
				scienceGoal, averageFrequency, minimumObservationDate, maxFrequency);

		// Records the frequency used, so callers can pass rf to the flux model at the same
		// frequency the calibrator flux was extrapolated to.
		calibratorFluxValuesAtReferenceFrequency.ifPresent(fluxValue -> {
			fluxValue.setRf(averageFrequency);
		});

		return calibratorFluxValuesAtReferenceFrequency;
	}

	/**
	 * Asks SpectralSpecFactory for the DGCREFERENCE spectral spec on a throwaway 12-m context.
	 * Spectral scans use their first tuning, and a tuning failure gives an empty result. Example:
	 * basebands centred at 90, 92, 102 and 104 GHz average to 97 GHz.
	 */
	private OptionalDouble getAverageSPWFrequencyForReferenceSpectralSpec(final @NonNull ScienceGoal scienceGoal,
			final @NonNull DGCTypeEnum dgcCalibType) {
		SpectralSetupParameters referenceSpectralSetupParameters = null;

		SBGenerationContext sbGenerationContext = createSBGenerationContext(scienceGoal, RequestedArray.TWELVE_M,
				Optional.empty(), Optional.empty());

		SpectralSetupParameters scienceGoalSpectralSetupParameters = scienceGoal.getSpectralSetupParameters();
		// The source velocity is needed to place the reference spectral spec's basebands.
		final Velocity sourceVelocity = scienceGoalSpectralSetupParameters.getSourceVelocity().deepCopy();

		if (scienceGoal.isSpectralScan()) {
			SpectralScan.SpectralScanTunings tunings;
			try {
				tunings = scienceGoalSpectralSetupParameters.getSpectralScan().getTunings();
			} catch (UnableToFindSolutionException e) {
				return OptionalDouble.empty();
			}
			try {
				referenceSpectralSetupParameters = SpectralScan.createSPWBasedSSPFromSpectralScanTuning(
								scienceGoalSpectralSetupParameters, tunings.getTuning(0));
			} catch (UnableToFindSolutionException | SpectralScan.SpectralScanTunings.SpectralScanTuningException e) {
				return OptionalDouble.empty();
			}

		} else {
			referenceSpectralSetupParameters = scienceGoalSpectralSetupParameters;
		}

		SpectralSpecFactory spectralSpecFactory = new SpectralSpecFactory(sbGenerationContext);
		// The DGC type passed in decides which reference setup the factory builds. B2B and BWSW
		// can therefore give different reference frequencies.
		spectralSpecFactory.setDGCCalibratorReturnType(dgcCalibType);

		var referenceSpectralSpec = spectralSpecFactory.getSpectralSpec(
				referenceSpectralSetupParameters, sourceVelocity, ObsType.DGCREFERENCE, Optional.empty());

		return Arrays.stream(referenceSpectralSpec.getBaseBand()).mapToDouble(
				bb -> bb.getCenterFrequencySky().getContentInGHz()).average();
	}

	/**
	 * 
	 * @param minimumObservationDate is to limit the query in order to time-decay or
	 *                               reject old calibrators in the search query
	 * @throws UnableToQueryCatalogueException
	 */
	private Optional<AdjustedFluxValue> searchOnlineCalibratorCatalogueForInBandCalibrator(
			final @NonNull ScienceGoal scienceGoal, final @NonNull Frequency referenceFrequency,
			Optional<Date> minimumObservationDate, Optional<Frequency> maxFrequencyForCalibrator)
			throws UnableToQueryCatalogueException {

		// The list arrives sorted by source_id, and the grouping loop below depends on that order.
		List<Measurement> calibrators = queryCalibratorCatalogue(scienceGoal, maxFrequencyForCalibrator);

		Integer currentCalibratorSourceId = null;
		HashMap<Integer, AdjustedFluxValue> bestCalibratorPerSourceId = new HashMap<>(100);

		// measurements are sorted by source id; keep the highest-frequency one per source
		for (Measurement m : calibrators) {
			// Keeps only measurements whose uvMax is null or not positive, from catalogue id 5,
			// and not observed before minimumObservationDate when a date is given.
			if ((m.getUvMax() == null || !(m.getUvMax() > 0)) && m.getCatalogueId().equals(5)
					&& (minimumObservationDate.isEmpty() || !m.getDateObserved().before(minimumObservationDate.get()))

			) {
				Integer sourceId = m.getSourceId();
				// Each run of equal source ids shares one map entry. The first accepted
				// measurement of a run opens it. A source id that came back in a later run would
				// replace its earlier entry through put.
				if (currentCalibratorSourceId == null) {
					AdjustedFluxValue adjustedFluxValue = new AdjustedFluxValue();
					adjustedFluxValue.setMeasurement(m);
					bestCalibratorPerSourceId.put(sourceId, adjustedFluxValue);
					currentCalibratorSourceId = sourceId;
					continue;

				}

				if (currentCalibratorSourceId.equals(sourceId)) {
					AdjustedFluxValue bestOfCurrent = bestCalibratorPerSourceId.get(sourceId);

					// Only a strictly higher frequency replaces the kept measurement, so on equal
					// frequencies the first one stays.
					if (m.getFrequency().compareTo(bestOfCurrent.getMeasurement().getFrequency()) > 0) {
						bestOfCurrent.setMeasurement(m);
					}
				} else {
					AdjustedFluxValue adjustedFluxValue = new AdjustedFluxValue();
					adjustedFluxValue.setMeasurement(m);
					bestCalibratorPerSourceId.put(sourceId, adjustedFluxValue);
					currentCalibratorSourceId = sourceId;
				}

			}

		}

		// Measurement frequencies are handled in Hz here, matching the Hz comparison in
		// queryCalibratorCatalogue.
		final double rfHz = referenceFrequency.getContentInUnits(Frequency.UNIT_HZ);

		final double nowInDays = (double) (Instant.now().getEpochSecond()) / (24 * 3600);
		bestCalibratorPerSourceId.entrySet().forEach(x -> {
			AdjustedFluxValue adjustedFluxValue = x.getValue();
			/*
			 * extrapolate the calibrator flux S measured at frequency f0 to the reference
			 * frequency f using the spectral index SI = -0.7: S(f)=S(f0)*(f/f0)^SI
			 */
			final Measurement measurement = adjustedFluxValue.getMeasurement();
			Double flux = measurement.getFlux();
			Double f0 = measurement.getFrequency();
			// Worked example: flux 1.0 at 100 GHz with rf at 200 GHz gives 1.0 * 2^-0.7, which is
			// about 0.616.
			adjustedFluxValue.setFluxAtRF(flux * Math.pow(rfHz / f0, -0.7));

			// This is the age in days as a fraction. A measurement 100 days old gives about 100.0.
			double noDaysAgo = nowInDays - (double) (measurement.getDateObserved().getTime()) / 1000 / (24 * 3600);
			adjustedFluxValue.setNoDaysAgoCalibratorWasObserved(noDaysAgo);

			// The flux drops 1% every 10 days. At 100 days it is 0.99^10, about 0.904 of fluxAtRF.
			// After about 1093 days the one-third floor below takes over.
			double decayedFlux = adjustedFluxValue.getFluxAtRF() * Math.pow(0.99, noDaysAgo / 10);

			adjustedFluxValue
					.setTimeAdjustedFlux(decayedFlux > adjustedFluxValue.getFluxAtRF() / 3 ? decayedFlux
							: (adjustedFluxValue.getFluxAtRF() / 3));

		});

		// Returns the source with the largest time-adjusted flux. An empty map, meaning no
		// accepted measurement, gives an empty Optional.
		return bestCalibratorPerSourceId
				.entrySet()
				.stream()
				.max((x, y) -> x.getValue().getTimeAdjustedFlux() > y.getValue().getTimeAdjustedFlux() ? +1 : -1)
				.map(x -> x.getValue());

	}

	/**
	 * 
	 * @param maxFrequencyForCalibrator if present, will remove the calibrators
	 *                                  found which have higher frequency than this
	 * @throws UnableToQueryCatalogueException
	 */
	private List<Measurement> queryCalibratorCatalogue(final @NonNull ScienceGoal scienceGoal,
			final @NonNull Optional<Frequency> maxFrequencyForCalibrator) throws UnableToQueryCatalogueException {

		// The interactor is a shared instance. Each call resets its catalogue access and its
		// catalogue list before querying.
		final BackgroundCalibratorDatabaseInteractor calibratorDbInteractor = BackgroundCalibratorDatabaseInteractor
				.getInstance();
		final CalibratorExpert.SourceCatalog catalogue = CalibratorExpert.SourceCatalog
				.byName(CalibratorExpert.SourceCatalog.ALMA.getName());

		calibratorDbInteractor.setCatalogueAccess(catalogue);
		calibratorDbInteractor.setCatalogsToQuery(List.of(CalibratorExpert.ALMACalibratorCatalogue));

		final SkyCoordinates geometricMean;

		try {
			// The search is centred on the cluster's geometric mean. A failure there is reported
			// as a catalogue failure, so callers handle both the same way.
			geometricMean = (new ClusterGeometricMeanCalculator()).getGeometricMeanOfCluster(scienceGoal);
		} catch (ClusterGeometricMeanCalculator.UnableToCalculateGeometricMeanException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Unable to calculate the geometric mean of the cluster");
			throw new UnableToQueryCatalogueException(e);
		}

		final CatalogQueryParameters queryParams = new CatalogQueryParameters();
		// The minimum is given in the same GHz units that setMaxFrequency gets below.
		queryParams.setMinFrequency(84.);

		maxFrequencyForCalibrator.ifPresent(freq -> queryParams.setMaxFrequency(freq.getContentInGHz()));

		queryParams.setMaxSources(100);

		Configuration configuration = null;
		try {
			// The configuration is chosen the same way as in isB2BRequirementsMet, so the search
			// radius matches the configuration being assessed.
			configuration = scienceGoal.isStandAloneACA() ? Configuration.getACAConfiguration()
					: getConfigurationFromWhichToInformDGC(scienceGoal);
		} catch (InvalidConfigurationParametersException | Configuration.UnableToDetermineConfigurationException
				| SchedBlockExpert.UnableToDetermine12mCompactConfiguration e1) {
			Log.logger(DGCExpert.class).warning(unableToGetTMConfigurationsWarning + e1.getMessage());
			throw new UnableToQueryCatalogueException("Unable to get 12-m configuration");
		}

		final ReceiverBand receiverBand = scienceGoal.getReceiverBand();

		try {
			// The search radius is the configuration's phase-calibrator cone separation for this
			// band. A missing entry is rethrown as a RuntimeException, which callers do not catch.
			Angle searchRadius = configuration.getPhaseCalConeSeparation(
					receiverBand.getNumber());
					queryParams.setRadius(searchRadius.getDegs());
				Log.logger(DGCOnlineCalibratorExpert.class).fine("Calibrator search radius for " + configuration.getName() + " in band "
						+ receiverBand.getNumber() + " is " + searchRadius.getDegs() + " degrees");
			
		} catch (NoSuchElementException e) {
			String msg = "Unable to find search radius for " + configuration.getName() + " with rxb " + receiverBand;
			Log.logger(DGCOnlineCalibratorExpert.class).warning(msg);
			throw new RuntimeException(msg);
		}

		double declination = geometricMean.getLatitude().getDegs();
		double rightAscension = geometricMean.getLongitude().getDegs();

		queryParams.setDeclination(declination);
		queryParams.setRightAscension(rightAscension);
		// Sorting by source_id is what makes the run-by-run grouping in
		// searchOnlineCalibratorCatalogueForInBandCalibrator correct.
		queryParams.setSortBy("source_id");

		Log.logger(DGCOnlineCalibratorExpert.class).fine("calibrator search : Declination " + declination + " and Right ascension "
				+ rightAscension);

		// Check hash of criterias
		Double hashKey = (double) Objects.hashCode(maxFrequencyForCalibrator, queryParams.getDeclination(),
				queryParams.getRightAscension(), queryParams.getRadius());

		// On a cache hit the database is not queried. The date filter is still applied later, on
		// this list, by the search method.
		List<Measurement> bestCalibrators = calibratorMeasurementResultsCache.get(hashKey);
		if (bestCalibrators != null)
			// Return unmodifiable list to ensure it is not modified
			return Collections.unmodifiableList(bestCalibrators);

		try {
			bestCalibrators = calibratorDbInteractor
					.query(queryParams);
		} catch (Exception e) {
			// Any failure of the query, checked or not, becomes UnableToQueryCatalogueException.
			throw new UnableToQueryCatalogueException(e);
		}

		// remove calibrators above maximum frequency
		if (maxFrequencyForCalibrator.isPresent()) {
			final double maxRFInHz = maxFrequencyForCalibrator.get().getContentInUnits(Frequency.UNIT_HZ);
			// Measurements with no frequency pass this filter. Only known frequencies at or above
			// the limit are dropped.
			bestCalibrators = bestCalibrators.stream().filter(
					cal -> (cal.getFrequency() == null || cal.getFrequency() < maxRFInHz)).
					toList();
		}

		// The filtered list is what gets cached, which is why the max frequency is part of the
		// key.
		calibratorMeasurementResultsCache.put(hashKey, bestCalibrators);
		// Return unmodifiable list to ensure it is not modified
		return Collections.unmodifiableList(bestCalibrators);
	}

	/**
	 * Forced BWSW wins first. Bands in the capability B2B band set never get BWSW. At this point
	 * the preconditions reduce to a non-null band, because isB2BReceiverBand is already false.
	 * Stand-alone ACA and spectral scans are incompatible. VLBI and a failed non-overlapping
	 * bandwidth test give NotScheduled. Only then are the cache and the calibrator checks used.
	 */
	@Override
	public BWSWSchedulingOutcome isBWSWRequirementsMet(final @NonNull ScienceGoal scienceGoal) {

		// Forcing BWSW makes it always be scheduled
		if (MiscUtils.isForceBWSW() || scienceGoal.getCalibrationSetupParameters().isForcedDGCBWSW()) {
			return BWSWSchedulingOutcome.Scheduled;
		}

		final boolean isB2BReceiverBand = AlmaCapabilities.getInstance().getDGCB2BReceiverBands()
				.contains(scienceGoal.getReceiverBand());

		if (isB2BReceiverBand) {
			return BWSWSchedulingOutcome.NotScheduled;
		}

		final boolean preconditionsSatisfied;
		ReceiverBand receiverBand = scienceGoal.getReceiverBand();

		preconditionsSatisfied = receiverBand != null
				&& (!scienceGoal.isFullPolarization()
						|| !isB2BReceiverBand);

		if (scienceGoal.isStandAloneACA() || scienceGoal.isSpectralScan()
				|| !preconditionsSatisfied) {
			return BWSWSchedulingOutcome.ScienceGoalConfigurationIncompatible;
		}

		if (isVLBIorPhasedArray(scienceGoal)) {
			return BWSWSchedulingOutcome.NotScheduled;
		}

		if (!isNonOverlappingBandwidthBWSWCompliant(scienceGoal)) {
			return BWSWSchedulingOutcome.NotScheduled;
		}

		// This cache is consulted only after the cheaper checks above, so those always reflect the
		// current science goal and configuration choice.
		Integer scienceGoalHashCode = Objects.hashCode(MiscUtils.getCacheHashcode(false, scienceGoal), isTM2);
		BWSWSchedulingOutcome bwswOutcome = bwswRequiredCache.get(scienceGoalHashCode);

		if (bwswOutcome != null)
			return bwswOutcome;

		// Reuses the B2B analysis, which has its own cache. Only SuitableInBandCalibratorFound and
		// UseBWSW settle BWSW directly. Any other B2B outcome leads to the phase-calibrator
		// search.
		B2BSchedulingOutcome b2bOutcome = isB2BRequirementsMet(scienceGoal);

		if (b2bOutcome.equals(B2BSchedulingOutcome.SuitableInBandCalibratorFound)) {
			bwswRequiredCache.put(scienceGoalHashCode, BWSWSchedulingOutcome.NotScheduled);
			return BWSWSchedulingOutcome.NotScheduled;
		}

		if (b2bOutcome.equals(B2BSchedulingOutcome.UseBWSW)) {
			bwswRequiredCache.put(scienceGoalHashCode, BWSWSchedulingOutcome.Scheduled);
			return BWSWSchedulingOutcome.Scheduled;
		}

		BWSWSchedulingOutcome searchOutcome = isBWSWPhaseCalibratorSearchPreconditionsMet(scienceGoal);
		
		// The search outcome is cached even when it is FailedToCommunicateWithCalibratorServer. A
		// later call with the same key then returns it without querying again.
		bwswRequiredCache.put(scienceGoalHashCode, searchOutcome);
		return searchOutcome;
	}

	/**
	 * An UnknownEntityException while reading the proposal counts as not VLBI.
	 */
	private boolean isVLBIorPhasedArray(final @NonNull ScienceGoal scienceGoal) {
		try {
			if (!scienceGoal.getObsProposal().isVLBIorPhasedArray())
				return false;
		} catch (UnknownEntityException e) {
			return false;
		}

		return true;
	}

	/**
	 * Both catalogue searches here drop measurements older than two years or above band 7's
	 * maximum RF. The sky-frequency search only needs to find some calibrator. Q uses the
	 * reference-frequency calibrator and the best 12-m extended configuration, whatever isTM2 is.
	 * A failure of either flux step defaults to Scheduled.
	 */
	private BWSWSchedulingOutcome isBWSWPhaseCalibratorSearchPreconditionsMet(final @NonNull ScienceGoal scienceGoal) {

		Optional<AdjustedFluxValue> bestInBandCalibrator = Optional.empty();

		Frequency skyFreq = scienceGoal.getSpectralSetupParameters().getRepresentativeFrequencyWithSkyOffset();

		Optional<Frequency> bandBasedMaxRF = Optional
				.of(Frequency.createFrequencyGHZ(ReceiverBand.getReceiverBand(7).getRFMax()));

		// Two years is 63,072,000 seconds. The epoch second is multiplied by 1000 because Date
		// takes milliseconds.
		Optional<Date> minimumObservationDate = Optional
				.of(new Date(1000 * (Instant.now().minusSeconds(maxAgeOfBWSWCalibrator_s)).getEpochSecond()));

		try {
			bestInBandCalibrator = searchOnlineCalibratorCatalogueForInBandCalibrator(scienceGoal, skyFreq,
					minimumObservationDate, bandBasedMaxRF);
		} catch (UnableToQueryCatalogueException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Unable to query calibrator catalogue : " + e.getMessage());
			return BWSWSchedulingOutcome.FailedToCommunicateWithCalibratorServer;
		}

		if (bestInBandCalibrator.isEmpty()) {
			return BWSWSchedulingOutcome.NoCalibratorFoundInCatalogue;
		}

		Configuration best12mConfig = null;
		try {

			final RequiredConfigurations reqConfig = ConfigurationHelper.getRecommended12mConfigurations(scienceGoal,
					scienceGoal.getPerformanceParameters().getRepresentativeFrequency());

			best12mConfig = reqConfig.getBest12mExtConfig();
		} catch (InvalidConfigurationParametersException e) {
			Log.logger(DGCExpert.class).warning(unableToGetTMConfigurationsWarning + e.getMessage());
			return BWSWSchedulingOutcome.ScienceGoalConfigurationIncompatible;
		}

		double s_antenna = 0;

		final Optional<AdjustedFluxValue> bestCalibratorForReferenceFrequency;
		try {
			bestCalibratorForReferenceFrequency = getCalibratorFluxAtReferenceFrequency(scienceGoal,
					minimumObservationDate, bandBasedMaxRF, DGCTypeEnum.DGCBandwidthSwitching);
		} catch (UnableToQueryCatalogueException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning(
					unableToDetermineCalibratorFluxAtRFWarning + e.getMessage());
			return BWSWSchedulingOutcome.Scheduled;
		}

		if (bestCalibratorForReferenceFrequency.isEmpty()) {
			return BWSWSchedulingOutcome.NoCalibratorFoundInCatalogue;
		}

		AdjustedFluxValue bestCalRefFreq = bestCalibratorForReferenceFrequency.get();

		try {

			SingleFieldScienceGoalModel.ExtrapolatedFluxValues refFluxValues = SingleFieldScienceGoalModel
						.getExtrapolatedFluxValues(best12mConfig, scienceGoal, Optional.empty(), bestCalRefFreq,
								bestCalRefFreq.rf, SingleFieldScienceGoalModel::getS_Antenna_ref);
				s_antenna = refFluxValues.getS_antenna();
		} catch (UnableToDetermineCalibrationParametersException | InvalidFrequencyException
				| SourceNeverVisibleException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning(
					unableToDetermineCalibratorFluxAtRFWarning + e.getMessage());
			return BWSWSchedulingOutcome.Scheduled;
		}

		double Q = bestCalRefFreq.getTimeAdjustedFlux() / s_antenna;

		Optional<String> overrideBWSWValue = Optional.empty();

		// Reads the first expert parameter with the keyword BWSW. Its value is matched without
		// regard to case, and an unrecognised value gives NotScheduled.
		if (scienceGoal.getExpertParametersCount() > 0) {
			overrideBWSWValue = Stream.of(scienceGoal.getExpertParameters())
					.filter(keywordValue -> keywordValue.getKeyword().equals("BWSW"))
					.map(keywordValue -> keywordValue.getValue()).findFirst();
		}

		// The static test value is checked before the expert parameter, so it wins when both are
		// set.
		if (testBWSWCalibrator.isPresent()) {
			switch (testBWSWCalibrator.get()) {
			case NoCalibrator:
				return BWSWSchedulingOutcome.Scheduled;
			case WeakCalibrator:
				return BWSWSchedulingOutcome.BWSWWeakCalibratorFound;
			case CalibratorStrong:
				return BWSWSchedulingOutcome.NotScheduled;
			default:
				return BWSWSchedulingOutcome.NotScheduled;
			}
		}

		if (overrideBWSWValue.isPresent()) {
			switch (overrideBWSWValue.get().toLowerCase()) {
			case "nocalibrator":
				return BWSWSchedulingOutcome.Scheduled;
			case "weakcalibrator":
				return BWSWSchedulingOutcome.BWSWWeakCalibratorFound;
			case "strongcalibrator":
				return BWSWSchedulingOutcome.NotScheduled;
			default:
				return BWSWSchedulingOutcome.NotScheduled;
			}
		}

		// too weak a calibrator: BWSW is needed
		if (Q < 15)
			return BWSWSchedulingOutcome.Scheduled;

		// Worked example: Q = 10 gives Scheduled, Q = 20 gives a weak calibrator, and Q = 40 gives
		// NotScheduled. A NaN Q fails every test and ends as NotScheduled.
		if (15 <= Q && Q < 30) {
			return BWSWSchedulingOutcome.BWSWWeakCalibratorFound;
		}

		return BWSWSchedulingOutcome.NotScheduled;
	}

	/**
	 * Returns true if the in-band calibrator meets s_antenna when the model is given the bandwidth
	 * override. The global force-BWSW flag returns true before any search. A null band,
	 * stand-alone ACA, and every failure return false.
	 */
	private boolean findInBandCalibratorWithMaxBandwidth(final @NonNull ScienceGoal scienceGoal,
			final @NonNull Frequency nonOverlappingBWOverride) {
		if (MiscUtils.isForceBWSW())
			return true;
			
		if (scienceGoal.getReceiverBand() == null || scienceGoal.isStandAloneACA()) {
			return false;
		}

		Configuration best12mConfiguration = null;

		try {
			best12mConfiguration = getConfigurationFromWhichToInformDGC(scienceGoal);

		} catch (InvalidConfigurationParametersException | SchedBlockExpert.UnableToDetermine12mCompactConfiguration e) {
			Log.logger(DGCExpert.class).warning(unableToGetTMConfigurationsWarning + e.getMessage());
			return false;
		}

		Optional<AdjustedFluxValue> bestInBandCalibrator = Optional.empty();

		Frequency skyFreq = scienceGoal.getSpectralSetupParameters().getRepresentativeFrequencyWithSkyOffset();

		try {
			bestInBandCalibrator = searchOnlineCalibratorCatalogueForInBandCalibrator(scienceGoal, skyFreq,
					Optional.empty(), Optional.empty());
		} catch (UnableToQueryCatalogueException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Unable to query calibrator catalogue : " + e.getMessage());
			return false;
		}

		if (bestInBandCalibrator.isEmpty()) {
			return false;
		}

		try {

			SingleFieldScienceGoalModel.ExtrapolatedFluxValues fluxValues = SingleFieldScienceGoalModel
						.getExtrapolatedFluxValues(best12mConfiguration, scienceGoal, Optional.of(nonOverlappingBWOverride),
								bestInBandCalibrator.get(), skyFreq, SingleFieldScienceGoalModel::getS_Antenna);

				return bestInBandCalibrator.get().getTimeAdjustedFlux() >= fluxValues.getS_antenna();

		} catch (UnableToDetermineCalibrationParametersException | InvalidFrequencyException
				| SourceNeverVisibleException e) {
			Log.logger(DGCOnlineCalibratorExpert.class).warning("Unable to determine s_rf and s_antenna: " + e.getMessage());

			return false;
		}

	}

	/**
	 * Bands 9 and 10 with Walsh switching get 15 GHz. Every other case, including a null band,
	 * gets 7.5 GHz.
	 */
	private Frequency getMaxOverlappingBW(final @NonNull ScienceGoal scienceGoal) {

		ReceiverBand receiverBand = scienceGoal.getReceiverBand();

		if (receiverBand != null && ReceiverBand.isReceiverBandInSet(receiverBand, 9, 10)
				&& scienceGoal.getSpectralSetupParameters().isWalshSwitching())
			return Frequency.createFrequencyGHZ(15);

		return Frequency.createFrequencyGHZ(7.5);
	}

	/**
	 * Recommended 12-m configurations are taken at the representative frequency. isTM2 picks the
	 * compact one, otherwise the best extended one.
	 */
	private Configuration getConfigurationFromWhichToInformDGC(final @NonNull ScienceGoal scienceGoal)
			throws InvalidConfigurationParametersException, SchedBlockExpert.UnableToDetermine12mCompactConfiguration {

		final RequiredConfigurations reqConfig = ConfigurationHelper.getRecommended12mConfigurations(scienceGoal,
				scienceGoal.getPerformanceParameters().getRepresentativeFrequency());

		return (isTM2 ? reqConfig.getTwelveMetreCompactConfig() : reqConfig.getBest12mExtConfig());
	}

	/**
	 * This static value affects every instance until it is reset to Optional.empty(). An outcome
	 * already in bwswRequiredCache for the same key is returned before this value is checked.
	 */
	public static void setTestBWSWCalibrator(Optional<DGCOnlineCalibratorExpert.DGCCalibratorType> testBWSWCalibrator) {
		DGCOnlineCalibratorExpert.testBWSWCalibrator = testBWSWCalibrator;
	}

	/**
	 * Stores the static B2B test value shared by every instance.
	 */
	public static void setTestB2BCalibrator(Optional<DGCOnlineCalibratorExpert.DGCCalibratorType> testB2BCalibrator) {
		DGCOnlineCalibratorExpert.testB2BCalibrator = testB2BCalibrator;
	}

	/**
	 * Checked exception for catalogue, geometric-mean and configuration failures during a search.
	 * Callers map it to FailedToCommunicateWithCalibratorServer, to Scheduled, or to false.
	 */
	public static class UnableToQueryCatalogueException extends Exception {

		public UnableToQueryCatalogueException(Exception e) {
			super(e);
		}

		public UnableToQueryCatalogueException(String message) {
			super(message);
		}

	}

}
