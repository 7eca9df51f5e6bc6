package alma.observatorycharacteristics.timings;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the Timings root element of the SB timing configuration.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Timings has no root-element annotation, so this declaration lets the reader unmarshal the
     * no-namespace Timings root as a JAXBElement.
     */
    @XmlElementDecl(name = "Timings")
    public JAXBElement<Timings> createTimings(Timings value) {
        return new JAXBElement<>(new QName("Timings"), Timings.class, value);
    }
}
