/*
 * Type-safe enumeration of the same 20 submission-host URL strings held by the JAXB enum of the
 * same name, written as a plain class. Each public constant pairs a consecutive int code (0 to 19,
 * returned by getType) with its URL (returned by toString). A static Hashtable keyed by URL serves
 * valueOf and enumerate. Because both types carry identical strings, toString here can be passed
 * to the JAXB enum's fromValue, and its value() can be passed to valueOf here. Only the private
 * constructor creates instances, and readResolve replaces deserialized copies with the shared
 * constant, so == comparison holds across serialization.
 */
package alma.obsprep.obstooluserprefs.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class WebSubmissionHostType implements Serializable
{
    /**
     * Each int code is a declaration index, not derived from the URL. A new host needs an unused
     * next code, a constant built with it, and a matching put in init(), or valueOf will not find
     * it.
     */
    public static final int HTTPS___OT_SERVER_OSF_ALMA_CL_TYPE = 0;
    public static final WebSubmissionHostType HTTPS___OT_SERVER_OSF_ALMA_CL = new WebSubmissionHostType(HTTPS___OT_SERVER_OSF_ALMA_CL_TYPE, "https://ot-server.osf.alma.cl");
    public static final int HTTPS___ASA_ALMA_CL_TYPE = 1;
    public static final WebSubmissionHostType HTTPS___ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___ASA_ALMA_CL_TYPE, "https://asa.alma.cl");
    public static final int HTTPS___ASA_TEST_ALMA_CL_TYPE = 2;
    public static final WebSubmissionHostType HTTPS___ASA_TEST_ALMA_CL = new WebSubmissionHostType(HTTPS___ASA_TEST_ALMA_CL_TYPE, "https://asa-test.alma.cl");
    public static final int HTTP___ASA_TEST_ALMA_CL_TYPE = 3;
    public static final WebSubmissionHostType HTTP___ASA_TEST_ALMA_CL = new WebSubmissionHostType(HTTP___ASA_TEST_ALMA_CL_TYPE, "http://asa-test.alma.cl");
    public static final int HTTP___GAS01_8180_TYPE = 4;
    public static final WebSubmissionHostType HTTP___GAS01_8180 = new WebSubmissionHostType(HTTP___GAS01_8180_TYPE, "http://gas01:8180");
    public static final int HTTP___LOCALHOST_8180_TYPE = 5;
    public static final WebSubmissionHostType HTTP___LOCALHOST_8180 = new WebSubmissionHostType(HTTP___LOCALHOST_8180_TYPE, "http://localhost:8180");
    public static final int HTTP___ALMA_ROE_AC_UK_8180_TYPE = 6;
    public static final WebSubmissionHostType HTTP___ALMA_ROE_AC_UK_8180 = new WebSubmissionHostType(HTTP___ALMA_ROE_AC_UK_8180_TYPE, "http://alma.roe.ac.uk:8180");
    public static final int HTTPS___ALMA_ROE_AC_UK_8543_TYPE = 7;
    public static final WebSubmissionHostType HTTPS___ALMA_ROE_AC_UK_8543 = new WebSubmissionHostType(HTTPS___ALMA_ROE_AC_UK_8543_TYPE, "https://alma.roe.ac.uk:8543");
    public static final int HTTP___NGAS02_HQ_ESO_ORG_8180_TYPE = 8;
    public static final WebSubmissionHostType HTTP___NGAS02_HQ_ESO_ORG_8180 = new WebSubmissionHostType(HTTP___NGAS02_HQ_ESO_ORG_8180_TYPE, "http://ngas02.hq.eso.org:8180");
    public static final int HTTPS___ASA_ALMA_CL_CYCLE_2_TYPE = 9;
    public static final WebSubmissionHostType HTTPS___ASA_ALMA_CL_CYCLE_2 = new WebSubmissionHostType(HTTPS___ASA_ALMA_CL_CYCLE_2_TYPE, "https://asa.alma.cl/cycle-2");
    public static final int HTTPS___ASA_ALMA_CL_CYCLE_3_TYPE = 10;
    public static final WebSubmissionHostType HTTPS___ASA_ALMA_CL_CYCLE_3 = new WebSubmissionHostType(HTTPS___ASA_ALMA_CL_CYCLE_3_TYPE, "https://asa.alma.cl/cycle-3");
    public static final int HTTPS___ASA_ALMA_CL_CYCLE_4_TYPE = 11;
    public static final WebSubmissionHostType HTTPS___ASA_ALMA_CL_CYCLE_4 = new WebSubmissionHostType(HTTPS___ASA_ALMA_CL_CYCLE_4_TYPE, "https://asa.alma.cl/cycle-4");
    public static final int HTTPS___ASA_ALMA_CL_CYCLE_5_TYPE = 12;
    public static final WebSubmissionHostType HTTPS___ASA_ALMA_CL_CYCLE_5 = new WebSubmissionHostType(HTTPS___ASA_ALMA_CL_CYCLE_5_TYPE, "https://asa.alma.cl/cycle-5");
    public static final int HTTPS___CYCLE_6_ASA_ALMA_CL_TYPE = 13;
    public static final WebSubmissionHostType HTTPS___CYCLE_6_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_6_ASA_ALMA_CL_TYPE, "https://cycle-6.asa.alma.cl");
    public static final int HTTPS___CYCLE_7_ASA_ALMA_CL_TYPE = 14;
    public static final WebSubmissionHostType HTTPS___CYCLE_7_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_7_ASA_ALMA_CL_TYPE, "https://cycle-7.asa.alma.cl");
    public static final int HTTPS___CYCLE_8_ASA_ALMA_CL_TYPE = 15;
    public static final WebSubmissionHostType HTTPS___CYCLE_8_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_8_ASA_ALMA_CL_TYPE, "https://cycle-8.asa.alma.cl");
    public static final int HTTPS___CYCLE_9_ASA_ALMA_CL_TYPE = 16;
    public static final WebSubmissionHostType HTTPS___CYCLE_9_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_9_ASA_ALMA_CL_TYPE, "https://cycle-9.asa.alma.cl");
    public static final int HTTPS___CYCLE_10_ASA_ALMA_CL_TYPE = 17;
    public static final WebSubmissionHostType HTTPS___CYCLE_10_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_10_ASA_ALMA_CL_TYPE, "https://cycle-10.asa.alma.cl");
    public static final int HTTPS___CYCLE_11_ASA_ALMA_CL_TYPE = 18;
    public static final WebSubmissionHostType HTTPS___CYCLE_11_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_11_ASA_ALMA_CL_TYPE, "https://cycle-11.asa.alma.cl");
    public static final int HTTPS___CYCLE_12_ASA_ALMA_CL_TYPE = 19;
    public static final WebSubmissionHostType HTTPS___CYCLE_12_ASA_ALMA_CL = new WebSubmissionHostType(HTTPS___CYCLE_12_ASA_ALMA_CL_TYPE, "https://cycle-12.asa.alma.cl");
    /**
     * Order follows Hashtable hashing, not codes 0 to 19 or declaration order; sort by getType
     * when order matters, such as when filling a menu.
     */
    public static Enumeration<?> enumerate()
    {
        return _memberTable.elements();
    }
    /**
     * Codes are unique but never used for lookup; valueOf goes only by the URL string.
     */
    public int getType()
    {
        return type;
    }
    /**
     * Private, so outside code cannot build a host that valueOf and readResolve do not know.
     */
    private WebSubmissionHostType(int type, String val)
    {
        this.type = type;
        stringValue = val;
    }
    private final int type;
    /**
     * Set only by the constructor. This URL is what gets serialized and later looked up again in
     * readResolve.
     */
    private String stringValue = null;
    /**
     * Must be declared after every constant: static initializers run in textual order, and
     * Hashtable.put throws NullPointerException on a null value, so building the table before the
     * constants exist would fail class initialization.
     */
    private static java.util.Hashtable<Object,Object> _memberTable = init();
    /**
     * Keys are the same literals passed to the constructors; if a key and its constant's string
     * ever differ, valueOf(c.toString()) throws for that constant and deserialization of it fails.
     */
    private static java.util.Hashtable<Object,Object> init() {
        Hashtable<Object,Object> temp = new Hashtable<Object,Object>();
        temp.put("https://ot-server.osf.alma.cl", HTTPS___OT_SERVER_OSF_ALMA_CL);
        temp.put("https://asa.alma.cl", HTTPS___ASA_ALMA_CL);
        temp.put("https://asa-test.alma.cl", HTTPS___ASA_TEST_ALMA_CL);
        temp.put("http://asa-test.alma.cl", HTTP___ASA_TEST_ALMA_CL);
        temp.put("http://gas01:8180", HTTP___GAS01_8180);
        temp.put("http://localhost:8180", HTTP___LOCALHOST_8180);
        temp.put("http://alma.roe.ac.uk:8180", HTTP___ALMA_ROE_AC_UK_8180);
        temp.put("https://alma.roe.ac.uk:8543", HTTPS___ALMA_ROE_AC_UK_8543);
        temp.put("http://ngas02.hq.eso.org:8180", HTTP___NGAS02_HQ_ESO_ORG_8180);
        temp.put("https://asa.alma.cl/cycle-2", HTTPS___ASA_ALMA_CL_CYCLE_2);
        temp.put("https://asa.alma.cl/cycle-3", HTTPS___ASA_ALMA_CL_CYCLE_3);
        temp.put("https://asa.alma.cl/cycle-4", HTTPS___ASA_ALMA_CL_CYCLE_4);
        temp.put("https://asa.alma.cl/cycle-5", HTTPS___ASA_ALMA_CL_CYCLE_5);
        temp.put("https://cycle-6.asa.alma.cl", HTTPS___CYCLE_6_ASA_ALMA_CL);
        temp.put("https://cycle-7.asa.alma.cl", HTTPS___CYCLE_7_ASA_ALMA_CL);
        temp.put("https://cycle-8.asa.alma.cl", HTTPS___CYCLE_8_ASA_ALMA_CL);
        temp.put("https://cycle-9.asa.alma.cl", HTTPS___CYCLE_9_ASA_ALMA_CL);
        temp.put("https://cycle-10.asa.alma.cl", HTTPS___CYCLE_10_ASA_ALMA_CL);
        temp.put("https://cycle-11.asa.alma.cl", HTTPS___CYCLE_11_ASA_ALMA_CL);
        temp.put("https://cycle-12.asa.alma.cl", HTTPS___CYCLE_12_ASA_ALMA_CL);
        return temp;
    }
    // Deserialized instances are replaced by the shared constant.
    private Object readResolve(){
        // Looks the URL up in the static table, which is not part of the serialized state. A
        // stream whose URL is no longer a key throws IllegalArgumentException here and
        // deserialization fails.
        return valueOf(stringValue);
    }
    public String toString()
    {
        return stringValue;
    }
    public static WebSubmissionHostType valueOf(String arg)
    {
        Object obj = null;
        // Guard needed because Hashtable.get throws NullPointerException on a null key; skipping
        // it leaves obj null, so null input takes the exception branch below.
        if(arg != null)
            obj = _memberTable.get(arg);
        // Reached for null or unknown input; the message then reads, for example, "null is not a
        // valid WebSubmissionHostType".
        if(obj == null)
        {
            String msg = arg + " is not a valid WebSubmissionHostType";
            throw new IllegalArgumentException(msg);
        }
        else
        {
            return (WebSubmissionHostType)obj;
        }
    }
}
