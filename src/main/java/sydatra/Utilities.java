package sydatra;

/**
 * <p>Helpers shared by the XML Messages.</p>
 */

public class Utilities
{
    /**
     * Escapes a text for use inside an XML element or attribute.
     *
     * @param  text  The text to escape, not null
     * @return  The text with &amp;, &lt;, &gt;, &quot; and &apos; written as entities
     */
    public static String toXMLString(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Prepares a text for use inside a CDATA section. Each "]]&gt;" is split across two sections,
     * which the readers join back.
     *
     * @param  text  The text to write, not null
     * @return  The text with each "]]&gt;" written as "]]]]&gt;&lt;![CDATA[&gt;"
     */
    public static String toCDATAString(String text)
    {
        return text.replace("]]>", "]]]]><![CDATA[>");
    }
}
