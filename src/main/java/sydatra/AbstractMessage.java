package sydatra;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//==============================================================================
// public abstract class AbstractMessage
//
// Description:
//     This is the Base class for different kinds of Messages that can
//     be created and sent to the Sydatra Server.
//==============================================================================
public abstract class AbstractMessage
{
	/**
	 * These three fields describe the last reply only; clear() and getQueryString() null them
	 * together, and setXMLReply() and setDocument() fill them after a send.
	 */
	private XMLInterface status;
	private String       xmlreply;
	private Document     document;

	//==========================================================================
	// Constructor can only be instantiated by natives in the
	// sydatra package.
	//==========================================================================
	AbstractMessage()
	{
		// Do Nothing
	}

	//==========================================================================
	// Abstract methods that need to be implemented in each of the
	// extended classes
	//==========================================================================
	abstract String _getQueryString();
	abstract String _getPathInfo();

	//==========================================================================
	// void _clear()
	//==========================================================================
	abstract void _clear();

	//==========================================================================
	// void _validate() throws Exception
	//
	// Description:
	//     When this method finishes, it guarantees that this particular
	//     object can be safely submited to the server.
	//==========================================================================
	void _validate() throws Exception
	{
		// Only reached by subclasses that don't override it. The quit flag is true, so when the
		// sending code reports this exception, the VM exits.
		throw new Exception("AbstractMessage.validate() was called.", true);
	}

	//==========================================================================
	// void _processDocument(Document document) throws Exception
	//
	// Overridable method.
	//
	// Description:
	//     This method is called every time a new reply from the Server is
	//     received. Normally, whatever happens in here is automatically
	//     done and any new Object info is available for future read access
	//     when this method is called.
	//
	//     However, when the exctending object needs to take additional
	//     actions, such as building Data Arrays, this can be overriden in
	//     the extending objects.
	//==========================================================================
	void _processDocument(Document document) throws Exception
	{
		// Do Nothing
	}

	// void _setXMLMessage(Element) throws Exception
	//
	// Overridable method.
	//
	// Implemented by extended classes in order to allow Transformation
	// of a DOM Element into this particular Message object.
	//
	// This method is always called with the first Element found inside
	// the <Sydatra/> Document Element.
	void _setXMLMessage(Element elem) throws Exception
	{
		// The quit flag is true, so setXMLMessage() reports this and the VM exits.
		throw new Exception(
			"Message Block "+
			this.getClass().getName()+
			" doesn't support Message customization "+
			"through XML",
			true);
	}

	//==========================================================================
	// public abstract String getXMLMessage()
	//==========================================================================
	public abstract String getXMLMessage();

	//==========================================================================
	// public final String getXMLReply()
	//
	// Description:
	//     Always returns the full raw XML reply returned from the server.
	//     Returns null if there was a connection error.
	//==========================================================================
	public final String getXMLReply()
	{
		return xmlreply;
	}

	//==========================================================================
	// public XMLInterface getStatus()
	//==========================================================================
	public final XMLInterface getStatus()
	{
		return status;
	}

	//==========================================================================
	// public void clear()
	//==========================================================================
	public final void clear()
	{
		xmlreply = null;
		status = null;
		document = null;
		_clear();
	}

	//==========================================================================
	// public void setXMLMessage(String strxml)
	//==========================================================================
	public void setXMLMessage(String strxml)
	{
		// Every failure below is a package Exception with quit set, so a bad message ends the VM
		// through showMessage() instead of returning.
		try
		{
			Element elem;
			try
			{
				// ============================================================
				// Just build the DOM document.
				// ============================================================
				DocumentBuilderFactory factory =
					DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// External entities are not fetched or expanded, so parsing a message string reads
				// nothing outside that string.
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder =
					factory.newDocumentBuilder();
				Document doc =
					builder.parse(
						new InputSource(
							new StringReader(strxml)
							)
						);
				elem = doc.getDocumentElement();
			}
			catch(java.lang.Exception ex)
			{
				throw new Exception("Error parsing XML Message", ex, true);
			}

			// getNodeName() includes any namespace prefix, so the root must be exactly
			// <Sydatra>, unprefixed.
			if (
				elem == null ||
				!"Sydatra".equals(elem.getNodeName())
				)
			{
				throw new Exception(
					"Document Element is not <Sydatra/>",
					true
					);
			}

			// ================================================================
			// Find the Element inside the Document and pass it on to
			// the extending object.
			// ================================================================
			NodeList nodelist = elem.getChildNodes();
			// Text, whitespace and comment nodes before the first element are skipped. Only the
			// first element child is used, and any later siblings are ignored.
			for(int i = 0; i < nodelist.getLength(); ++i)
			{
				if (nodelist.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					// clear() runs first so that the old reply, status and subclass fields are
					// gone before the subclass reads the new element. For DataBaseMessage this
					// nulls the query until _setXMLMessage() sets it.
					clear();
					_setXMLMessage((Element)(nodelist.item(i)));
					return;
				}
			}
			throw new Exception(
				"No Message Element found inside <Sydatra/>",
				true
				);
		}
		catch(Exception ex)
		{
			ex.showMessage("setXMLMessage():\n"+strxml);
		}
	}

	//===========================================================================
	// final String info()
	//===========================================================================
	final String info()
	{
		// Returns the request in XML form. Connection prints it in debug and error output.
		return getXMLMessage();
	}

	//==========================================================================
	// final void setXMLReply(String reply)
	//==========================================================================
	final void setXMLReply(String reply)
	{
		xmlreply = reply;
	}

	//==========================================================================
	// final void setDocument(Document doc) throws Exception
	//==========================================================================
	final void setDocument(Document doc) throws Exception
	{
		document = doc;
		// The status must be set before _processDocument(), because subclasses such as
		// DataBaseMessage read getStatus() inside it.
		status = new XMLInterface(doc.getDocumentElement(), "Status");
		_processDocument(doc);
	}

	final Document getDocument()
	{
		return document;
	}

	//==========================================================================
	// final String getQueryString()
	//==========================================================================
	final String getQueryString() throws Exception
	{
		// The old reply is dropped before validation, so a failed validation or send never leaves
		// an earlier reply visible. Subclasses also clear their own results in _getQueryString().
		xmlreply = null;
		status = null;
		document = null;

		_validate();
		return _getQueryString();
	}

}
