/*
 * Holds the layers parsed from the capabilities answer; getImageData scans them in order and
 * returns the first whose id matches, or null when images is null.
 */
package yo.lib.radar.foreca.model;

import java.util.List;

/**
 * The capabilities answer: the image layers the account may show.
 */
public class CapabilitiesData {
    public List<ImageData> images;

    /**
     * Null when there is no layer with that id.
     */
    public ImageData getImageData(int layerId) {
        if (images != null) {
            for (ImageData imageData : images) {
                if (imageData.id == layerId) {
                    return imageData;
                }
            }
        }
        return null;
    }
}
