/*
 * The coordinate systems an actions file can name for an offset.
 */
package alma.obsprep.ot.scripting.bindings;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CoordinateSystemType {
    ICRS,
    HORIZON
}
