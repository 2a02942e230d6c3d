package lorlevik.artfill.cartoonlab.sketch.mentscam;

/**
 * Mutable holder. path stays null until setPath is called.
 */
public class PathHolder {
    String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
