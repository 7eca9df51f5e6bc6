/*
 * Builds a spectral spec whose correlator holds one baseband of three windows, with each window's
 * fields set directly, then checks the views the baseband gives over them. Sky frequencies come
 * from LO1 and each window's IF centre; rest frequencies also use the spec's source velocity.
 * Tests therefore change LO1 or the velocity on the spec and read the same views again. Two
 * windows at the same IF on opposite side bands form one pair view, and the USB window at 7 GHz
 * forms a second view on its own.
 */
package alma.obsprep.bo.schedblock;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import alma.obsprep.bo.annotations.BaseBand;
import alma.obsprep.bo.annotations.SpectralWindowI;
import alma.obsprep.bo.enumerations.SideBandUse;
import alma.valuetypes.Frequency;
import alma.valuetypes.Velocity;

/** LO1 at 100 GHz; a pair of windows at IF 6 GHz and a lone USB window at IF 7 GHz. */
class SpectralWindowViewTest {

    private final BLCorrelatorConfiguration correlator = new BLCorrelatorConfiguration();
    /**
     * The windows read LO1 and the velocity from this spec, as the tests show by changing those
     * values on the spec alone.
     */
    private final SpectralSpec spec = new SpectralSpec(correlator);
    private final BLBaseBandConfig baseBand = new BLBaseBandConfig();

    SpectralWindowViewTest() {
        spec.setLO1Frequency(Frequency.createFrequencyGHZ(100));
        correlator.addBaseBandConfig(baseBand);
        baseBand.addSpectralWindow(window(SpectralSpec.SideBand.USB, 6));
        baseBand.addSpectralWindow(window(SpectralSpec.SideBand.USB, 7));
        baseBand.addSpectralWindow(window(SpectralSpec.SideBand.LSB, 6));
    }

    private static AbstractSpectralWindow window(SpectralSpec.SideBand side, double ifGHz) {
        AbstractSpectralWindow w = new BLSpectralWindow();
        // The fields are set directly, so only the side band and IF centre are defined; the views
        // derive everything else.
        w.sideBand = side;
        w.centerFrequency = Frequency.createFrequencyGHZ(ifGHz);
        return w;
    }

    @Test
    void skyAndRestFrequenciesOnEachSideBand() {
        SpectralWindowI pair = ((BaseBand) baseBand).getSpectralWindow(0);
        // LSB sky frequency = LO1 − IF = 100 − 6 = 94 GHz; USB sky frequency = LO1 + IF = 106 GHz.
        assertEquals(94.0, pair.getSkyFrequencyLSB().getContentInGHz(), 1e-9);
        assertEquals(106.0, pair.getSkyFrequencyUSB().getContentInGHz(), 1e-9);
        // without a source velocity rest and sky agree
        assertEquals(94.0, pair.getRestFrequencyLSB().getContentInGHz(), 1e-9);
        Velocity receding = Velocity.createVelocity(3000, Velocity.UNIT_KM_PER_S);
        spec.setSourceVelocity(receding);
        // a receding source is seen below its rest frequency; shifting the rest back gives the sky
        Frequency restLSB = pair.getRestFrequencyLSB();
        Frequency restUSB = pair.getRestFrequencyUSB();
        // At 3000 km/s the rest frequency lies just under 95 GHz, about one percent above the 94
        // GHz sky value; only its range and the round trip are pinned, not an exact value.
        assertTrue(restLSB.getContentInGHz() > 94.9 && restLSB.getContentInGHz() < 95.0);
        assertEquals(94.0, receding.reverseShift(restLSB).getContentInGHz(), 1e-9);
        assertEquals(106.0, receding.reverseShift(restUSB).getContentInGHz(), 1e-9);
        assertEquals(94.0, pair.getSkyFrequencyLSB().getContentInGHz(), 1e-9);
    }

    @Test
    void windowsPairByCentreAndSideBand() {
        SpectralWindowI[] views = baseBand.getSpectralWindow();
        // Three single windows give two views, with the pair first here; the single count still
        // reports all three windows.
        assertEquals(2, views.length);
        assertEquals(3, baseBand.getSingleSpectralWindowCount());
        assertTrue(views[0].isPair());
        assertEquals(SideBandUse.SIDEBANDUSE_BOTH, views[0].getSideBandUse());
        assertTrue(views[0].isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_BOTH));
        SpectralWindowI lone = views[1];
        assertEquals(SideBandUse.SIDEBANDUSE_USB, lone.getSideBandUse());
        assertNull(lone.getLSB());
        // A lone USB window allows only USB use, because both LSB and both-side use need an LSB
        // window it lacks.
        assertFalse(lone.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_LSB));
        assertTrue(lone.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_USB));
        assertFalse(lone.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_BOTH));
        // without LO1 no frequency is known, so no side band can be used
        spec.setLO1Frequency(null);
        assertNull(lone.getSkyFrequencyUSB());
        assertFalse(lone.isValidSideBandUseChoice(SideBandUse.SIDEBANDUSE_USB));
    }

    @Test
    void linesStayOnTheirSideBand() {
        SpectralWindowI pair = baseBand.getSpectralWindow(0);
        pair.addSpectralLine(SpectralSpec.SideBand.LSB, new SpectralLine());
        pair.addSpectralLine(SpectralSpec.SideBand.USB, new SpectralLine());
        // Clearing the USB lines leaves the LSB line, and getSpectralLines gathers lines from both
        // sides, here just that one.
        pair.clearSpectralLines(SpectralSpec.SideBand.USB);
        assertEquals(1, pair.getLSB().getSpectralLine().length);
        assertEquals(0, pair.getUSB().getSpectralLine().length);
        assertEquals(1, pair.getSpectralLines().size());
    }
}
