/*
 * Type-safe enumeration written as a plain class: each of its 15 public constants pairs a
 * consecutive int code (0 to 14, returned by getType) with a name string (returned by toString). A
 * static Hashtable keyed by that name backs lookup by valueOf and listing by enumerate. The
 * constructor is private, so the class creates new instances only for its constants.
 * Deserialization also makes instances, but readResolve maps each copy back to the shared constant
 * through valueOf, so comparing with == stays valid.
 */
package alma.obsprep.obstooluserprefs.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class TelescopeType implements Serializable
{
    public static final int CSVALMA_TYPE = 0;
    public static final TelescopeType CSVALMA = new TelescopeType(CSVALMA_TYPE, "CSVALMA");
    public static final int ESALMA_TYPE = 1;
    public static final TelescopeType ESALMA = new TelescopeType(ESALMA_TYPE, "ESALMA");
    public static final int CYCLE2_TYPE = 2;
    public static final TelescopeType CYCLE2 = new TelescopeType(CYCLE2_TYPE, "Cycle2");
    public static final int ALMA_TYPE = 3;
    public static final TelescopeType ALMA = new TelescopeType(ALMA_TYPE, "ALMA");
    public static final int ATF_TYPE = 4;
    public static final TelescopeType ATF = new TelescopeType(ATF_TYPE, "ATF");
    public static final int CYCLE3_TYPE = 5;
    public static final TelescopeType CYCLE3 = new TelescopeType(CYCLE3_TYPE, "Cycle3");
    public static final int CYCLE4_TYPE = 6;
    public static final TelescopeType CYCLE4 = new TelescopeType(CYCLE4_TYPE, "Cycle4");
    public static final int CYCLE5_TYPE = 7;
    public static final TelescopeType CYCLE5 = new TelescopeType(CYCLE5_TYPE, "Cycle5");
    public static final int CYCLE6_TYPE = 8;
    public static final TelescopeType CYCLE6 = new TelescopeType(CYCLE6_TYPE, "Cycle6");
    public static final int CYCLE7_TYPE = 9;
    public static final TelescopeType CYCLE7 = new TelescopeType(CYCLE7_TYPE, "Cycle7");
    public static final int CYCLE8_TYPE = 10;
    public static final TelescopeType CYCLE8 = new TelescopeType(CYCLE8_TYPE, "Cycle8");
    public static final int CYCLE9_TYPE = 11;
    public static final TelescopeType CYCLE9 = new TelescopeType(CYCLE9_TYPE, "Cycle9");
    public static final int CYCLE10_TYPE = 12;
    public static final TelescopeType CYCLE10 = new TelescopeType(CYCLE10_TYPE, "Cycle10");
    public static final int CYCLE11_TYPE = 13;
    public static final TelescopeType CYCLE11 = new TelescopeType(CYCLE11_TYPE, "Cycle11");
    public static final int CYCLE12_TYPE = 14;
    public static final TelescopeType CYCLE12 = new TelescopeType(CYCLE12_TYPE, "Cycle12");
    /**
     * Hashtable.elements yields values in hash order, not in declaration or type-code order, so
     * callers needing 0 to 14 order must sort by getType.
     */
    public static Enumeration<?> enumerate()
    {
        return _memberTable.elements();
    }
    /**
     * Codes are unique per constant but play no part in lookup; valueOf works only from the name
     * string.
     */
    public int getType()
    {
        return type;
    }
    private TelescopeType(int type, String val)
    {
        this.type = type;
        stringValue = val;
    }
    private final int type;
    /**
     * Set once in the constructor; this name is the serialized key that readResolve hands to
     * valueOf.
     */
    private String stringValue = null;
    /**
     * Must stay below every constant. Static fields initialize in textual order, so if init() ran
     * first it would read null constants, and Hashtable.put rejects null values with a
     * NullPointerException that fails class initialization.
     */
    private static java.util.Hashtable<Object,Object> _memberTable = init();
    private static java.util.Hashtable<Object,Object> init() {
        Hashtable<Object,Object> temp = new Hashtable<Object,Object>();
        temp.put("CSVALMA", CSVALMA);
        temp.put("ESALMA", ESALMA);
        temp.put("Cycle2", CYCLE2);
        temp.put("ALMA", ALMA);
        temp.put("ATF", ATF);
        temp.put("Cycle3", CYCLE3);
        temp.put("Cycle4", CYCLE4);
        temp.put("Cycle5", CYCLE5);
        temp.put("Cycle6", CYCLE6);
        temp.put("Cycle7", CYCLE7);
        temp.put("Cycle8", CYCLE8);
        temp.put("Cycle9", CYCLE9);
        temp.put("Cycle10", CYCLE10);
        temp.put("Cycle11", CYCLE11);
        temp.put("Cycle12", CYCLE12);
        return temp;
    }
    // Deserialized instances are replaced by the shared constant.
    private Object readResolve(){
        // A serialized name that is not a key in the table makes valueOf throw
        // IllegalArgumentException, which aborts deserialization.
        return valueOf(stringValue);
    }
    public String toString()
    {
        return stringValue;
    }
    /**
     * Exact, case-sensitive lookup: "Cycle2" returns CYCLE2, while "cycle2" or "CYCLE2" throws. A
     * null arg skips the lookup, leaving obj null, so it throws with the message "null is not a
     * valid TelescopeType".
     */
    public static TelescopeType valueOf(String arg)
    {
        Object obj = null;
        if(arg != null)
            obj = _memberTable.get(arg);
        if(obj == null)
        {
            String msg = arg + " is not a valid TelescopeType";
            throw new IllegalArgumentException(msg);
        }
        else
        {
            return (TelescopeType)obj;
        }
    }
}
