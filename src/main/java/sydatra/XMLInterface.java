package sydatra;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>An XML Interface object, from a specified element.</p>
 */

public class XMLInterface extends Hashtable
{
    /**
     * Return the value of a specified property present in the XMLInterface
     *
     * @param  property  Name of the property
     * @return  Value of the property
     */
    public String getProperty(String property)
    {
        // Returns null when the property is absent, including for a subelement that had no text or
        // CDATA child.
        return (String) get (property);
    }

    /**
     * Creates an XMLInterface object from the XML Element. It preparses the
     * element into a shallow Hashtable containing the element's attributes and
     * one-level deep subelements (duplicates are not supported, nor are
     * subelements more than one-level deep).
     *
     * @param  parent An Element whose children (one level deep) are tag names
     *                corresponding to property names and whose values are the
     *                property values. Parent must contain exactly one child
     *                (ANY depth) with the tagname specified in the 2nd parameter
     * @param  classtag  A tag name that uniquely identifies the class to processed
     * @throws  Exception if the parent has 0 or > 1 children (ANY depth) having tagname
     *                    classtag
     */
    XMLInterface (Element parent, String classtag) throws Exception
    {
        // getElementsByTagName searches at any depth, so exactly one matching element must exist
        // anywhere below parent, not only as a direct child.
        NodeList selection = parent.getElementsByTagName (classtag);
        if ((selection != null) && (selection.getLength() == 1))
        {
            // Attributes go in first, so a subelement with the same name as an attribute is
            // rejected as a duplicate below.
            NamedNodeMap attrs = selection.item(0).getAttributes();
            for (int i=0; i<attrs.getLength(); ++i)
            {
                Node next = attrs.item(i);
                put (next.getNodeName(), next.getNodeValue());
            }
            NodeList subelements = selection.item(0).getChildNodes();
            for (int i=0; i<subelements.getLength(); ++i)
            {
                Node next = subelements.item(i);
                if (next.getNodeType() == Node.ELEMENT_NODE)
                {
                    String name = next.getNodeName();
                    // Only shallow name/value subelements are accepted; one that carries
                    // attributes fails.
                    if ((next.getAttributes() != null) && (next.getAttributes().getLength() != 0))
                        throw new Exception ("Attributes found in SubElement " + name + " while parsing XMLInterface", true);
                    if (get (name) != null)
                        throw new Exception ("Duplicate SubElement/Attribute " + name + " while parsing XMLInterface", true);
                    NodeList subsubelements = next.getChildNodes();
                    // At most one child node is allowed, so text mixed with a comment fails.
                    // Whitespace around a nested element also counts as extra text nodes.
                    if (subsubelements.getLength() > 1)
                        throw new Exception ("Multiple children of SubElement " + name + " while parsing XMLInterface", true);
                    for (int j=0; j<subsubelements.getLength(); ++j)
                    {
                        // A single child that is neither text nor CDATA, such as a nested element,
                        // adds no entry.
                        if ((subsubelements.item(j).getNodeType() == Node.TEXT_NODE) || (subsubelements.item(j).getNodeType() == Node.CDATA_SECTION_NODE))
                        {
                            put (name, subsubelements.item(j).getNodeValue());
                            // Ignore subsequent text elements
                            break;
                        }
                    }
                }
            }
        }
        else
            throw new Exception ("Missing or multiple " + classtag + " found in XML Tree while parsing XMLInterface", true);
    }
}
