package alma.obsprep.ot.editors.sciencegoals;

/**
 * The time estimate of a VLBI project: the standard summary, which takes the times of a VLBI
 * project from the goals' desired times.
 */
public class VLBITimeEstimate extends StandardTimeEstimate {
}
