package alma.common.sourcecatalog;

/**
 * Stands in for the parameters of the calibrator source catalogue's client library, which no
 * registry serves: a cone (centre and radius in degrees), frequency bounds in GHz (null for
 * none), the column the rows are sorted by and how many rows at most are returned.
 */
public class CatalogQueryParameters {

    Double rightAscension;
    Double declination;
    Double radius;
    Double minFrequency;
    Double maxFrequency;
    Integer maxSources;
    String sortBy;

    public Double getRightAscension() {
        return rightAscension;
    }

    public void setRightAscension(Double rightAscension) {
        this.rightAscension = rightAscension;
    }

    public Double getDeclination() {
        return declination;
    }

    public void setDeclination(Double declination) {
        this.declination = declination;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public void setMinFrequency(Double minFrequency) {
        this.minFrequency = minFrequency;
    }

    public void setMaxFrequency(Double maxFrequency) {
        this.maxFrequency = maxFrequency;
    }

    public void setMaxSources(Integer maxSources) {
        this.maxSources = maxSources;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }
}
