/*
 * Reads the telescope-capability section of the observing-tool XML configuration and serves it
 * through a lazily built, process-wide singleton. The private constructor takes every value from
 * OTXMLConfigurationReader and converts angles and frequencies through OTConfigurationHelper. It
 * also builds per-array antenna tables, checks the reference offsets, and registers the allowed
 * correlator modes with OTConfigModeDecoder. Callers use getInstance, and refreshCapabilities
 * drops the instance so the next getInstance runs the constructor again. The getNumAntennas
 * overloads all reduce to one band lookup that falls back to the nominal array size, and several
 * list getters drop band 2 entries whenever MiscUtils reports that band disabled.
 */
package alma.observatorycharacteristics.capabilities;

import alma.hla.runtime.obsprep.util.Log;
import alma.observatorycharacteristics.configuration.AntennaAssignment;
import alma.observatorycharacteristics.configuration.InterferometricReferenceOffsetsType;
import alma.observatorycharacteristics.configuration.NonSiderealObjectType;
import alma.observatorycharacteristics.configuration.NonStandardSingleContinuumFrequencyBand;
import alma.observatorycharacteristics.configuration.OTConfiguration;
import alma.observatorycharacteristics.configuration.OTXMLConfigurationReader;
import alma.observatorycharacteristics.configuration.ReferencePositionOffset;
import alma.observatorycharacteristics.configuration.SpectralScanBandsType;
import alma.observatorycharacteristics.configuration.VLBIFrequencyBands;
import alma.obsprep.bo.enumerations.Array;
import alma.obsprep.bo.obsproject.SpectralSetupParameters;
import alma.obsprep.bo.schedblock.AbstractCorrelatorConfiguration;
import alma.obsprep.bo.schedblock.OTConfigModeDecoder;
import alma.obsprep.bo.schedblock.ReceiverBand;
import alma.obsprep.bo.schedblock.SpectralSpec;
import alma.obsprep.services.experts.ObservingModeProperties;
import alma.obsprep.services.generator.InvalidObsProgramParametersException;
import alma.obsprep.util.FrequencyRange;
import alma.obsprep.util.MiscUtils;
import alma.valuetypes.Angle;
import alma.valuetypes.Frequency;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * ALMA reflection of the available configuration options in the
 * OTConfiguration.xml file.
 *
 */

public class AlmaCapabilities {

	/**
	 * The Frequency of receiver band B2 continuum
	 */
	private static final double B2_CONTINUUM_FREQ = 89.7; // GHz


	/**
	 * Declared volatile so the unsynchronized first check in getInstance sees a fully built
	 * instance once another thread publishes it inside the lock.
	 */
	private static volatile AlmaCapabilities almaCapabilitiesSingleton = null;

	/**
	 * Array to receiver band number to antenna count, used for science observations. Each inner
	 * map is created the first time the constructor meets that array, and a band may appear only
	 * once per array.
	 */
	private final Map<Array, Map<Integer, Integer>> bandSpecificNoOfAntennas = new HashMap<>();
	/**
	 * Same shape and rules as bandSpecificNoOfAntennas, but filled from the separate data-rate
	 * assignment list. It is read only by the getNumAntennasForDataRates methods.
	 */
	private final Map<Array, Map<Integer, Integer>> bandSpecificNoOfAntennasForDataRates = new HashMap<>();
	/**
	 * Filled only for ARRAY_12M, ARRAY_7M and ARRAY_TP. It is the fallback whenever no receiver
	 * band is known or a band lookup fails.
	 */
	private final Map<Array, Integer> nominalNumberOfAntennas = new HashMap<>();


	/**
	 * The elevation limit and the three warning angles below are converted once in the constructor
	 * and handed out by the getEl getters.
	 */
	private final Angle elevationLimit;
	private final Angle minElevationWarning;
	private final Angle maxElevationWarning;
	private final Angle minElevationWarnThreshold;

	/**
	 * Resource name of the observing-mode list read by getObservingModeList, stored with
	 * surrounding whitespace trimmed.
	 */
	private final String modelistFileName;
	private final List<Frequency> standardHolographyFrequencies;
	/**
	 * Band names as strings, one per configured band, filtered on each call by
	 * getAvailableReceiverBands.
	 */
	private final List<String> availableReceiverBands;
	/**
	 * Raw configuration entries. The two lists below are built from them on first use and then
	 * cached.
	 */
	private final SpectralScanBandsType spectralScanReceiverBands;
	/**
	 * Lazily filled cache for getSpectralScanReceiverBands. While empty, it means the cache has
	 * not been built yet.
	 */
	private final List<ReceiverBand> spectralScanBands = new ArrayList<>();
	/**
	 * Lazily filled cache for getTPSpectralScanReceiverBands, holding only bands whose entry
	 * allows total-power spectral scans.
	 */
	private final List<ReceiverBand> tpSpectralScanBands = new ArrayList<>();

	
	/**
	 * Taken from the MaxNumberSPWs value of the configuration and returned unchanged by
	 * getMaxNumberSw.
	 */
	private final int maxNumberSpectralWindows;

	/**
	 * Both polarization flags are overwritten in the constructor, so their initializers never
	 * reach a caller.
	 */
	private boolean isFullPolarizationAllowed = false;
	private boolean isFullPolarizationRestricted = true;

	/**
	 * Standard continuum LO1 frequencies. When band 2 is disabled, entries equal to
	 * B2_CONTINUUM_FREQ are removed on read.
	 */
	private final List<Frequency> continuumFrequencies;
	private final List<Frequency> continuumPolarizationFrequencies;
    /**
     * Read from the Telescope system property, defaulting to Cycle12. In this class it is used
     * only in messages and in the log line written when the singleton is built.
     */
    private final String telescope;
	/**
	 * The parsed capability root. The VLBI and non-standard continuum getters query it directly on
	 * every call instead of copying values out.
	 */
	private OTConfiguration.TelescopeCapabilities telescopeCapabilities;
	private final List<OTConfiguration.TelescopeCapabilities.SolarBands.SolarBand> solarBands;
	private final List<String> dgcB2BReceiverbands;
	/**
	 * Lazily filled cache of ReceiverBand objects resolved from dgcB2BReceiverbands.
	 */
	private final List<ReceiverBand> dgcB2BBands = new ArrayList<>();
	/**
	 * Checked in the constructor to hold at least one entry, with every NON_SIDEREAL entry naming
	 * its object. Both offset lookups rely on that check.
	 */
	private final InterferometricReferenceOffsetsType interferometricReferenceOffsets;



	/**
	 * Constructor
	 *
	 * @throws InvalidObsProgramParametersException
	 */
	private AlmaCapabilities() throws InvalidObsProgramParametersException {

			// Read before parsing so that a parse failure message can name the telescope.
			telescope = System.getProperty("Telescope","Cycle12");

		// Parsing failures become an unchecked RuntimeException. Unlike
		// InvalidObsProgramParametersException, that escapes getInstance instead of being logged
		// there.
		try {
		  telescopeCapabilities = OTXMLConfigurationReader.getInstance().getOTConfiguration().getTelescopeCapabilities();
		} catch (JAXBException| OTXMLConfigurationReader.InvalidOTCOnfigurationException e) {
		  throw new RuntimeException("Unable to parse the "+telescope+"OTConfiguration.xml file "+e.getMessage());
		} 
			
		
		// Every later assignment reads from telescopeCapabilities, so this fetch must stay first.
		availableReceiverBands = telescopeCapabilities.getAvailableReceiverBands().getBand().stream().map(b -> b.toString()).toList();

		// These three puts define which arrays getNominalNumAntennas can answer for.
		nominalNumberOfAntennas.put(Array.ARRAY_12M, telescopeCapabilities.getNoOf12MAntennas().intValue());
		nominalNumberOfAntennas.put(Array.ARRAY_7M, telescopeCapabilities.getNoOf7MAntennas().intValue());
		nominalNumberOfAntennas.put(Array.ARRAY_TP, telescopeCapabilities.getNoOfTPAntennas().intValue());

		// Make sure that the Observing Mode List property does not contain any leading or trailing whitespace
		modelistFileName = StringUtils.trim(telescopeCapabilities.getStandardObservingModeList());

		// Get the standard holography frequencies
		standardHolographyFrequencies = OTConfigurationHelper.getFrequencyList(telescopeCapabilities.getStandardHolographyFrequencies());
		

		// Get the max elevations and warning
		elevationLimit = OTConfigurationHelper.getAngle(telescopeCapabilities.getElevationLimit());
		// Four angles are read from four separate configuration elements.
		minElevationWarnThreshold = OTConfigurationHelper.getAngle(telescopeCapabilities.getMinElevationWarningThreshold());
		minElevationWarning = OTConfigurationHelper.getAngle(telescopeCapabilities.getMinElevationWarning());
		maxElevationWarning = OTConfigurationHelper.getAngle(telescopeCapabilities.getMaxElevationWarning());

			// Spectral Scan Data Rate Computation Properties
		spectralScanReceiverBands = telescopeCapabilities.getSpectralScanReceiverBands();

			// Band names are kept as strings here. They are resolved to ReceiverBand lazily in
			// getDGCB2BReceiverBands, so an unknown name fails only when that method is first
			// called.
			dgcB2BReceiverbands = telescopeCapabilities.getDGCB2BReceiverBands().getBand().stream().map(b -> b.toString()).toList();

			//Setup the correlator mode mapping
		OTConfigModeDecoder.getInstance().setAvailableModes(telescopeCapabilities.getAvailableCorrelatorModes().getMode().stream().map(BigInteger::intValue).collect(Collectors.toSet()));

		// maximum number of spectral windows

		maxNumberSpectralWindows = telescopeCapabilities.getMaxNumberSPWs().intValue();

		// Reads the FullPolarisationAllowed configuration value, spelled with an s, into the field
		// spelled with a z.
		isFullPolarizationAllowed = telescopeCapabilities.isFullPolarisationAllowed();

		// Taken from the FullPolarisationRestricted value and returned unchanged by
		// isFullPolarizationRestricted.
		isFullPolarizationRestricted = telescopeCapabilities.isFullPolarisationRestricted();

		// Standard continuum LO1 frequencies, converted through
		// OTConfigurationHelper.getFrequencyList.
		continuumFrequencies = OTConfigurationHelper.getFrequencyList(telescopeCapabilities.getStandardContinuumLO1Frequencies());

		// The polarization variant, read from its own configuration element and filtered the same
		// way for band 2.
		continuumPolarizationFrequencies = OTConfigurationHelper.getFrequencyList(telescopeCapabilities.getStandardContinuumLO1PolarisationFrequencies());


			//TODO: Investigate if it is necessary to do default assignments
		// Load any band dependent antenna schemes for science observations   
		for (AntennaAssignment.AntennasAssignedToBand antennaAssignment : telescopeCapabilities.getAntennaBandAssignment().getAntennasAssignedToBand()) {

				// Maps the configuration's array name onto the Array enum used as the outer key.
				Array array = OTConfigurationHelper.mapPrincipalArray(antennaAssignment.getArray());
		    
			// Creates the per-array map on first sight, so arrays with no entries in the
			// configuration stay absent as keys.
			if (!bandSpecificNoOfAntennas.containsKey(array))
				bandSpecificNoOfAntennas.put(array, new HashMap<Integer, Integer>());

			// Integer receiver band number, used as the inner key.
			Integer band = antennaAssignment.getBand();
			// The configured count converted to int.
			Integer noAntennas = antennaAssignment.getNoAntennas().intValue();

			// A second entry for the same array and band aborts construction. Example: two 12 m
			// entries for band 3 throw here, and getInstance then returns null.
			if (bandSpecificNoOfAntennas.get(array).containsKey(band))
				throw new InvalidObsProgramParametersException("The number of antennas for receiver band " + band + " has already been specified");					
			// Stores the count for this array and band.
			bandSpecificNoOfAntennas.get(array).put(band, noAntennas);   
		}   

	// Second pass with identical rules, filling the data-rate table from its own assignment list.
	for (AntennaAssignment.AntennasAssignedToBand antennaAssignment : telescopeCapabilities.getAntennaBandAssignmentForDataRates().getAntennasAssignedToBand()) {

				// Maps the configuration array onto the Array key, as in the science pass.
				Array array = OTConfigurationHelper.mapPrincipalArray(antennaAssignment.getArray());
		    
			// Creates the per-array map on first sight.
			if (!bandSpecificNoOfAntennasForDataRates.containsKey(array))
				bandSpecificNoOfAntennasForDataRates.put(array, new HashMap<Integer, Integer>());

			// Band number used as the inner key.
			Integer band = antennaAssignment.getBand();
			// The configured count converted to int.
			Integer noAntennas = antennaAssignment.getNoAntennas().intValue();

			// Duplicates are checked separately from the science table, so a band may appear once
			// in each list.
			if (bandSpecificNoOfAntennasForDataRates.get(array).containsKey(band))
				throw new InvalidObsProgramParametersException("The number of antennas for receiver band " + band + " has already been specified");					
			// Stores the count used only by the data-rate lookups.
			bandSpecificNoOfAntennasForDataRates.get(array).put(band, noAntennas);   
		}  

			// Stored as the configuration's own list and later exposed read-only through
			// getSolarBands and the full-polarization filter.
			solarBands = telescopeCapabilities.getSolarBands().getSolarBand();

		// Kept as the whole configuration element. Both offset lookups stream over its entries on
		// every call.
		interferometricReferenceOffsets = telescopeCapabilities.getInterferometricReferenceOffsets();

		// Set only inside the loop, so it stays false exactly when the offset list is empty.
		boolean referenceOffsetDefined = false;

		// Validates every configured reference offset once, so the lookups need not check again.
		for (alma.observatorycharacteristics.configuration.ReferenceOffset interferometricReferenceOffset : interferometricReferenceOffsets.getReferenceOffset()) {
				// Set inside the loop, so any entry at all counts as a defined offset.
				referenceOffsetDefined = true;

			// This guarantees getNonSiderealObject is non-null for every NON_SIDEREAL entry, which
			// the equals call in getNonSiderealInterferometricReferenceOffset depends on.
			if (interferometricReferenceOffset.getReferencePositionType().equals(ReferencePositionOffset.NON_SIDEREAL) && (interferometricReferenceOffset.getNonSiderealObject() == null))
				throw new InvalidObsProgramParametersException("A non-sidereal reference position has been specified but no nonsidereal object type has been specified");

		}

		// An empty offset list aborts construction, whatever the types of the entries.
		if (!referenceOffsetDefined)
			throw new InvalidObsProgramParametersException("No non-sidereal reference positions specified");

	}

    /**
     * @param referencePositionOffsetType   InterferometricReferenceOffsets not including a non-sidereal object
     * @param receiverBand
     * @return A reference offset
     */
    public ReferenceOffset getInterferometricReferenceOffset(@NonNull ReferencePositionOffset referencePositionOffsetType, final int receiverBand) throws UnableToFindOffsetException {

			// The constructor sets interferometricReferenceOffsets once and keeps it for the
			// object's life.
			if (interferometricReferenceOffsets == null)
				throw new RuntimeException("No reference offsets defined");

			// Returns the first entry whose type and band both match. The non-sidereal object
			// field is not consulted, so for the NON_SIDEREAL type the first entry for the band
			// wins whatever its object.
			alma.observatorycharacteristics.configuration.ReferenceOffset referenceOffset = interferometricReferenceOffsets.getReferenceOffset().stream()
					.filter(offset -> (offset.getReferencePositionType().equals(referencePositionOffsetType) && receiverBand==offset.getReceiverBand()))
					.findFirst()
					.orElseThrow(() -> new UnableToFindOffsetException());

			// Converts the configured longitude and latitude through OTConfigurationHelper into
			// the public ReferenceOffset record.
			return new ReferenceOffset(OTConfigurationHelper.getLongitude(referenceOffset.getOffsetLongitude()),OTConfigurationHelper.getLatitude(referenceOffset.getOffsetLatitude()));
	
    }


	/**
	 * Retrieve the AlmaCapabilities singleton
	 *
	 * @return
	 */
	public static AlmaCapabilities getInstance() {

			// Double-checked locking. The lock is taken only while no instance exists, and the
			// inner check stops a second thread from building another one.
			if (almaCapabilitiesSingleton == null) {  
					// Locks on the class object, the same lock refreshCapabilities uses.
					synchronized (AlmaCapabilities.class) {  
							// Re-checked under the lock, because another thread may have built the
							// instance while this one waited.
							if (almaCapabilitiesSingleton == null) {  
									// Wrap the singleton in a try catch so that any failure in the constructor allows for graceful catching 
									// downstream rather than a nasty initializer error
								try {
									// If the constructor throws
									// InvalidObsProgramParametersException, the field stays null.
									// Every call then retries construction and returns null until
									// the configuration is valid.
									almaCapabilitiesSingleton = new AlmaCapabilities();
									// Logged at config level only after construction succeeds.
									Log.logger(AlmaCapabilities.class).config("Telescope = "+almaCapabilitiesSingleton.telescope);
								} catch (InvalidObsProgramParametersException e) {
									// The validation error is logged with its stack trace and not
									// rethrown.
									Log.logger(AlmaCapabilities.class).log(Level.WARNING,e.getMessage(),e);
								} 
							} 
					} 
			}

			// May be null when construction failed validation, so callers must be prepared for
			// that.
			return almaCapabilitiesSingleton;
	}

	/**
	 * Discard the singleton so that it is rebuilt on the next call to getInstance
	 */
	public static void refreshCapabilities() {

			// Takes the same class lock as getInstance, so a clear cannot interleave with a
			// construction in progress.
			if (almaCapabilitiesSingleton != null) {  
					synchronized (AlmaCapabilities.class) {  
							// Re-checked under the lock before clearing.
							if (almaCapabilitiesSingleton != null) {  
									// Only the static reference is cleared. Instances already
									// handed out keep their values, and the next getInstance
									// builds a fresh one.
									almaCapabilitiesSingleton = null;
							} 
					} 
			}
	}

	/**
	 * 
	 * @param array
	 * @param receiverBand
	 * @return
	 * @throws ReceiverBand.ReceiverNotFoundException
	 */
	public int getNumAntennas(@NonNull Array array, final ReceiverBand receiverBand) throws ReceiverBand.ReceiverNotFoundException {

			// If no receiver band has been specified, return the nominal number of antennas
			if (receiverBand == null)
					return getNominalNumAntennas(array);

			// The band number is the inner key in bandSpecificNoOfAntennas.
			Integer band = receiverBand.getNumber();

			// An array with no entries in the assignment list throws instead of falling back to
			// the nominal count.
			if (!bandSpecificNoOfAntennas.containsKey(array))
					throw new ReceiverBand.ReceiverNotFoundException("Unable to find the number of antennas for receiver band " + band + " for array " + array);  

			// Per-band counts for the requested array.
			Map<Integer, Integer> antennaAssignmentByBand = bandSpecificNoOfAntennas.get(array);

			// Example: if the configuration assigns 40 antennas to band 7 on ARRAY_12M, band 7
			// returns 40 while band 3, if unlisted, throws here.
			if (antennaAssignmentByBand == null || !antennaAssignmentByBand.containsKey(band))
				throw new ReceiverBand.ReceiverNotFoundException("Unable to find the number of antennas for receiver band " + band + " for array " + array);  

			// The stored Integer is unboxed to the int result.
			return antennaAssignmentByBand.get(band);


	}

	/**
	 * Returns elevationLimit through Angle.deepCopy.
	 */
	public Angle getElLimit(){
			return elevationLimit.deepCopy();
	}

	/**
	 * Returns minElevationWarning through Angle.deepCopy.
	 */
	public Angle getElLoWarn(){
			return minElevationWarning.deepCopy();
	}

	/**
	 * Returns minElevationWarnThreshold through Angle.deepCopy.
	 */
	public Angle getElLoWarnThreshold() {
			return minElevationWarnThreshold.deepCopy();
	}

	/**
	 * Returns maxElevationWarning through Angle.deepCopy.
	 */
	public Angle getElHiWarn(){
			return maxElevationWarning.deepCopy();
	}

	/**
	 * Returns maxNumberSpectralWindows, read once from MaxNumberSPWs in the constructor.
	 */
	public int getMaxNumberSw(){
			return maxNumberSpectralWindows;
	}

	/**
	 * Loads the standard mode property file
	 *
	 * @return observingModes
	 */
	public ObservingModeProperties[] getObservingModeList() {

			// The list is read afresh on every call. Nothing is cached.
			URL resource = MiscUtils.findResource(null, modelistFileName);

			// Collects the modes from the list in file order.
			List<ObservingModeProperties> modes = new ArrayList<>();

			// Any failure to open or read the list, including a problem with the resolved
			// resource, is handled by the outer catch.
			try (InputStream is = resource.openStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					// Holds each raw line read from the list.
					String line;

					// Reads until end of stream, one mode entry per line.
					while ((line = br.readLine()) != null) {

							// Trimmed so that indented comments and whitespace-only lines are
							// recognised.
							String trimmedLine = line.trim();

							// Lines starting with # and blank lines are skipped before parsing.
							if (trimmedLine.startsWith("#") || trimmedLine.equals(""))
									continue; // skip comments, empty
							// lines

							try {

									// A line without "=" makes nameAndFile[1] throw. The inner catch logs
									// it and skips only that line, so the remaining modes still
									// load.
									String[] nameAndFile = trimmedLine.split("=");
									// Text before the first "=" is the mode name. For a line
									// a=b=c, only b is taken as the file and c is ignored.
									String obsModeName = nameAndFile[0].trim();
									// Property file name, trimmed like the mode name.
									String propertyFile = nameAndFile[1].trim();
									// Builds the mode from its name and its property file.
									ObservingModeProperties observingModeProperties = new ObservingModeProperties(obsModeName,propertyFile);
									// The document is read here, so a mode whose file fails to
									// load is logged by the inner catch and left out of the
									// result.
									observingModeProperties.readObservingModeDocument();
									// Added only after its document was read without an exception.
									modes.add(observingModeProperties);

							} catch (Exception e) {
									// Logs the failure and moves on to the next line.
									Log.logger(this).log(Level.SEVERE,"Problems reading standard modes - check the input file",e);
							}
					}

			} catch (Exception e) {

					// Modes already loaded before a read failure stay in the list, and the three
					// fallback modes are appended after them.
					Log.logger(this).log(Level.WARNING,"Failed to open standard mode list, using a dummy",e);      
					// Unlike entries from the list, the three fallback modes are added without
					// calling readObservingModeDocument.
					modes.add( new ObservingModeProperties("Tower Holography", "config/TowerHolographyMode.xml"));    
					modes.add( new ObservingModeProperties("Optical Pointing", "config/OpticalPointingMode.xml"));   
					modes.add( new ObservingModeProperties("Standard Interferometry", "config/StandardInterferometryMode.xml"));
			}

			// Logs how many modes are returned, including any fallback modes.
			Log.logger(this).config("Loaded "+modes.size()+" Observing modes");

			// Copies the collected modes into an array.
			return modes.toArray( new ObservingModeProperties[modes.size()] );

	}

	/**
	 * get the standard Holography frequencies
	 *
	 * @return
	 */
	public List<Frequency> getStandardHolographyFrequencies() {

			// A read-only view of the list built in the constructor.
			return Collections.unmodifiableList(standardHolographyFrequencies);

	}

	/**
	 * Returns the available receiver bands
	 *
	 * @return
	 */
	public List<String> getAvailableReceiverBands() {

			// The band 2 check runs on every call, so a change in the flag shows up immediately.
			if (MiscUtils.isB2Disabled())
					return availableReceiverBands.stream().filter(band -> !band.contains("ALMA_RB_02")).toList();

			// The unfiltered view when band 2 is enabled.
			return Collections.unmodifiableList(availableReceiverBands);

	}


	/**
	 * Synchronized so that two first calls cannot both fill the cache.
	 */
	public synchronized List<ReceiverBand> getSpectralScanReceiverBands() {

			// The flag is read on each call, but it affects the result only while the cache is
			// still being built.
			boolean isB2Disabled = MiscUtils.isB2Disabled();

			// Checked only when assertions are enabled. The field is final and initialized, so
			// this assertion always holds.
			assert this.spectralScanBands != null;

			// Builds the cache only on the first call. Later calls return the same list, so band 2
			// is excluded according to the flag at the moment the cache was built.
			if (this.spectralScanBands.isEmpty()) {

					// Walks the configured spectral-scan bands in configuration order.
					for (SpectralScanBandsType.SpectralScanBand band : spectralScanReceiverBands.getSpectralScanBand()) {

							// Skips only band number 2, and only while it is disabled.
							if (isB2Disabled && (band.getBand() == 2))
									continue;

							// Resolves the integer band number to its ReceiverBand.
							ReceiverBand receiverBand = ReceiverBand.getReceiverBand(band.getBand());

							// An unresolved band fails the call with an unchecked exception,
							// before it is cached.
							if (receiverBand == null)
									throw new RuntimeException("Unknown receiver band specified in the XML configuration file");

							// The returned list is the cache itself, not a copy.
							this.spectralScanBands.add(receiverBand);
					}

			}

			// Returns the cache built on the first call.
			return spectralScanBands;
	}


	/**
	 * Unlike getSpectralScanReceiverBands, this getter applies no band 2 filter and is not
	 * synchronized.
	 */
	public List<ReceiverBand> getTPSpectralScanReceiverBands() {

			// If no band allows total-power scans, the list stays empty and the loop reruns on
			// every call.
			if (tpSpectralScanBands.isEmpty()) {      

					// Walks the same configured entries as the interferometric spectral-scan list.
					for (SpectralScanBandsType.SpectralScanBand band : spectralScanReceiverBands.getSpectralScanBand()) {
							// Every entry is resolved and checked, including those not allowed for
							// total-power scans.
							ReceiverBand receiverBand = ReceiverBand.getReceiverBand(band.getBand());
							// An unresolved band number aborts the call before the cache is
							// filled.
							if (receiverBand == null)
									throw new RuntimeException("Unknown receiver band specified in the XML configuration file");

							// Only entries flagged for total-power spectral scans are kept.
							if (band.isIsTPSpectralScanAllowed())
								tpSpectralScanBands.add(receiverBand);
					}   

			}

			// Returns the cache itself.
			return tpSpectralScanBands;

	}


	/**
	 * Resolves the string band names from the constructor into ReceiverBand objects and caches
	 * them.
	 */
	public List<ReceiverBand> getDGCB2BReceiverBands() {

			// Builds the cache only on the first call.
			if (dgcB2BBands.isEmpty()) {

					// Keeps the order in which the names appear in the configuration.
					for (String band : dgcB2BReceiverbands) {
							// Names are resolved through the String overload of getReceiverBand. A
							// name that does not resolve aborts the call.
							if (ReceiverBand.getReceiverBand(band) == null)
									throw new RuntimeException("Unknown receiver band specified as part of the DGCB2BReceiverBands property");

							// Looks the name up a second time to add the result.
							dgcB2BBands.add(ReceiverBand.getReceiverBand(band));
					}

			}

			// Returns the cache itself.
			return dgcB2BBands;

	}


	/**
	 * Returns the list of fixed continuum frequencies
	 *
	 * @return
	 */
	public List<Frequency> getContinuumFrequencies() {

			// Filtering is by exact equality with 89.7 GHz, so only a frequency that converts to
			// exactly that double is removed.
			if (MiscUtils.isB2Disabled())
					return continuumFrequencies.stream().filter(freq -> freq.getContentInGHz() != AlmaCapabilities.B2_CONTINUUM_FREQ).toList();

			// The unfiltered read-only view.
			return Collections.unmodifiableList(continuumFrequencies);			

	}


	/**
	 * Applies the same exact 89.7 GHz band 2 filter as getContinuumFrequencies, to the
	 * polarization list.
	 */
	public List<Frequency> getPolarizationFrequencies() {

			// The band 2 flag is checked on each call.
			if (MiscUtils.isB2Disabled())
					return continuumPolarizationFrequencies.stream().filter(freq -> freq.getContentInGHz() != AlmaCapabilities.B2_CONTINUUM_FREQ).toList();

			// The unfiltered read-only view.
			return Collections.unmodifiableList(continuumPolarizationFrequencies);

	}

	/**
	 * One LO1 frequency per standard VLBI band, rebuilt from the configuration on every call.
	 */
	public List<Frequency> getVLBIFrequencies() {

			// Converts each band's LO1 through OTConfigurationHelper.getFrequency.
			return telescopeCapabilities.getStandardVLBIFrequencies().getVLBIBands().stream().map(band -> OTConfigurationHelper.getFrequency(band.getLO1Frequency())).toList();

	}

	/**
	 * The phaser counterpart of getVLBIFrequencies, read from a separate configuration element.
	 */
	public List<Frequency> getVLBIPhaserFrequencies() {

			// One LO1 frequency per phaser band, rebuilt from the configuration on each call.
			return telescopeCapabilities.getVLBIPhaserFrequencies().getVLBIBands().stream().map(band -> OTConfigurationHelper.getFrequency(band.getLO1Frequency())).toList();

	}

	/**
	 * Returns the raw configuration element rather than a converted list.
	 */
	public VLBIFrequencyBands getVLBIPhaserBands() {

			// The phaser bands exactly as held by telescopeCapabilities.
			return telescopeCapabilities.getVLBIPhaserFrequencies();

	}

	/**
	 * Returns the raw standard VLBI element rather than a converted list.
	 */
	public VLBIFrequencyBands getVLBIBands() {

			// The standard VLBI bands exactly as held by telescopeCapabilities.
			return telescopeCapabilities.getStandardVLBIFrequencies();

	}

	/**
	 * Pairs the spectral-window frequencies of a non-standard continuum band with its LO1, as
	 * returned by getNonStandardSingleContinuumCentralFrequencies.
	 */
	public record SingleContinuumFrequencySetup(List<Frequency> basebandCentralFrequencies, Frequency LO1) {}


			/**
			 * Offset pair returned by both reference offset lookups, already converted to
			 * Longitude and Latitude.
			 */
			public record ReferenceOffset(Longitude longitude, Latitude latitude) {}

	/**
	 * Method getVLBISPWCentralFrequencies.
	 *
	 * @param band int
	 *
	 * @return List<Frequency>
	 */
	public List<Frequency> getVLBISPWCentralFrequencies(int band) {

		// Scans the standard VLBI bands in configuration order.
		for (VLBIFrequencyBands.VLBIBands vlbiBands : telescopeCapabilities.getStandardVLBIFrequencies().getVLBIBands()) {
			// The first band with a matching number decides the result.
			if (vlbiBands.getBand() == band) {
					// Converts that band's spectral-window frequencies through
					// OTConfigurationHelper.
					return OTConfigurationHelper.getFrequencyList(vlbiBands.getSPWFrequency());
			}
		}

		// Reached only when no configured VLBI band has the requested number.
		throw new IllegalArgumentException("Band " + band + " is not a valid VLBI receiver band");
	}
			
		/**
		 * Returns the non-standard single continuum setup for the band if its LO1 matches the given central frequency
		 */
		public Optional<SingleContinuumFrequencySetup> getNonStandardSingleContinuumCentralFrequencies(int band, @NonNull Frequency continuumCentralFreq) {

			// Scans the configured non-standard continuum bands in order.
			for (NonStandardSingleContinuumFrequencyBand.FrequencyBands frequencyBand : telescopeCapabilities.getNonStandardSingleContinuumFrequencies().getFrequencyBands()) {
				
				// Only the first entry for the band is considered. If its LO1 does not match, the
				// method returns empty without looking at later entries for the same band.
				if (frequencyBand.getBand() == band) {
						// Spectral-window frequencies for the matched band.
						List<Frequency> frequencies = OTConfigurationHelper.getFrequencyList(frequencyBand.getSPWFrequency());
						// The configured LO1 is compared against the requested central frequency
						// before the setup is returned.
						Frequency LO1 = OTConfigurationHelper.getFrequency(frequencyBand.getLO1Frequency());
						
						// Verify the LO1 is close to the central frequency
						if (LO1.isEqual(continuumCentralFreq, 2e-10))
							return Optional.of(new SingleContinuumFrequencySetup(frequencies,LO1));
						else
							return Optional.empty();
												
				}
			}
			// Also the result when no entry exists for the band.
			return Optional.empty();
		} 
		
		
	

	/**
	 * Method getVLBIPhaserSPWCentralFrequencies.
	 *
	 * @param band int
	 *
	 * @return List<Frequency>
	 */
	public List<Frequency> getVLBIPhaserSPWCentralFrequencies(int band) {

		// Same lookup as getVLBISPWCentralFrequencies, but over the phaser band list.
		for (VLBIFrequencyBands.VLBIBands vlbiBands : telescopeCapabilities.getVLBIPhaserFrequencies().getVLBIBands()) {
			// The first phaser band with a matching number decides the result.
			if (vlbiBands.getBand() == band) {
					// Converts that band's spectral-window frequencies.
					return OTConfigurationHelper.getFrequencyList(vlbiBands.getSPWFrequency());
			}
		}

		// Reached only when no phaser band has the requested number.
		throw new IllegalArgumentException("Band " + band + " is not a valid VLBI receiver band");
	}

	/**
	 * Get the nominal number of antennas for a specific array
	 *
	 * @param array 
	 * @return 
	 */
	public int getNominalNumAntennas(Array array) {

			// Unboxes the stored value, so the array must be one of the three filled in the
			// constructor.
			return nominalNumberOfAntennas.get(array);

	}

	/**
	 *
	 * @param array
	 * @param abstractCorrelatorConfiguration
	 * @return
	 */
	public int getNumAntennas(@NonNull Array array, @NonNull AbstractCorrelatorConfiguration abstractCorrelatorConfiguration) {

			// Stays null only when the band lookup throws, which triggers the nominal fallback
			// below.
			Integer numAntennas = null;

			// Lookup failures are logged as warnings here, not thrown to the caller.
			try {
					// A null band from the configuration resolves to the nominal count inside the
					// delegated call.
					numAntennas = getNumAntennas(array, abstractCorrelatorConfiguration.getReceiverBand());
			} catch (ReceiverBand.ReceiverNotFoundException e) {
					// Logs the lookup failure at warning level.
					Log.logger(AlmaCapabilities.class).warning("Unable to derive the receiver band from the correlator configuration - defaulting to nominal number of antennas: "+e.getMessage());
			}

			// If the number of antennas was not found, return the nominal number of antennas
			if (numAntennas == null)
					numAntennas = getNominalNumAntennas(array);
			// Either the band-specific count or the nominal count.
			return numAntennas;

	}

	/**
	 *
	 * @param array
	 * @param ssp
	 * @return
	 */
	public int getNumAntennas(@NonNull Array array, SpectralSetupParameters ssp) {

			// Stays null when ssp is null or the band lookup fails, and both cases end at the
			// nominal count.
			Integer numAntennas = null;

			// Unlike the correlator overload, ssp may be null here.
			if (ssp != null) {

					// Lookup failures are logged, not thrown.
					try {
							// Delegates with the ssp's receiver band.
							numAntennas = getNumAntennas(array, ssp.getReceiverBand());
					} catch (ReceiverBand.ReceiverNotFoundException e) {
							// Logs the lookup failure at warning level.
							Log.logger(AlmaCapabilities.class).warning("Unable to derive the receiver band from the ssp - defaulting to nominal number of antennas: "+e.getMessage());
					}

			} else {

					// A null ssp is logged and falls through to the nominal count.
					Log.logger(AlmaCapabilities.class).warning("Unable to use spectral context to get receiver band: using nominal number of antennas");

			}

			// If the number of antennas was not found, return the nominal number of antennas
			if (numAntennas == null)
					numAntennas = getNominalNumAntennas(array);
			// Either the band-specific count or the nominal count.
			return numAntennas;

	}

	/**
	 * Handles the situation where a frequency range is explicitly named
	 *
	 * @param array
	 * @param frequencyRange
	 * @return
	 */
	public int getNumAntennas(@NonNull Array array, @NonNull FrequencyRange frequencyRange) {

			// Stays null unless the band-specific lookup succeeds.
			Integer numAntennas = null;

			// Stays null if the range cannot be mapped to a band, so the next call returns the
			// nominal count.
			ReceiverBand receiverBand = null;

			// A range that matches no band is only logged.
			try {
					// Deduces the receiver band from the frequency range.
					receiverBand = ReceiverBand.getReceiverBand(frequencyRange);
			} catch (ReceiverBand.ReceiverNotFoundException e) {
					// Logs the range that could not be mapped.
					Log.logger(AlmaCapabilities.class).warning("Unable to deduce receiver band for "+frequencyRange+": "+e.getMessage());
			}

			// With a null band this returns the nominal count instead of throwing.
			try {
					// Delegates with the band deduced above, possibly null.
					numAntennas = getNumAntennas(array, receiverBand);
			} catch (ReceiverBand.ReceiverNotFoundException e) {
					// Reached when a band was found but the array or band has no entry in the
					// assignment table.
					Log.logger(AlmaCapabilities.class).warning("Unable to derive the receiver band from the ssp - defaulting to nominal number of antennas : "+e.getMessage());
			}

			// If the number of antennas was not found, return the nominal number of antennas
			if (numAntennas == null)
					numAntennas = getNominalNumAntennas(array);
			// Either the band-specific count or the nominal count.
			return numAntennas;

	}

	/**
	 *
	 * @param array
	 * @param ss
	 * @return
	 */
	public int getNumAntennas(@NonNull Array array, SpectralSpec ss) {

			// Stays null when ss is null or the band lookup fails.
			Integer numAntennas = null;

			// A null spectral spec is allowed and leads to the nominal count.
			if (ss != null) {

					// Lookup failures are logged, not thrown.
					try {
							// Delegates with the spectral spec's receiver band.
							numAntennas = getNumAntennas(array, ss.getReceiverBand());
					} catch (ReceiverBand.ReceiverNotFoundException e) {
							// Logs the lookup failure at warning level.
							Log.logger(AlmaCapabilities.class).warning("Unable to derive the receiver band from the spectralSpec: defaulting to nominal number of antennas : "+e.getMessage());
					}

			} else
					Log.logger(AlmaCapabilities.class).warning("Unable to use spectral setup to determine the receiver band: defaulting to nominal number of antennas : ");

			// If the number of antennas was not found, return the nominal number of antennas
			if (numAntennas == null)
					numAntennas = getNominalNumAntennas(array);
			// Logged at fine level whichever path produced the count.
			Log.logger(AlmaCapabilities.class).fine("Array "+array+"antennas: "+numAntennas);
			// Either the band-specific count or the nominal count.
			return numAntennas;

	}

	/**
	 * A read-only view over the configuration's own solar band list.
	 */
	public List<OTConfiguration.TelescopeCapabilities.SolarBands.SolarBand> getSolarBands() {
			return Collections.unmodifiableList(solarBands);
	}

	/**
	 * Mirrors the science lookup but reads the data-rate table: a null band gives the nominal
	 * count, and a missing array or band throws.
	 */
	private int getNumAntennasForDataRates(@NonNull Array array, final ReceiverBand receiverBand) throws ReceiverBand.ReceiverNotFoundException {

			// If no receiver band has been specified, return the nominal number of antennas
			if (receiverBand == null)
					return getNominalNumAntennas(array);

			// The band number is the inner key in the data-rate table.
			Integer band = receiverBand.getNumber();

			// An array absent from the data-rate list throws instead of falling back.
			if (!bandSpecificNoOfAntennasForDataRates.containsKey(array))
					throw new ReceiverBand.ReceiverNotFoundException("Unable to find the number of antennas for receiver band " + band + " for array " + array);  

			// Per-band data-rate counts for the requested array.
			Map<Integer, Integer> antennaAssignmentByBand = bandSpecificNoOfAntennasForDataRates.get(array);

			// A band missing for this array throws.
			if (antennaAssignmentByBand == null || !antennaAssignmentByBand.containsKey(band))
				throw new ReceiverBand.ReceiverNotFoundException("Unable to find the number of antennas for receiver band " + band + " for array " + array);  

			// The stored count, unboxed to int.
			return antennaAssignmentByBand.get(band);


	}

	/**
	 *
	 * @param array
	 * @param abstractCorrelatorConfiguration
	 * @return
	 */
	public int getNumAntennasForDataRates(@NonNull Array array, @NonNull AbstractCorrelatorConfiguration abstractCorrelatorConfiguration) throws ReceiverBand.ReceiverNotFoundException {

			// Unlike the science overloads, a failed lookup propagates to the caller instead of
			// falling back.
			return getNumAntennasForDataRates(array, abstractCorrelatorConfiguration.getReceiverBand());	         

	}

	/**
	 * 
	 * @param array
	 * @param ssp
	 * @return
	 * @throws ReceiverNotFoundException
	 */
	public int getNumAntennasForDataRates(@NonNull Array array, @NonNull SpectralSetupParameters ssp) throws ReceiverBand.ReceiverNotFoundException {

			// Filled directly by the data-rate lookup.
			Integer numAntennas = null;

			// A missing table entry propagates as ReceiverNotFoundException.
			numAntennas = getNumAntennasForDataRates(array, ssp.getReceiverBand());	

			// Reached only if the data-rate lookup returns no value.
			if (numAntennas == null)
				throw new RuntimeException("The number of antennas should not be null");

			// The data-rate antenna count for the ssp's band.
			return numAntennas;

	}


	/**
	 * Builds a new filtered list on every call, keeping solar bands flagged for full polarization,
	 * and wraps it read-only.
	 */
	@NonNull
	public List<OTConfiguration.TelescopeCapabilities.SolarBands.SolarBand> getSolarBandsForFullPolarization() {
			// Keeps only bands whose full-polarization flag is set.
			return Collections.unmodifiableList(solarBands.stream().filter(OTConfiguration.TelescopeCapabilities.SolarBands.SolarBand::isIsFullPolarizationEnabled).toList());
	}

	/**
	 * Matches on band and on the object mapped from solarSystemObject. A name the helper cannot
	 * map throws UnableToMapSiderealObjectException before any search.
	 */
	public ReferenceOffset getNonSiderealInterferometricReferenceOffset(ReferencePositionOffset referencePositionOffsetType, @NonNull String solarSystemObject, int receiverBand) throws UnableToFindOffsetException, OTConfigurationHelper.UnableToMapSiderealObjectException {

			// The constructor sets interferometricReferenceOffsets once and keeps it for the
			// object's life.
			if (interferometricReferenceOffsets == null)
					throw new RuntimeException("No sidereal reference offsets defined");

			// Maps the solar system object name to the configuration's object type before
			// searching.
			NonSiderealObjectType nonSiderealObjectType = OTConfigurationHelper.mapSiderealObject(solarSystemObject);

			// Only NON_SIDEREAL entries are considered. The constructor guarantees their object
			// field is set, so the equals call cannot see a null receiver.
			alma.observatorycharacteristics.configuration.ReferenceOffset referenceOffset = interferometricReferenceOffsets.getReferenceOffset().stream()
				.filter(offset -> (offset.getReferencePositionType().equals(ReferencePositionOffset.NON_SIDEREAL) && receiverBand==offset.getReceiverBand() && offset.getNonSiderealObject().equals(nonSiderealObjectType)))
				.findFirst()
				.orElseThrow(() -> new UnableToFindOffsetException());

		// Converts the matching entry's offsets into the public ReferenceOffset record.
		return new ReferenceOffset(OTConfigurationHelper.getLongitude(referenceOffset.getOffsetLongitude()),OTConfigurationHelper.getLatitude(referenceOffset.getOffsetLatitude()));
}


	/**
	 * Returns the FullPolarisationAllowed configuration value.
	 */
	public boolean isFullPolarizationAllowed() {

			// Set once in the constructor from the configuration.
			return isFullPolarizationAllowed;

	}

	/**
	 * Returns if full polarization observing is restricted.
	 *
	 * @return boolean
	 */
	public boolean isFullPolarizationRestricted() {

			// Set once in the constructor from the FullPolarisationRestricted configuration value.
			return isFullPolarizationRestricted;

	}

  /**
   * Method getTelescope.
   * @return String
   */
  public String getTelescope()
  {
    // The Telescope system property value, or Cycle12 when that property is unset, read at
    // construction.
    return telescope;
  }

	/**
	 * Custom exception
	 *
	 */
	public class UnableToFindOffsetException extends Exception {}




}
