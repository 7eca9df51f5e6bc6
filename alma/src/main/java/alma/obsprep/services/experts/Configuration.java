package alma.obsprep.services.experts;

import alma.observatorycharacteristics.policies.AlmaPolicies;
import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.obsproject.TargetParameters;
import alma.obsprep.bo.schedblock.SchedulingConstraints;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.services.generator.refactored.RequestedArray;
import alma.obsprep.util.MiscUtils;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * An antenna configuration of the 12 m or 7 m array, as listed in ArrayConfigurations.txt
 * (otData.dir folder, then class path): its resolution and maximum recoverable scale at 100 GHz,
 * its shortest baseline and dish size, and its 12 m compact partner.
 */
public class Configuration {

    private static final String DATA = "alma/obsprep/services/experts/ArrayConfigurations.txt";
    private static final double REFERENCE_FREQUENCY_GHZ = 100.0;
    /**
     * This list is filled once by all() and never reread, so edits to the file only take effect
     * after a restart.
     */
    private static List<Configuration> known;

    public enum MultiplierEnumType {
        /** the 12 m compact configuration's time relative to the extended one */
        COMPACT12M,
        /** the 7 m array's time relative to the 12 m one */
        ACA7M,
        /** the total-power array's time relative to the 12 m one */
        ACATP
    }

    public static class UnableToDetermineConfigurationException extends Exception {
        public UnableToDetermineConfigurationException(String message) {
            super(message);
        }
    }

    private final String name;
    private final RequestedArray array;
    private final double resolutionArcsec;
    private final double recoverableScaleArcsec;
    private final double shortestBaselineM;
    private final double dishM;
    private final String compactPartner;
    private final double compactTimeRatio;

    /**
     * The columns are: name, array, resolution and recoverable scale (arcsec at 100 GHz), shortest
     * baseline and dish (m), compact partner ("-" for none), and compact time ratio. A short or
     * malformed line throws.
     */
    private Configuration(String[] columns) {
        name = columns[0];
        array = RequestedArray.valueOf(columns[1]);
        resolutionArcsec = Double.parseDouble(columns[2]);
        recoverableScaleArcsec = Double.parseDouble(columns[3]);
        shortestBaselineM = Double.parseDouble(columns[4]);
        dishM = Double.parseDouble(columns[5]);
        compactPartner = "-".equals(columns[6]) ? null : columns[6];
        compactTimeRatio = Double.parseDouble(columns[7]);
    }

    public String getName() {
        return name;
    }

    /**
     * Synchronized so that concurrent first calls read the file only once. A missing file throws
     * on every call, since nothing gets cached.
     */
    private static synchronized List<Configuration> all() {
        if (known == null) {
            URL source = MiscUtils.findResource(null, DATA);
            if (source == null) {
                throw new IllegalStateException("Array configurations " + DATA + " not found");
            }
            List<Configuration> read = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(source.openStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped.
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        read.add(new Configuration(line.split("\\s+")));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + source, e);
            }
            known = read;
        }
        return known;
    }

    /**
     * @return the configurations of the array, the most compact (coarsest resolution) first
     */
    public static List<Configuration> getKnownConfigurations(@NonNull RequestedArray array) {
        // Sorted by descending resolution value, so the coarsest and most compact configuration
        // comes first.
        return all().stream().filter(c -> c.array == array)
                .sorted(Comparator.comparingDouble((Configuration c) -> c.resolutionArcsec).reversed()).toList();
    }

    public static Configuration getMostCompactConfiguration(@NonNull RequestedArray array) throws UnableToDetermineConfigurationException {
        List<Configuration> configurations = getKnownConfigurations(array);
        if (configurations.isEmpty()) {
            throw new UnableToDetermineConfigurationException("No configuration is known for the " + array + " array");
        }
        return configurations.get(0);
    }

    /** @return the 7 m array's configuration */
    public static Configuration getACAConfiguration() throws UnableToDetermineConfigurationException {
        // This is the first 7 m configuration, so when several are listed the most compact one is
        // returned.
        return getMostCompactConfiguration(RequestedArray.SEVEN_M);
    }

    /**
     * @return the configuration of the array whose resolution for the goal's targets at the
     * frequency lies closest (by ratio) to the desired resolution
     */
    public static Configuration getBestConfiguration(@NonNull Angle desiredResolution, @NonNull Frequency frequency,
                                                     @NonNull RequestedArray array, @NonNull ScienceGoal goal) throws InvalidConfigurationParametersException {
        double desired = desiredResolution.getContentInUnits(Angle.UNIT_ARCSEC);
        // Rejecting zero or negative values keeps the log ratio finite.
        if (desired <= 0) {
            throw new InvalidConfigurationParametersException("The desired angular resolution must be positive: " + desiredResolution);
        }
        Configuration best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Configuration configuration : getKnownConfigurations(array)) {
            // Distance is measured by ratio. For 1 arcsec desired, 0.5 scores |ln 0.5| = 0.69 and
            // 1.8 scores |ln 1.8| = 0.59, so 1.8 wins. On a tie the earlier, more compact
            // configuration is kept.
            double distance = Math.abs(Math.log(configuration.getAchievableResolution(frequency.getContentInGHz(), goal, array) / desired));
            if (distance < bestDistance) {
                best = configuration;
                bestDistance = distance;
            }
        }
        // This is reached only when the array has no listed configuration.
        if (best == null) {
            throw new InvalidConfigurationParametersException("No configuration is known for the " + array + " array");
        }
        return best;
    }

    /**
     * @return the 12 m configuration, three steps more compact, that recovers the larger scales of
     * the given extended configuration
     */
    public static Configuration getSecondCompactConfiguration(@NonNull Configuration extended) throws InvalidConfigurationParametersException {
        for (Configuration configuration : all()) {
            // The partner is matched by name over all arrays. A configuration whose partner is
            // "-", such as NO_CONFIG, throws.
            if (configuration.name.equals(extended.compactPartner)) {
                return configuration;
            }
        }
        throw new InvalidConfigurationParametersException(extended.name + " has no 12 m compact configuration");
    }

    /**
     * @return whether the goal's largest scale is more than the extended configuration recovers at
     * the frequency, and the configuration has a 12 m compact partner to recover it
     */
    public static boolean getIsSecondConfigurationRequired(@NonNull Configuration extended, @NonNull Angle largestScale,
                                                           @NonNull Frequency frequency, @NonNull ScienceGoal goal) throws InvalidObsProgramParametersException {
        try {
            return extended.needsSecondCompactConfiguration(largestScale, frequency, goal);
        } catch (InvalidConfigurationParametersException e) {
            throw new InvalidObsProgramParametersException(e);
        }
    }

    /** @return the 12 m configurations the goal is scheduled in; none for a stand-alone ACA goal */
    public static ScienceGoalConfigurations getConfigurationsToBeScheduled(@NonNull ScienceGoal goal) throws InvalidObsProgramParametersException {
        ScienceGoalConfigurations scheduled = new ScienceGoalConfigurations();
        // A stand-alone ACA goal gets an empty result.
        if (!goal.isStandAloneACA()) {
            try {
                RequiredConfigurations required = ConfigurationHelper.getRecommended12mConfigurations(goal, goal.getRepresentativeFrequencyInSky());
                // A null compact entry means the extended configuration suffices on its own.
                scheduled.add(new ScienceGoalConfigurations.ScheduledConfigurations(required.getBest12mExtConfig(),
                        required.has12mCompactConfiguration() ? required.getTwelveMetreCompactConfig() : null));
            } catch (InvalidConfigurationParametersException | SchedBlockExpert.UnableToDetermine12mCompactConfiguration e) {
                throw new InvalidObsProgramParametersException(e);
            }
        }
        return scheduled;
    }

    /**
     * The long-baseline configurations of the 12 m array (proposer's guide), whose baselines need
     * differential gain calibration (band-to-band or bandwidth switching) to transfer phases at
     * high frequency.
     */
    private static final Set<String> LONG_BASELINE_CONFIGURATIONS = Set.of("C-8", "C-9", "C-10");
    private static Properties phaseCalConeSeparations;

    /** Stands for no configuration where one is optional. */
    public static final Configuration NO_CONFIG = new Configuration(new String[] {"none", "TWELVE_M", "0", "0", "0", "12", "-", "0"});

    public static boolean isLongBaselineConfiguration(@NonNull Configuration configuration) {
        return LONG_BASELINE_CONFIGURATIONS.contains(configuration.name);
    }

    /** @return the mean declination of the targets with a fixed position; the site's latitude without one */
    public static Angle determineAverageDeclination(@NonNull TargetParameters[] targets) {
        // Targets without field centre coordinates are left out. With none left, the site latitude
        // is used, which puts transit at the zenith.
        return Angle.createAngleDegs(Stream.of(targets).filter(t -> t.getFieldCenterCoordinates() != null)
                .mapToDouble(t -> t.getFieldCenterCoordinates().getICRSSkyCoordinates().getLatitude().getDegs()).average().orElse(SchedulingConstraints.SITE_LATITUDE_DEG));
    }

    public static boolean isDGCConfiguration(@NonNull Configuration configuration) {
        return LONG_BASELINE_CONFIGURATIONS.contains(configuration.name);
    }

    public static Set<Configuration> getDGCConfigurations() {
        return all().stream().filter(Configuration::isDGCConfiguration).collect(Collectors.toSet());
    }

    /**
     * @return how far from the targets phase calibrators are searched for in this configuration and
     * receiver band, after PhaseCalConeSeparation.properties
     * @throws NoSuchElementException when the file gives none
     */
    public Angle getPhaseCalConeSeparation(int receiverBand) {
        synchronized (Configuration.class) {
            // A missing file leaves an empty set cached, so every later lookup throws
            // NoSuchElementException.
            if (phaseCalConeSeparations == null) {
                Properties read = new Properties();
                URL source = MiscUtils.findResource(null, "alma/obsprep/services/experts/PhaseCalConeSeparation.properties");
                if (source != null) {
                    try (InputStreamReader in = new InputStreamReader(source.openStream(), StandardCharsets.UTF_8)) {
                        read.load(in);
                    } catch (IOException e) {
                        throw new UncheckedIOException("Cannot read " + source, e);
                    }
                }
                phaseCalConeSeparations = read;
            }
        }
        // The value is a comma list with one entry per band, so band 3 is the third entry. A
        // configuration absent from the file throws below.
        String[] perBand = phaseCalConeSeparations.getProperty(name, "").split(",");
        if (receiverBand < 1 || receiverBand > perBand.length || perBand[receiverBand - 1].isBlank()) {
            throw new NoSuchElementException("No phase calibrator search radius for " + name + " in band " + receiverBand);
        }
        // Entries are in degrees. A non-numeric entry throws NumberFormatException.
        return Angle.createAngle(Double.parseDouble(perBand[receiverBand - 1].trim()), Angle.UNIT_DEG);
    }

    /** A largest scale of zero asks for no extended emission. */
    boolean needsSecondCompactConfiguration(Angle largestScale, Frequency frequency, ScienceGoal goal) throws InvalidConfigurationParametersException {
        // The recoverable scale is taken for the 12 m array, so a configuration of another array
        // that has a partner throws.
        return !largestScale.isZero() && compactPartner != null && largestScale.getContentInUnits(Angle.UNIT_ARCSEC)
                > getRecoverableScale(frequency.getContentInGHz(), goal.getTargetParameters(), RequestedArray.TWELVE_M);
    }

    /**
     * The time multiplier of a goal: for ACA7M and ACATP the observatory's ratio of that array's
     * time to the 12 m time; for COMPACT12M the compact configuration's share of the extended time
     * when the goal needs one, else 0.
     */
    public static double getArrayTimeMultiplier(@NonNull MultiplierEnumType type, @NonNull ScienceGoal goal) throws InvalidObsProgramParametersException {
        if (type != MultiplierEnumType.COMPACT12M) {
            // Policies are keyed by the enum constant's name, so renaming a constant changes the
            // lookup.
            return AlmaPolicies.getInstance().getArrayTimeMultiplier(type.name());
        }
        if (goal.isStandAloneACA()) {
            // A stand-alone ACA goal has no 12 m time to scale.
            return 0;
        }
        try {
            RequiredConfigurations configurations = ConfigurationHelper.getRecommended12mConfigurations(goal, goal.getRepresentativeFrequencyInSky());
            // The ratio comes from the extended configuration's line in the file, not from the
            // compact one's.
            return configurations.has12mCompactConfiguration() ? configurations.getBest12mExtConfig().compactTimeRatio : 0;
        } catch (InvalidConfigurationParametersException e) {
            throw new InvalidObsProgramParametersException(e);
        }
    }

    /** @return the resolution (arcsec) for the goal's targets at the frequency */
    public double getAchievableResolution(double frequencyGHz, @NonNull ScienceGoal goal, @NonNull RequestedArray array) throws InvalidConfigurationParametersException {
        return resolutionArcsec * scaleFactor(frequencyGHz, goal.getTargetParameters(), array);
    }

    /** @return the maximum recoverable scale (arcsec) for the targets at the frequency */
    public Double getRecoverableScale(double frequencyGHz, @NonNull TargetParameters[] targets, @NonNull RequestedArray array) throws InvalidConfigurationParametersException {
        return recoverableScaleArcsec * scaleFactor(frequencyGHz, targets, array);
    }

    /*
     * Scales go as the wavelength. Away from the zenith, baselines along the meridian are
     * foreshortened by sin(elevation) at transit, which stretches the beam along that axis: the
     * geometric mean of the two axes grows as 1/sqrt(sin(elevation)).
     */
    private double scaleFactor(double frequencyGHz, TargetParameters[] targets, RequestedArray requested) throws InvalidConfigurationParametersException {
        // A configuration only scales for its own array.
        if (requested != array) {
            throw new InvalidConfigurationParametersException(name + " is a configuration of the " + array + " array, not of " + requested);
        }
        if (frequencyGHz <= 0) {
            throw new InvalidConfigurationParametersException("The frequency must be positive: " + frequencyGHz + " GHz");
        }
        double elevation = transitElevationDeg(targets);
        // At zero elevation the scale would be infinite; below zero the square root is undefined.
        if (elevation <= 0) {
            throw new InvalidConfigurationParametersException("The targets never rise above the horizon of the array");
        }
        // At 200 GHz and 30 degrees elevation: 100 / 200 / sqrt(0.5) is about 0.71, so 1 arcsec at
        // the reference becomes 0.71 arcsec.
        return REFERENCE_FREQUENCY_GHZ / frequencyGHz / Math.sqrt(Math.sin(Math.toRadians(elevation)));
    }

    /**
     * @return the elevation at transit of the targets' mean declination; 90 when no target has a
     * fixed position (solar-system objects have none)
     */
    private static double transitElevationDeg(TargetParameters[] targets) {
        // A target at the site's latitude transits at 90 degrees; one 60 degrees away transits at
        // 30.
        return 90.0 - Math.abs(determineAverageDeclination(targets).getDegs() - SchedulingConstraints.SITE_LATITUDE_DEG);
    }

    /**
     * @return the percentage of a dish's aperture shadowed by its nearest neighbour, on the
     * shortest baseline pointing at the goal's targets at transit
     */
    public double getShadowingFactorForArray(@NonNull ScienceGoal goal) throws InvalidObsProgramParametersException {
        // Transit is the highest elevation the targets reach, so this gives the least shadowing
        // they see.
        double elevation = transitElevationDeg(goal.getTargetParameters());
        if (elevation <= 0) {
            throw new InvalidObsProgramParametersException("The targets never rise above the horizon of the array");
        }
        // The projected separation of the two dishes, in dish diameters
        double d = shortestBaselineM * Math.sin(Math.toRadians(elevation)) / dishM;
        // At one diameter or more apart in projection the dishes do not overlap, which also keeps
        // acos and the square root in range. For a 15 m baseline, 12 m dishes and 30 degrees
        // elevation: d = 0.625, so about 26% is shadowed.
        if (d >= 1) {
            return 0;
        }
        // Overlap of two circles of one diameter with centres d apart, over the area of one circle
        return 100.0 * 2.0 / Math.PI * (Math.acos(d) - d * Math.sqrt(1 - d * d));
    }
}
