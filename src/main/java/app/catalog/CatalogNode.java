/*
 * Plain holder for one catalog: its reference, its name and the sublevel list it was given, kept
 * as the same list object.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.List;

public final class CatalogNode
{
    public String reference;
    public String name;
    public List<SublevelNode> sublevels;

    public CatalogNode(String reference, String name, ArrayList<SublevelNode> sublevels)
    {
        this.reference = reference;
        this.name = name;
        this.sublevels = sublevels;
    }
}
