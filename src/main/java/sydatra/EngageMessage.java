package sydatra;

import org.w3c.dom.Document;

//==============================================================================
// public class EngageMessage extends AbstractMessage
//
// Description:
//     Just gets a simple Task delegated to this client for resolution.
//==============================================================================
public class EngageMessage extends AbstractMessage
{
	//===========================================================================
	// Instance Data
	//===========================================================================
	private XMLInterface task;

	//===========================================================================
	// public XMLInterface getTask()
	//
	// Description:
	//     The task to Resolve, read from the <Engage/> element of the reply.
	//===========================================================================
	public XMLInterface getTask()
	{
		// Null until a reply is processed. It is reset on each send and by clear().
		return task;
	}

	//===========================================================================
	// Cleanup any internal data
	//===========================================================================
	void _clear()
	{
		task = null;
	}

	//===========================================================================
	// Implementations of internal methods
	//===========================================================================
	String _getQueryString()
	{
		task = null;

		// No parameters are needed, so the request carries only the credentials plus a trailing
		// "&".
		return "";
	}
	String _getPathInfo()
	{
		return "/xml/engage.jsp";
	}

	//===========================================================================
	// void _validate() throws Exception
	//
	// In this reduced case, nothing is to be checked.
	//===========================================================================
	void _validate() throws Exception
	{
		// Do Nothing
	}

	//===========================================================================
	// void _processDocument(Document document) throws Exception
	//===========================================================================
	void _processDocument(Document document) throws Exception
	{
		// Built from every reply, whatever its status code, so read getStatus() before relying on
		// the task.
		task = new XMLInterface(document.getDocumentElement(), "Engage");
	}

	//===========================================================================
	// public String getXMLMessage()
	//===========================================================================
	public String getXMLMessage()
	{
		return
			"<Sydatra>\n"+
			"  <Engage/>\n"+
			"</Sydatra>";
	}
}
