/*
 * Checks that each message parsed from XML writes itself back indented two spaces per level, and
 * that this output parses back to the same text. Entities in element text are decoded on reading
 * and escaped again on writing, while Query, Info and NextPayload are written as CDATA.
 */
package sydatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Each message read from XML writes the same message back.
 */
class XMLMessageTest
{
    @Test
    void databaseReadsBackItsQuery()
    {
        DataBaseMessage msg = new DataBaseMessage();
        msg.setXMLMessage("<Sydatra><Database><Query><![CDATA[ SELECT * FROM t WHERE a < 1 & b ]]></Query></Database></Sydatra>");
        String xml = msg.getXMLMessage();
        // The CDATA query comes back without its leading and trailing spaces, and the & and <
        // inside it stay raw.
        assertEquals("<Sydatra>\n  <Database>\n    <Query><![CDATA[SELECT * FROM t WHERE a < 1 & b]]></Query>\n  </Database>\n</Sydatra>", xml);

        DataBaseMessage copy = new DataBaseMessage("SELECT 1");
        // Reading replaces the query given to the constructor.
        copy.setXMLMessage(xml);
        assertEquals(xml, copy.getXMLMessage());
    }

    @Test
    void notifyReadsBackItsFieldsAndNextTuples()
    {
        NotifyMessage msg = new NotifyMessage();
        msg.setXMLMessage("<Sydatra><Notify>"
            + "<Activity>a&lt;b &amp; \"c\"</Activity><Serial>7</Serial><Outcome>COMPLETED</Outcome>"
            + "<Info><![CDATA[done <ok> & more]]></Info>"
            + "<Next><NextActivity>resize</NextActivity><NextPayload><![CDATA[x<y]]></NextPayload><NextScope>worker</NextScope></Next>"
            + "<Next><NextActivity>mail</NextActivity></Next>"
            + "</Notify></Sydatra>");
        String xml = msg.getXMLMessage();
        // The raw quotes read from Activity are written as &quot;. The second Next, given only its
        // activity, gains an empty payload and scope ANY.
        assertEquals("<Sydatra>\n  <Notify>\n"
            + "    <Activity>a&lt;b &amp; &quot;c&quot;</Activity>\n"
            + "    <Serial>7</Serial>\n"
            + "    <Outcome>COMPLETED</Outcome>\n"
            + "    <Info><![CDATA[done <ok> & more]]></Info>\n"
            + "    <Next>\n      <NextActivity>resize</NextActivity>\n      <NextPayload><![CDATA[x<y]]></NextPayload>\n      <NextScope>worker</NextScope>\n    </Next>\n"
            + "    <Next>\n      <NextActivity>mail</NextActivity>\n      <NextPayload><![CDATA[]]></NextPayload>\n      <NextScope>ANY</NextScope>\n    </Next>\n"
            + "  </Notify>\n</Sydatra>", xml);

        NotifyMessage copy = new NotifyMessage();
        copy.setXMLMessage(xml);
        assertEquals(xml, copy.getXMLMessage());
    }

    @Test
    void notifyKeepsACdataEndMarkerInItsPayload() throws java.lang.Exception
    {
        NotifyMessage msg = new NotifyMessage();
        // The payload holds ]]>, which is written as if (a[b[0]]]]><![CDATA[>1). One section then
        // ends with if (a[b[0]] and the next begins with >1), and getTextContent on the DOM joins
        // them back.
        msg.addNext("resize", "if (a[b[0]]>1)");
        String xml = msg.getXMLMessage();
        assertEquals("if (a[b[0]]>1)", DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getElementsByTagName("NextPayload").item(0).getTextContent());

        NotifyMessage copy = new NotifyMessage();
        copy.setXMLMessage(xml);
        // The reader must join the two sections too, or the copy would write a different payload.
        assertEquals(xml, copy.getXMLMessage());
    }

    @Test
    void subscribeReadsBackItsActivities()
    {
        SubscribeMessage msg = new SubscribeMessage();
        msg.setXMLMessage("<Sydatra><Subscribe><Activity>a&lt;b &amp; c</Activity><Activity> mail </Activity></Subscribe></Sydatra>");

        SubscribeMessage copy = new SubscribeMessage();
        copy.setXMLMessage(msg.getXMLMessage());
        String xml = copy.getXMLMessage();
        // The test checks with contains and equal length rather than equality, so it holds
        // whichever order the activities are written in. The mail activity has lost its spaces.
        assertTrue(xml.contains("    <Activity>a&lt;b &amp; c</Activity>\n"), xml);
        assertTrue(xml.contains("    <Activity>mail</Activity>\n"), xml);
        assertEquals(msg.getXMLMessage().length(), xml.length());
    }
}
