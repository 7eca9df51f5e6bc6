package alma.valuetypes;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A keyword and its text value, such as an expert parameter of a scheduling block.
 */
@Getter
@Setter
public class KeywordValue implements Serializable {
    private String keyword;
    private String value;

    /**
     * Keyword and value both start null until set.
     */
    public static KeywordValue createKeywordValue() {
        return new KeywordValue();
    }
}
