/*
 * Applies batch requests that change the pointing offsets of field sources in the scheduling
 * blocks of archived projects. The constructor validates every request, so a bad project UID, SB
 * selector or coordinate set stops construction before any project is fetched. startAction then
 * handles each request in turn. It fetches the project, picks SBs by UID, by name or all of them,
 * updates field sources matched by source name or by calibration intent, and stores the project
 * once after all its SB entries are handled. Coordinates take either the RA/Dec path, converted to
 * degrees, or the Lat/Lon path, kept in the request's unit.
 */
package alma.obsprep.ot.scripting;

import alma.obsprep.bo.obsproject.ScienceGoal;
import alma.obsprep.bo.schedblock.FieldSource;
import alma.obsprep.bo.schedblock.SchedBlock;
import alma.obsprep.bo.schedblock.Target;
import alma.obsprep.guiutil.mvc.InvalidCoordException;
import alma.obsprep.ot.scripting.bindings.CoordinateSystemType;
import alma.obsprep.ot.scripting.bindings.CoordinateType;
import alma.obsprep.ot.scripting.bindings.IntentType;
import alma.obsprep.ot.scripting.bindings.OffsetSBActionType;
import alma.obsprep.ot.scripting.bindings.OffsetType;
import alma.obsprep.ot.scripting.bindings.UpdateOffsetAction;
import alma.obsprep.util.Convert4dp;
import alma.valuetypes.Latitude;
import alma.valuetypes.Longitude;
import alma.valuetypes.SkyCoordinates;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class UpdateOffsetActionPerformer extends P2GXMLActionPerformer implements P2GActionInterface {

	/**
	 * One entry per project; each is validated in the constructor and later applied in list order
	 * by startAction.
	 */
	private final List<UpdateOffsetAction> updateOffsetActions;

	UpdateOffsetActionPerformer(@NonNull BatchOT batchOTHelper, @NonNull List<UpdateOffsetAction> updateOffsetActions, boolean verifyUID)
	throws P2GXMLActionPerformer.InputParameterValidationException {
		super(verifyUID,batchOTHelper);
		actionName = "<UpdateOffset>";
		this.updateOffsetActions = updateOffsetActions;
		// Validation runs during construction, so an instance exists only for requests that passed
		// every check, and no archive access happens before that.
		validateRequestedActions();
	}


	@Override
	public void validateRequestedActions() throws InputParameterValidationException {
		for (UpdateOffsetAction updateOffsetAction : updateOffsetActions) {
			// Check that the project UID was in the right format
			if (!verifyUID(updateOffsetAction.getProjectuid())) {
				throw new P2GXMLActionPerformer.InputParameterValidationException("The UID " + updateOffsetAction.getProjectuid()
						+ " is not specified correctly");
			}

			// An SB entry may give a UID or an SB name but not both; with neither, startAction
			// applies its offsets to every SB in the project.
			for (OffsetSBActionType sb : updateOffsetAction.getSb()) {
				if (StringUtils.isNotEmpty(sb.getSbuid()) && StringUtils.isNotEmpty(sb.getSbname())) {
					throw new P2GXMLActionPerformer.InputParameterValidationException(
							"Update offset action for project: "
									+" an SB UID and a SB name has been specified, use only one "
									+ sb.getSbuid() +" " + sb.getSbname());
				}
				for (OffsetType sbSource : sb.getOffset()) {
					// Intent takes precedence in startAction, so the source name is only needed
					// when no intent is given.
					if (sbSource.getIntent() == null && StringUtils.isEmpty(sbSource.getSourcename())) {
						throw new P2GXMLActionPerformer.InputParameterValidationException(
								"Update offset action for project: " + updateOffsetAction.getProjectuid() + " neither source name or intent has been specified");
					}
					// Exactly one complete pair is required; both pairs together, or neither pair
					// complete (e.g. RA given without Dec), are rejected by the next two checks.
					boolean isLatLon = sbSource.getLatitude() != null && sbSource.getLongitude() != null;
					boolean isRADec = sbSource.getRA() != null && sbSource.getDec() != null;
					if (isLatLon && isRADec) {
						throw new P2GXMLActionPerformer.InputParameterValidationException(
								"Update offset action for project: " + updateOffsetAction.getProjectuid() + " has a source with both RA/Dec and Lat/Long defined");
					}
					if (!isRADec && !isLatLon) {
						throw new P2GXMLActionPerformer.InputParameterValidationException(
								"Update offset action for project: " + updateOffsetAction.getProjectuid() + " has a source with incomplete coordinates");
					}
					// ra/dec defined and relative
					if (!isLatLon && sbSource.getCoordinatetype().equals(CoordinateType.RELATIVE)) {
						// Past the two checks above, not Lat/Lon means RA/Dec, so relative offsets
						// must be expressed as Lat/Lon with a unit.
						throw new P2GXMLActionPerformer.InputParameterValidationException(
								"Update offset action for project: " + updateOffsetAction.getProjectuid() + " has relative coordinates with RA/dec - should be lat/lon");
					}
					// lat/long defined and no units specified
					if (isLatLon && sbSource.getUnit() == null) {
						// The unit applies only to Lat/Lon; RA and Dec are strings parsed by
						// Convert4dp into degrees.
						throw new P2GXMLActionPerformer.InputParameterValidationException(
								"Update offset action for project: " + updateOffsetAction.getProjectuid() + " lat/lon specified but no unit defined (i.e. unit=[arcsec|arcmin|deg])");
					}
					// check for reasonable ra/dec's
					if (isRADec) {
						String ra = sbSource.getRA();
						try {
							// The converted value is discarded; the call only tests whether the
							// string parses, and setRADecOffsetCoordinates converts it again when
							// applying.
							Convert4dp.HHMMSSToDeg(ra);
						} catch (NumberFormatException | InvalidCoordException we) {
							throw new P2GXMLActionPerformer.InputParameterValidationException(
									"The RA specified for SB " + sb.getSbuid() + " is invalid " + ra);
						}
						String dec = sbSource.getDec();
						try {
							Convert4dp.DDMMSSToDeg(dec);
						} catch (NumberFormatException | InvalidCoordException we) {
							throw new P2GXMLActionPerformer.InputParameterValidationException(
									"The declination specified for SB " + sb.getSbuid() + " is invalid " + dec);
						}
					}
				}
			}
		}
	}

	@Override
	public void startAction() throws UnableToCompleteActionException {

		for (UpdateOffsetAction updateOffsetAction : updateOffsetActions) {
			// Each request reloads its project; the updates below change these in-memory entities,
			// which are written back only by storeProject at the end of this iteration.
			ProjectTopLevelEntities topLevelEntities = fetchProjectFromArchive(updateOffsetAction.getProjectuid());

			ScienceGoal[] scienceGoals = topLevelEntities.getObsProgram().getAbstractScienceGoalScienceGoal();

			for (OffsetSBActionType offsetSBAction : updateOffsetAction.getSb()) {

//				Check for a UID, if missing use the sb name
				List<SchedBlock> p2gSBsToBeUpdated = new ArrayList<>();
				// When SBs are chosen by UID or name, a missing source or intent is an error; when
				// the entry covers all SBs, SBs without it are skipped silently.
				boolean mustFindSourceInSB = StringUtils.isNotEmpty(offsetSBAction.getSbuid()) || StringUtils.isNotEmpty(offsetSBAction.getSbname());
				if (StringUtils.isNotEmpty(offsetSBAction.getSbuid())) {
					p2gSBsToBeUpdated.addAll(getSBsToBeEditedByUID(updateOffsetAction.getProjectuid(), scienceGoals,
							offsetSBAction.getSbuid()));
				} else if (StringUtils.isNotEmpty(offsetSBAction.getSbname())) {
					p2gSBsToBeUpdated.addAll(getSBsToBeEditedUsingSBName(updateOffsetAction.getProjectuid(), scienceGoals,
							offsetSBAction.getSbname()));
				} else {
					// No UID and no name: the offsets apply to every SB found under the science
					// goals.
					p2gSBsToBeUpdated.addAll(getAllSBs(scienceGoals));
				}

				// Every offset is tried against every selected SB, so two offsets and three SBs
				// run the update six times.
				for (OffsetType offsetSourceToBeUpdated : offsetSBAction.getOffset()) {

//					Find each SB to be edited
					for (SchedBlock schedBlock : p2gSBsToBeUpdated) {

//						Only intent and source fields are relevant now
						IntentType intent = offsetSourceToBeUpdated.getIntent();
						// An intent selects targets through BatchOTXMLUnitMapper and ignores any
						// source name; without an intent the source name is matched instead.
						if (intent != null) {
							updateOffsetForCalibrators(offsetSBAction, schedBlock, mustFindSourceInSB,
									offsetSourceToBeUpdated, intent);
						} else {
							updateOffsetForNamedSource(offsetSBAction, mustFindSourceInSB, offsetSourceToBeUpdated, schedBlock);
						}
					}

				}
			}
			// Reached only if every offset of every SB entry applied without throwing; an earlier
			// exception leaves this project unstored, while projects of previous requests have
			// already been stored.
			try {
				storeProject(topLevelEntities.getObsProject(),
						"SBs in project " + updateOffsetAction.getProjectuid() + " updated in archive");
			} catch (Exception e) {
				consoleOutput("Unable to store project " + updateOffsetAction.getProjectuid() + " : " + e.getMessage());
				// Rethrown after printing so the caller stops; requests after this one are not
				// processed.
				throw new P2GActionInterface.UnableToCompleteActionException(e.getMessage());
			}
		}
	}

	/**
	 * Updates every field source of the SB whose name equals the offset's source name ignoring
	 * case, so sources named M87 and m87 would both change.
	 */
	private void updateOffsetForNamedSource(OffsetSBActionType offsetSBAction, boolean mustFindSourceInSB,
			OffsetType offset, SchedBlock schedBlock)
					throws P2GActionInterface.UnableToCompleteActionException {
		boolean sourceFound = false;
		for (FieldSource fieldSource : schedBlock.getFieldSource()) {
			String sourceName = fieldSource.getSourceName();
			String offsetSourceName = offset.getSourcename();
			if (StringUtils.equalsIgnoreCase(sourceName, offsetSourceName)) {
				consoleOutput("Updating offset for " + offsetSourceName);
				sourceFound = true;
				updateOffsetForSource(fieldSource, offset);
			}
		}
		// Raised only when no field source matched and the SB was selected by UID or name.
		if (!sourceFound && mustFindSourceInSB) {
			throw new P2GActionInterface.UnableToCompleteActionException("Cannot find source " + offset.getSourcename()
			+ " in SB " + offsetSBAction.getSbuid());
		}
	}

	/**
	 * Fetches the SB's targets for the intent and updates each target's field source; the
	 * one-element list limits the mapper's search to this SB.
	 */
	private void updateOffsetForCalibrators(@NonNull OffsetSBActionType offsetSBAction,
			@NonNull SchedBlock schedBlock, boolean mustFindSourceInSB, OffsetType offset, @NonNull IntentType intent)
			throws P2GActionInterface.UnableToCompleteActionException {
		List<Target> targetsToBeUpdated;
		try {
			// A mapping error for the intent is wrapped, so it stops the whole action rather than
			// skipping this SB.
			targetsToBeUpdated = BatchOTXMLUnitMapper.fetchSBTargets(intent, List.of(schedBlock));
		} catch (BatchOTXMLUnitMapper.UnitMappingErrorException e) {
			throw new P2GActionInterface.UnableToCompleteActionException(e);
		}
		boolean targetFound = false;
		for (Target target : targetsToBeUpdated) {
			consoleOutput("Updating offset for intent " + intent);
			targetFound = true;
			updateOffsetForSource(target.getFieldSource(), offset);
		}
		// targetFound becomes true as soon as the mapper returns any target, so this fires only on
		// an empty list with a UID or name given.
		if (!targetFound && mustFindSourceInSB) {
			throw new P2GActionInterface.UnableToCompleteActionException("Cannot find intent " + " " + intent + " in SB "
			+ offsetSBAction.getSbuid());
		}
	}

	/**
	 * Chooses the coordinate form as the validation does, so an offset validated as Lat/Lon goes to
	 * the Lat/Lon path and an RA/Dec one to the RA/Dec path. Only the first reference of the field
	 * source is changed.
	 */
	private void updateOffsetForSource(@NonNull FieldSource fieldSource, @NonNull OffsetType offsetUpdate)
	throws P2GActionInterface.UnableToCompleteActionException {

		// Allows also for adding new Lat/Long/Coordinate Type/System to the Field Source
		// even if no previous Lat/Long/Coordinate Type/System was previously set. Not sure
		// if this feature is useful ...
		if (offsetUpdate.getRA()!=null && offsetUpdate.getDec()!=null)
		{
			// Both RA and Dec present: the strings are converted to degrees before being stored.
			setRADecOffsetCoordinates(fieldSource, offsetUpdate);
		}
		else {
			// Otherwise validation guarantees a complete Lat/Lon pair with a unit.
			setLonLatOffsetCoordinates(fieldSource, offsetUpdate);
		}
	}

	private void setLonLatOffsetCoordinates(@NonNull FieldSource fieldSource, @NonNull OffsetType offsetUpdate) throws UnableToCompleteActionException {
		// Only the first reference's field centre is edited, in place on the object held by the
		// field source.
		SkyCoordinates coordinates = fieldSource.getReference(0).getFieldCenterCoordinates();
		BatchOTXMLUnitMapper.AngleUnits units = null;
		try {
			// Maps the request's unit (arcsec, arcmin or deg per the validation message) to
			// value-type units; a mapping error becomes an action failure.
			units = BatchOTXMLUnitMapper.mapAngleType(offsetUpdate.getUnit());
		} catch (BatchOTXMLUnitMapper.UnitMappingErrorException e1) {
			throw new UnableToCompleteActionException(e1.getMessage());
		}
		// The number is stored as given in the mapped unit, e.g. latitude 5 with unit arcsec
		// becomes a 5 arcsec latitude rather than a degree value.
		coordinates.setLatitude(Latitude.createLatitude(offsetUpdate.getLatitude().doubleValue(), units.latitudeUnit()));
		coordinates.setLongitude(Longitude.createLongitude(offsetUpdate.getLongitude().doubleValue(), units.latitudeUnit()));
		try {
			// Coordinate type and system come from the request and overwrite whatever the field
			// source held.
			coordinates.setType(BatchOTXMLUnitMapper.mapCoordinateType(offsetUpdate.getCoordinatetype()));
		} catch(IllegalArgumentException | BatchOTXMLUnitMapper.UnitMappingErrorException e) {
			throw new UnableToCompleteActionException(e.getMessage());
		}
		CoordinateSystemType coordinateSystemType = offsetUpdate.getSystem();
		try {
			coordinates.setSystem(BatchOTXMLUnitMapper.mapCoordinateSystemType(coordinateSystemType));
		} catch(BatchOTXMLUnitMapper.UnitMappingErrorException e) {
			throw new UnableToCompleteActionException("Unrecognised coordinate system type: "+coordinateSystemType);
		}
	}

	private void setRADecOffsetCoordinates(@NonNull FieldSource fieldSource, @NonNull OffsetType offsetUpdate) throws UnableToCompleteActionException {

		String ra = offsetUpdate.getRA();
		double radeg = 0.0d;
		try {
			// Converted again with errors reported as action failures, since validation kept no
			// result; an RA of one hour gives 15 degrees.
			radeg = Convert4dp.HHMMSSToDeg(ra);
		} catch (NumberFormatException | InvalidCoordException e) {
			throw new P2GActionInterface.UnableToCompleteActionException("Illegal RA specified " + ra);
		}
		String dec = offsetUpdate.getDec();
		double declndeg = 0.0d;
		try {
			declndeg = Convert4dp.DDMMSSToDeg(dec);
		} catch (NumberFormatException | InvalidCoordException e) {
			throw new P2GActionInterface.UnableToCompleteActionException(
					"Illegal dec specified " + dec);
		}
		// Dec goes into the latitude and RA into the longitude, both in degrees, on the first
		// reference's field centre.
		SkyCoordinates targetCoordinate = fieldSource.getReference()[0].getFieldCenterCoordinates();
		targetCoordinate.setLatitude(Latitude.createLatitude(declndeg, Latitude.UNIT_DEG));
		targetCoordinate.setLongitude(Longitude.createLongitude(radeg, Longitude.UNIT_DEG));
		CoordinateSystemType coordinateSystemType = offsetUpdate.getSystem();
		try {
			// An unmappable system ends the action with a message naming the requested type.
			targetCoordinate.setSystem(BatchOTXMLUnitMapper.mapCoordinateSystemType(coordinateSystemType));
		} catch (BatchOTXMLUnitMapper.UnitMappingErrorException e1) {
			throw new P2GActionInterface.UnableToCompleteActionException("Unrecognised coordinate system type: "+coordinateSystemType);
		}

		try {
			// Here the type is set after the system, the reverse of the Lat/Lon path; either
			// mapping exception ends the action.
			targetCoordinate.setType(BatchOTXMLUnitMapper.mapCoordinateType(offsetUpdate.getCoordinatetype()));
		} catch(IllegalArgumentException | BatchOTXMLUnitMapper.UnitMappingErrorException e) {
			throw new UnableToCompleteActionException(e.getMessage());
		}
	}
}
