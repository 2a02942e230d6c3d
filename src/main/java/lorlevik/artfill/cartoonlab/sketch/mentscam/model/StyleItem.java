/*
 * Builds a style entry from one JSON object of the style service, keeping its id and thumbnail
 * path; selected and downloaded start false, since fromJson never sets them.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One style of the style service. filePath is the thumbnail's path under the style base URL.
 */
public class StyleItem {
    public Long styleId;
    public String filePath;
    public boolean selected;
    public boolean downloaded;

    /**
     * Throws on an entry that lacks "id" or "filePath".
     */
    public static StyleItem fromJson(JSONObject json) throws JSONException {
        StyleItem style = new StyleItem();
        style.styleId = json.getLong("id");
        style.filePath = json.getString("filePath");
        return style;
    }
}
