/*
 * Immutable value object pairing a points text, a drawable resource id and a name string for one
 * image tile.
 */
package org.nornevo.android.room.nawrsimage;

public class ImageItem {
    private String points;
    private int imageRes;
    private String name;
    public ImageItem(String points, int imageRes, String name) {

        this.points = points;
        this.imageRes = imageRes;
        this.name=name;
    }

    public String getPoints() {
        return points;
    }


    public int getImageRes() {
        return imageRes;
    }
    public String getName() {
        return name;
    }
}
