package alma.obsprep.ot.editors.sciencegoals;

/**
 * The time estimate of a solar project: the standard summary, which leaves out the arrays that
 * solar goals do not use.
 */
public class SolarTimeEstimate extends StandardTimeEstimate {
}
