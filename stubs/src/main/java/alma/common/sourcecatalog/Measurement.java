package alma.common.sourcecatalog;

import java.util.Date;

/**
 * Stands in for a row of the calibrator source catalogue's client library, which no registry
 * serves: one flux measurement of a source, at a frequency in Hz, with its flux in Jy, the date
 * it was observed, the catalogue it belongs to and the longest uv distance it holds for (null
 * when it holds at all uv distances). Positions are ICRS degrees.
 */
public class Measurement {

    final Integer sourceId;
    final double rightAscension;
    final double declination;
    final Double frequency;
    final Double flux;
    final Date dateObserved;
    final Integer catalogueId;
    final Double uvMax;

    Measurement(Integer sourceId, double rightAscension, double declination, Double frequency, Double flux,
                Date dateObserved, Integer catalogueId, Double uvMax) {
        this.sourceId = sourceId;
        this.rightAscension = rightAscension;
        this.declination = declination;
        this.frequency = frequency;
        this.flux = flux;
        this.dateObserved = dateObserved;
        this.catalogueId = catalogueId;
        this.uvMax = uvMax;
    }

    public Integer getSourceId() {
        return sourceId;
    }

    public double getRightAscension() {
        return rightAscension;
    }

    public double getDeclination() {
        return declination;
    }

    public Double getFrequency() {
        return frequency;
    }

    public Double getFlux() {
        return flux;
    }

    public Date getDateObserved() {
        return dateObserved;
    }

    public Integer getCatalogueId() {
        return catalogueId;
    }

    public Double getUvMax() {
        return uvMax;
    }
}
