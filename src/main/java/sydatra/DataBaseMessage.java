package sydatra;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//==============================================================================
// public class DataBaseMessage extends AbstractMessage
//
// Description:
//     Allows for querying the database and retreaving its answers.
//==============================================================================
public class DataBaseMessage extends AbstractMessage
{
	//==========================================================================
	// Instance Data
	//==========================================================================
	private String query;
	/**
	 * Null until a reply with status OK and querytype Select arrives. It is cleared again on each
	 * send and by clear().
	 */
	private String[][] dataarray;

	//===========================================================================
	// public String[][] getDataArray()
	//
	// Description:
	//     This is the most convenient way to access the data from the
	//     resulting Query.
	//
	//     Data taken from the database always arrives as its string
	//     representation, so any parsing into other types is up to the
	//     caller.
	//
	//     The first row always contains the headers of the columns.
	//     Each cell is a valid value, if the value on the database was NULL,
	//     the value will instead be Java's null.
	//===========================================================================
	public String[][] getDataArray()
	{
		return dataarray;
	}

	//===========================================================================
	// private String[][] buildDataArray(Document document) throws Exception
	//===========================================================================
	private String[][] buildDataArray(Document document) throws Exception
	{
		try
		{
			// getElementsByTagName() searches the whole document in order. The first Row found is
			// taken as the header row and all others as data rows.
			NodeList  rows  = document.getElementsByTagName("Row");
			String[][] result = new String[rows.getLength()][];

			// ==================================================================
			// Get the headers
			// ==================================================================
			{
				// A reply with no Row element fails here, and the wrapping Exception exits the VM.
				NodeList headers = ((Element) rows.item(0)).getElementsByTagName("Header");

				result[0] = new String[headers.getLength()];

				for (int j = 0; j < headers.getLength(); ++j)
				{
					Node header      = headers.item(j);
					// Only the first child is read. An empty <Header/> gives null, and text split
					// over several child nodes keeps only its first part.
					Node hdrchild = header.getFirstChild();
					if (hdrchild != null)
					{
						result[0][j] = hdrchild.getNodeValue();
					}
					else
					{
						result[0][j] = null;
					}
				}
			}

			for (int i = 1; i < rows.getLength(); ++i)
			{
				// Data rows read <Data> instead of <Header>. Each row is sized by its own Data
				// count, so rows can differ in length from the header.
				NodeList  data    = ((Element) rows.item(i)).getElementsByTagName("Data");

				result[i] = new String[data.getLength()];

				for (int j = 0; j < data.getLength(); ++j)
				{
					Node item      = data.item(j);
					Node itemchild = item.getFirstChild();
					if (itemchild != null)
					{
						result[i][j] = itemchild.getNodeValue();
					}
					else
					{
						result[i][j] = null;
					}
				}
			}
			return result;

		}
		catch(java.lang.Exception ex)
		{
			throw new Exception(
				"Unable to build Data Array. "+
				"Possible implementation fault, ask the Management.",
				ex, true);
		}
	}

	//===========================================================================
	// public void setQuery(String query)
	//
	// Description:
	//     Allows for stablishing the next query text
	//===========================================================================
	public void setQuery(String query)
	{
		// ========================================================================
		// Try to make it easier to catch an error before sending it to the
		// server, if possible.
		// ========================================================================
		if (query != null)
		{
			// Trimming lets a whitespace-only query become "" and then null, so _validate()
			// rejects it. For example, "  " becomes null.
			query = query.trim();
		}

		if ("".equals(query))
		{
			query = null;
		}

		this.query = query;
	}

	//===========================================================================
	// public DataBaseMessage(String query)
	//
	// Description:
	//     Main constructor. Just gives the cpacity of setting the Query
	//     text because its needed either way.
	//===========================================================================
	public DataBaseMessage(String query)
	{
		// Goes through setQuery(), so a blank query is null and refused by _validate().
		setQuery(query);
	}

	//===========================================================================
	// public DataBaseMessage()
	//===========================================================================
	public DataBaseMessage()
	{
		this(null);
	}

	//===========================================================================
	// Cleanup any internal data
	//===========================================================================
	void _clear()
	{
		query = null;
		dataarray = null;
	}

	//===========================================================================
	// Implementations of internal methods
	//===========================================================================
	String _getQueryString()
	{
		// The previous result is dropped as the request is built, so a failed or non-Select reply
		// leaves it null.
		dataarray = null;

		// _validate() runs before this in getQueryString(), so a send always has a non-null query.
		// The "" branch is only reached by direct calls.
		return query != null?
			"query="+URLEncoder.encode(query, StandardCharsets.UTF_8):
			"";
	}
	String _getPathInfo()
	{
		return "/xml/database.jsp";
	}

	//===========================================================================
	// void _validate() throws Exception
	//
	// In this reduced case, just check for nulls.
	//===========================================================================
	void _validate() throws Exception
	{
		if (query == null)
		{
			throw new Exception("Query was null or empty", true);
		}
	}

	//===========================================================================
	// void _processDocument(Document document) throws Exception
	//===========================================================================
	void _processDocument(Document document) throws Exception
	{
		XMLInterface status = getStatus();
		// Only an OK reply of querytype Select builds the array. Any other reply leaves dataarray
		// null.
		if ("OK".equals( status.getProperty("code") ))
		{
			if ("Select".equals( status.getProperty("querytype") ))
			{
				dataarray = buildDataArray(document);
			}
		}
	}

	//===========================================================================
	// void _setXMLMessage(Element el) throws Exception
	//===========================================================================
	void _setXMLMessage(Element el) throws Exception
	{
		if (!el.getNodeName().equals("Database"))
		{
			throw new Exception("Message Element is not <Database/>", true);
		}

		// The search descends into nested elements, and exactly one <Query> anywhere below
		// <Database> is required.
		NodeList nodelist = el.getElementsByTagName("Query");
		if (nodelist.getLength() == 1)
		{
			NodeList query = nodelist.item(0).getChildNodes();
			String text = null;
			for(int i = 0; i < query.getLength(); ++i)
			{
				// Only CDATA children are read, and plain text inside <Query> is ignored. Several
				// CDATA sections are joined. With none, the query stays null from clear().
				if (query.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
				{
					text = (text != null ? text : "") + query.item(i).getNodeValue();
				}
			}
			if (text != null)
			{
				setQuery(text);
			}
		}
		else
		{
			throw new Exception(
				"setXMLMessage(): Invalid format for <Query/> tag.",
				true);
		}
	}

	//===========================================================================
	// public String getXMLMessage()
	//===========================================================================
	public String getXMLMessage()
	{
		return
			"<Sydatra>\n"+
			"  <Database>\n"+
			"    <Query><![CDATA["+(query != null?Utilities.toCDATAString(query):"")+"]]></Query>\n"+
			"  </Database>\n"+
			"</Sydatra>";
	}
}
