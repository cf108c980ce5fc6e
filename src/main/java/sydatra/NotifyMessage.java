package sydatra;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>A <i>Notify</i> XML Message for the Activity Host</p>
 */

public class NotifyMessage extends AbstractMessage
{
    /**
     * Activity, Serial and Outcome each hold a trimmed value or null, never a blank string.
     * _validate requires them to be all set or all null.
     */
    private String activity;
    private String serial;
    private String outcome;
    private String info;
    /**
     * These are parallel lists: index i of nextactivities, nextpayloads and nextscopes together
     * forms one Next tuple. Only addNext appends, and always to all three, so their sizes stay
     * equal. The loops below index all three by the size of nextactivities.
     */
    private List nextactivities;
    private List nextpayloads;
    private List nextscopes;

    /**
     * Set the Activity for the next NotifyMessage to be sent.
     *
     * @param activity New Activity. null or "" is treated as null
     */
    public void  setActivity(String activity)
    {
        // Trim first, so that a blank value such as "   " also becomes null.
        if (activity != null)
            activity = activity.trim();
        if ("".equals(activity))
            activity = null;
        this.activity = activity;
    }

    /**
     * Set the Serial for the next NotifyMessage to be sent.
     *
     * @param serial New Serial. null or "" is treated as null
     */
    public void  setSerial(String serial)
    {
        if (serial != null)
            serial = serial.trim();
        if ("".equals(serial))
            serial = null;
        this.serial = serial;
    }

    /**
     * Set the Outcome for the next NotifyMessage to be sent.
     *
     * @param outcome New Outcome. Must be one of COMPLETED or REFUSED or "".
     *        null or "" is treated as null.
     */
    public void  setOutcome(String outcome)
    {
        // No check against COMPLETED or REFUSED happens here. Any other value is rejected only by
        // _validate.
        if (outcome != null)
            outcome = outcome.trim();
        if ("".equals(outcome))
            outcome = null;
        this.outcome = outcome;
    }

    /**
     * Set the Info for the next NotifyMessage to be sent.
     *
     * @param info New Info. null or "" is treated as null
     */
    public void  setInfo(String info)
    {
        if (info != null)
            info = info.trim();
        if ("".equals(info))
            info = null;
        this.info = info;
    }

    /**
     * Add Next (Activity, Payload)-tuples to the next NotifyMessage to be sent.
     *
     * @param activity Next Activity. null or "" is treated as null
     * @param payload  Next Payload. null or "" is treated as null
     * @param scope    Next Scope. null or "" is treated as "ANY"
     */
    public void  addNext(String activity, String payload, String scope)
    {
        // The lists are created lazily. A message that never had a Next added keeps all three null
        // and emits no Next data.
        if (nextactivities == null)
            nextactivities = Collections.synchronizedList(new ArrayList());
        if (nextpayloads == null)
            nextpayloads = Collections.synchronizedList(new ArrayList());
        if (nextscopes == null)
            nextscopes = Collections.synchronizedList(new ArrayList());

        if (activity != null)
            activity = activity.trim();
        if ("".equals(activity))
            activity = null;

        if (payload != null)
            payload = payload.trim();
        if ("".equals(payload))
            payload = null;

        if (scope != null)
            scope = scope.trim();
        if ("".equals(scope))
            scope = null;
        // A blank or null scope falls back to "ANY", so a stored scope is never null. A null
        // activity is still stored, and only _validate rejects it.
        if (scope == null)
            scope = "ANY";

        // Append to all three lists so that index i stays aligned across them.
        nextactivities.add(activity);
        nextpayloads.add(payload);
        nextscopes.add(scope);
    }

    /**
     * Add Next (Activity, Payload)-tuples to the next NotifyMessage to be sent.
     * The Next Scope defaults to "ANY"
     *
     * @param activity Next Activity. null or "" is treated as null
     * @param payload  Next Payload. null or "" is treated as null
     */
    public void  addNext(String activity, String payload)
    {
        addNext(activity, payload, "ANY");
    }

    /**
     * Add the Next Activity to the next NotifyMessage to be sent.
     * The Next Payload is set to null, and the Next Scope defaults to "ANY"
     *
     * @param activity Next Activity. null or "" is treated as null
     */
    public void  addNext(String activity)
    {
        addNext(activity, null, "ANY");
    }

    /**
     * A default no-arg constructor.
     */
    public NotifyMessage()
    {
    }

    /**
     * <p>A constructor that is sufficient for basic message exchange.</p>
     *
     * @param activity First Activity of the Activity Exchange 
     * @param serial   Reference id for the first message of the exchange
     * @param outcome  Either COMPLETED or REFUSED. Should be set only if payload
     *                 processing was complete or refused.
     * @param info     Human Readable Info. Will be enclosed within a <![CDATA[ ]]>
     *                 tag. Should be UTF-8 Encodable.
     */
    public NotifyMessage(String activity, String serial,
                         String outcome, String info)
    {
        setActivity(activity);
        setSerial(serial);
        setOutcome(outcome);
        setInfo(info);
    }

    /**
     * The lists are emptied rather than dropped, so they stay non-null after the first addNext.
     */
    void _clear()
    {
        activity = null;
        serial   = null;
        outcome  = null;
        info     = null;
        if (nextactivities != null)
            nextactivities.clear();
        if (nextpayloads != null)
            nextpayloads.clear();
        if (nextscopes != null)
            nextscopes.clear();
    }

    /**
     * Builds form-encoded parameters. Activity, serial, outcome and info come first, in that
     * order, each only when non-null. Then comes one nextActivity/nextPayload/nextScope triple per
     * Next tuple. For example, activity "A B", serial "7" and outcome "COMPLETED" plus
     * addNext("X") give
     * activity=A+B&serial=7&outcome=COMPLETED&nextActivity=X&nextPayload=&nextScope=ANY.
     */
    String _getQueryString()
    {
        StringBuffer sb = new StringBuffer();
        String[] params = { "activity", "serial", "outcome", "info" };
        String[] values = { activity, serial, outcome, info };
        boolean morechoices = false;
        for (int i=0; i<params.length; ++i)
        {
            if (values[i] != null)
            {
                if (morechoices) sb.append ("&");
                sb.append (params[i]).append("=");
                try { sb.append (URLEncoder.encode(values[i], "UTF-8")); } catch(java.lang.Exception ex) {}
                morechoices = true;
            }
        }
        if (nextactivities != null)
        {
            for (int i=0; i<nextactivities.size(); ++i)
            {
                // All three next* names are written even when a value is null, with an empty
                // value, so the receiver can pair them by position.
                if (morechoices) sb.append ("&");
                sb.append ("nextActivity=");
                if (nextactivities.get(i) != null)
                {
                    try { sb.append (URLEncoder.encode((String) nextactivities.get(i), "UTF-8") ); } catch(java.lang.Exception ex) {}
                }
                sb.append ("&nextPayload=");
                if (nextpayloads.get(i) != null)
                {
                    try { sb.append (URLEncoder.encode((String) nextpayloads.get(i), "UTF-8") ); } catch(java.lang.Exception ex) {}
                }
                sb.append ("&nextScope=");
                if (nextscopes.get(i) != null)
                {
                    try { sb.append (URLEncoder.encode((String) nextscopes.get(i), "UTF-8") ); } catch(java.lang.Exception ex) {}
                }
                morechoices = true;
            }
        }
        return sb.toString();
    }

    String _getPathInfo() { return "/xml/notify.jsp"; }

    /**
     * Activity, Serial and Outcome must be all present or all absent. Outcome, if present, must
     * equal COMPLETED or REFUSED exactly: the check is case-sensitive and runs on the trimmed
     * value. Every Next tuple needs an activity, while its payload may be null. A message with
     * none of these fields and no Next tuples passes.
     */
    void _validate() throws Exception
    {
        if ((activity != null) && ((serial == null) || (outcome == null)))
            throw new Exception ("Activity/Serial/Outcome was null", true);
        if ((serial != null) && ((activity == null) || (outcome == null)))
            throw new Exception ("Activity/Serial/Outcome was null", true);
        if ((outcome != null) && ((activity == null) || (serial == null)))
            throw new Exception ("Activity/Serial/Outcome was null", true);
        if ((outcome != null) && !outcome.equals("COMPLETED") && !outcome.equals("REFUSED"))
            throw new Exception ("Outcome was invalid", true);
        if (nextactivities != null)
        {
            for (int i=0; i<nextactivities.size(); ++i)
            {
                if (nextactivities.get(i) == null)
                    throw new Exception ("Next Activity was null", true);
                if (nextscopes.get(i) == null)
                    throw new Exception ("Next Scope was null", true);
            }
        }
    }

    /**
     * Fills this message from a <Notify/> element without clearing it first. A field is
     * overwritten only when its tag supplies a value, and Next tuples are appended to any already
     * present.
     */
    void _setXMLMessage(Element msgelement) throws Exception
    {
        NodeList nodelist, subnodelist, subsubnodelist;
        if (!msgelement.getNodeName().equals("Notify"))
            throw new Exception("Message Element is not <Notify/>", true);

        // getElementsByTagName searches all descendants, not only direct children. So at most one
        // <Activity/> may appear anywhere below <Notify/>, and none leaves the field unchanged.
        // <NextActivity/> is a different tag name and does not match.
        nodelist = msgelement.getElementsByTagName("Activity");
        if (nodelist.getLength() != 0)
        {
            if (nodelist.getLength() != 1)
                throw new Exception("setXMLMessage(): Invalid format for <Activity/> tag.", true);
            subnodelist = nodelist.item(0).getChildNodes();
            // Every text child goes through the setter, so when the content is split across
            // several text nodes the last one wins.
            for (int i=0; i<subnodelist.getLength(); ++i)
            {
                if (subnodelist.item(i).getNodeType() == Node.TEXT_NODE)
                    this.setActivity(subnodelist.item(i).getNodeValue());
            }
        }

        nodelist = msgelement.getElementsByTagName("Serial");
        if (nodelist.getLength() != 0)
        {
            if (nodelist.getLength() != 1)
                throw new Exception("setXMLMessage(): Invalid format for <Serial/> tag.", true);
            subnodelist = nodelist.item(0).getChildNodes();
            for (int i=0; i<subnodelist.getLength(); ++i)
            {
                if (subnodelist.item(i).getNodeType() == Node.TEXT_NODE)
                    this.setSerial(subnodelist.item(i).getNodeValue());
            }
        }

        nodelist = msgelement.getElementsByTagName("Outcome");
        if (nodelist.getLength() != 0)
        {
            if (nodelist.getLength() != 1)
                throw new Exception("setXMLMessage(): Invalid format for <Outcome/> tag.", true);
            subnodelist = nodelist.item(0).getChildNodes();
            for (int i=0; i<subnodelist.getLength(); ++i)
            {
                if (subnodelist.item(i).getNodeType() == Node.TEXT_NODE)
                    this.setOutcome(subnodelist.item(i).getNodeValue());
            }
        }

        nodelist = msgelement.getElementsByTagName("Info");
        if (nodelist.getLength() != 0)
        {
            if (nodelist.getLength() != 1)
                throw new Exception("setXMLMessage(): Invalid format for <Info/> tag.", true);
            subnodelist = nodelist.item(0).getChildNodes();
            String  text = null;
            for (int i=0; i<subnodelist.getLength(); ++i)
            {
                // Info is read only from CDATA sections, matching how getXMLMessage writes it,
                // and several sections are joined. Plain text inside <Info/> is ignored.
                if (subnodelist.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
                    text = (text != null ? text : "") + subnodelist.item(i).getNodeValue();
            }
            if (text != null)
                this.setInfo(text);
        }

        nodelist = msgelement.getElementsByTagName("Next");
        for (int i=0; i<nodelist.getLength(); ++i)
        {
            // Each <Next/> must hold exactly one <NextActivity/>. <NextPayload/> (CDATA only) and
            // <NextScope/> (text only) are optional.
            subnodelist = ((Element) nodelist.item(i)).getElementsByTagName("NextActivity");
            String  nextactivity = null;
            if (subnodelist.getLength() != 1)
                throw new Exception("setXMLMessage(): Invalid format for <NextActivity/> tag.", true);
            else
            {
                subsubnodelist = subnodelist.item(0).getChildNodes();
                for (int j=0; j<subsubnodelist.getLength(); ++j)
                {
                    if (subsubnodelist.item(j).getNodeType() == Node.TEXT_NODE)
                        nextactivity = subsubnodelist.item(j).getNodeValue();
                }
            }
            subnodelist = ((Element) nodelist.item(i)).getElementsByTagName("NextPayload");
            String  nextpayload = null;
            if (subnodelist.getLength() != 0)
            {
                if (subnodelist.getLength() != 1)
                    throw new Exception("setXMLMessage(): Invalid format for <NextPayload/> tag.", true);
                else
                {
                    subsubnodelist = subnodelist.item(0).getChildNodes();
                    for (int j=0; j<subsubnodelist.getLength(); ++j)
                    {
                        if (subsubnodelist.item(j).getNodeType() == Node.CDATA_SECTION_NODE)
                            nextpayload = (nextpayload != null ? nextpayload : "") + subsubnodelist.item(j).getNodeValue();
                    }
                }
            }
            subnodelist = ((Element) nodelist.item(i)).getElementsByTagName("NextScope");
            String  nextscope = null;
            if (subnodelist.getLength() != 0)
            {
                if (subnodelist.getLength() != 1)
                    throw new Exception("setXMLMessage(): Invalid format for <NextScope/> tag.", true);
                else
                {
                    subsubnodelist = subnodelist.item(0).getChildNodes();
                    for (int j=0; j<subsubnodelist.getLength(); ++j)
                    {
                        if (subsubnodelist.item(j).getNodeType() == Node.TEXT_NODE)
                            nextscope = subsubnodelist.item(j).getNodeValue();
                    }
                }
            }
            // addNext trims the values, turns blanks into null and a missing scope into "ANY". So
            // the empty <NextPayload/> that getXMLMessage writes for a null payload reads back as
            // null.
            this.addNext (nextactivity, nextpayload, nextscope);
        }
    }

    /**
     * Returns an XML String representation of the NotifyMessage
     *
     * @return  XML String representation of the NotifyMessage
     */
    public String getXMLMessage()
    {
        // The result has no XML declaration and wraps <Notify/> in a <Sydatra/> root.
        StringBuffer sb = new StringBuffer();
        sb.append ("<Sydatra>\n");
        sb.append ("  <Notify>\n");
        if (activity != null)
            sb.append ("    <Activity>").append(Utilities.toXMLString(activity)).append("</Activity>\n");
        if (serial != null)
            sb.append ("    <Serial>").append(Utilities.toXMLString(serial)).append("</Serial>\n");
        if (outcome != null)
            sb.append ("    <Outcome>").append(Utilities.toXMLString(outcome)).append("</Outcome>\n");
        // Info and Next payloads are written inside CDATA through Utilities.toCDATAString, which
        // splits each "]]>" across two sections.
        if (info != null)
            sb.append ("    <Info><![CDATA[").append(Utilities.toCDATAString(info)).append("]]></Info>\n");
        if (nextactivities != null)
        {
            for (int i=0; i<nextactivities.size(); ++i)
            {
                // Every Next tuple emits all three child elements, empty when a value is null.
                // _setXMLMessage accepts this, since it requires <NextActivity/> and treats the
                // others as optional.
                sb.append ("    <Next>\n");
                sb.append ("      <NextActivity>").append(nextactivities.get(i) != null ? Utilities.toXMLString((String) nextactivities.get(i)) : "").append("</NextActivity>\n");
                sb.append ("      <NextPayload><![CDATA[").append(nextpayloads.get(i) != null ? Utilities.toCDATAString((String) nextpayloads.get(i)) : "").append("]]></NextPayload>\n");
                sb.append ("      <NextScope>").append(nextscopes.get(i) != null ? Utilities.toXMLString((String) nextscopes.get(i)) : "").append("</NextScope>\n");
                sb.append ("    </Next>\n");
            }
        }
        sb.append ("  </Notify>\n");
        sb.append ("</Sydatra>");
        return sb.toString();
    }
}
