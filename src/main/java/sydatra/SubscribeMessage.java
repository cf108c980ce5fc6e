/*
 * Builds and reads a subscription request that lists activities. addActivity trims each name and
 * collects it in a synchronized set. The message turns that set into a URL query of repeated
 * activity parameters or into a Sydatra/Subscribe XML document, and can fill the set again from a
 * parsed Subscribe element. Because the set is a HashSet, duplicates collapse and output order
 * need not match insertion order.
 */
package sydatra;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>A <i>Subscribe</i> XML Message for the Activity Host</p>
 */

public class SubscribeMessage extends AbstractMessage
{
    private Set activities;

    /**
     * Add Activity to the SubscribeMessage to be sent.
     *
     * @param activity Activity to be added to the SubscribeMessage. null or "" is treated as null
     */
    public void  addActivity(String activity)
    {
        // The set is created lazily, so every other method checks that it is not null before using
        // it.
        if (activities == null)
            activities = Collections.synchronizedSet(new HashSet());
        if (activity != null)
            activity = activity.trim();
        if ("".equals(activity))
            activity = null;
        // Example: adding " a ", "a" and "" leaves two entries, "a" and null, because trimming and
        // blank-to-null happen before the set's duplicate check.
        activities.add (activity);
    }

    void _clear()
    {
        if (activities != null)
            activities.clear();
    }

    String _getQueryString()
    {
        StringBuffer sb = new StringBuffer();
        boolean morechoices = false;
        if (activities != null)
        {
            Iterator iter = activities.iterator();
            while (iter.hasNext())
            {
                String activity = (String) iter.next();
                // The separator goes before every entry but the first, so two entries give
                // "activity=x&activity=y", and a null entry gives a bare "activity=".
                if (morechoices) sb.append ("&");
                sb.append ("activity=");
                if (activity != null)
                {
                    // An encoding failure is swallowed, leaving the parameter name with no value.
                    try { sb.append (URLEncoder.encode (activity, "UTF-8")); } catch(java.lang.Exception ex) {}
                }
                morechoices = true;
            }
        }
        return sb.toString();
    }

    String _getPathInfo() { return "/xml/subscribe.jsp"; }

    void _validate() throws Exception
    {
        if (activities != null)
        {
            Iterator iter = activities.iterator();
            while (iter.hasNext())
            {
                // A single null entry, from a blank addActivity call, fails the whole message.
                if (iter.next() == null)
                    throw new Exception ("Activity was null", true);
            }
        }
    }

    void _setXMLMessage(Element msgelement) throws Exception
    {
        NodeList activities, activity;
        if (!msgelement.getNodeName().equals("Subscribe"))
            throw new Exception("Message Element is not <Subscribe/>", true);

        // getElementsByTagName searches all depths, so Activity elements nested anywhere below
        // Subscribe are collected. Each text child is added on its own, while CDATA children are
        // ignored.
        activities = msgelement.getElementsByTagName("Activity");
        for (int i=0; i<activities.getLength(); ++i)
        {
            activity = activities.item(i).getChildNodes();
            for (int j=0; j<activity.getLength(); ++j)
            {
                if (activity.item(j).getNodeType() == Node.TEXT_NODE)
                    this.addActivity(activity.item(j).getNodeValue());
            }
        }
    }

    /**
     * Returns an XML String representation of the SubscribeMessage
     *
     * @return  XML String representation of the SubscribeMessage
     */
    public String getXMLMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append ("<Sydatra>\n");
        sb.append ("  <Subscribe>\n");
        if (activities != null)
        {
            Iterator iter = activities.iterator();
            while (iter.hasNext())
            {
                String activity = (String) iter.next();
                sb.append ("    <Activity>");
                // A null entry is written as an empty Activity element.
                sb.append(activity != null ? Utilities.toXMLString(activity) : "");
                sb.append ("</Activity>\n");
            }
        }
        sb.append ("  </Subscribe>\n");
        sb.append ("</Sydatra>");
        return sb.toString();
    }
}
