/*
 * Plain holder for one sublevel: its reference, its name and the object list it was given, kept as
 * passed.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.List;

public final class SublevelNode
{
    public String reference;
    public String name;
    public List<ObjectNode> objects;

    public SublevelNode(String reference, String name, ArrayList<ObjectNode> objects)
    {
        this.reference = reference;
        this.name = name;
        this.objects = objects;
    }
}
