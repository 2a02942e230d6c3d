/*
 * Holds the two URLs of one processed result as open fields, with no checks on them.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.model;

/**
 * A processed result: imageUrl is the plain image, shareUrl the watermarked one.
 */
public class CachedImage {
    public String imageUrl;
    public String shareUrl;
}
