/*
 * Holds one recommended app's account, name, link, logo and banner strings, filled by Start from
 * the JSON feed or from Tbl_App rows.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.ads;

public class AppInfo{
    String account;
    String name;
    String link;
    /**
     * Logo and banner hold imageBaseUrl followed by the file value from the feed.
     */
    String logo;
    String banner;

    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name=name;
    }
    public String getLink()
    {
        return link;
    }
    public void setLink(String link)
    {
        this.link=link;
    }
    public String getLogo()
    {
        return logo;
    }
    public void setAccount(String account) {
        this.account = account;
    }

    public void setLogo(String logo)
    {
        this.logo=logo;
    }
    public void setBanner(String banner)
    {
        this.banner=banner;
    }
}
