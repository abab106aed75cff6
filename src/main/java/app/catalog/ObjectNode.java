/*
 * Plain holder pairing an object's reference string with its name string.
 */
package app.catalog;

public final class ObjectNode
{
    public String reference;
    public String name;

    public ObjectNode(String reference, String name)
    {
        this.reference = reference;
        this.name = name;
    }
}
