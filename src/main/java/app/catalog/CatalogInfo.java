/*
 * Holds one catalog entry of the server's catalog list, with every value kept as the text read
 * from it, counts, sizes, price and date included, so nothing is parsed or checked here.
 */
package app.catalog;

/**
 * One catalog offered by the catalog server, as read from its catalog list.
 */
public class CatalogInfo {
    public String id;
    public String name;
    public String reference;
    public String description;
    public String iconFilename;
    public String nbObjects;
    public String nbPictures;
    public String packageFilename;
    public String version;
    public String packageSize;
    public String language;
    public String updateDate;
    public String price;
    public String folder;
    public String type;      // "premium" for the catalogs that need premium access

    /**
     * Copies the fourteen arguments in the order given, and all are Strings, so swapping two of
     * them still compiles. The type field is not among them: it stays null unless set afterwards,
     * as CatalogUpdateTask does once the object is built.
     */
    public CatalogInfo(String id, String name, String reference, String description, String iconFilename,
                       String nbObjects, String nbPictures, String packageFilename, String version,
                       String packageSize, String language, String updateDate, String price, String folder) {
        this.id = id;
        this.name = name;
        this.reference = reference;
        this.description = description;
        this.iconFilename = iconFilename;
        this.nbObjects = nbObjects;
        this.nbPictures = nbPictures;
        this.packageFilename = packageFilename;
        this.version = version;
        this.packageSize = packageSize;
        this.language = language;
        this.updateDate = updateDate;
        this.price = price;
        this.folder = folder;
    }
}
