/*
 * Lists the upload kinds; ApiClient sends the chosen constant's name as the type field.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.model;

public class PhotoSubmission {
    public enum Type {
        NORMAL, PREMIUM, PRINT
    }
}
