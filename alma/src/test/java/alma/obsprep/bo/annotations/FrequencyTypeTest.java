/*
 * Checks that getLabels lists each constant's label in declaration order and that getFrequencyType
 * maps a label back to its constant, giving null for any other string.
 */
package alma.obsprep.bo.annotations;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import alma.obsprep.bo.annotations.ObservingFrequency.FrequencyType;

class FrequencyTypeTest {

    @Test
    void labelsInDeclarationOrderAndLookUpByLabel() {
        assertArrayEquals(new String[] {"Rest Frequency", "Sky Frequency"}, FrequencyType.getLabels());
        // The round trip holds only while each constant's toString equals its label.
        for (FrequencyType type : FrequencyType.values()) {
            assertSame(type, FrequencyType.getFrequencyType(type.toString()));
        }
    }

    @Test
    void unknownOrNullLabelGivesNull() {
        // The look-up is exact: neither the constant name nor another case matches
        assertNull(FrequencyType.getFrequencyType("SKY_FREQUENCY"));
        assertNull(FrequencyType.getFrequencyType("rest frequency"));
        assertNull(FrequencyType.getFrequencyType(null));
    }
}
