package sydatra;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

//==============================================================================
// public class Connection
//
// Description:
//   This is the object used in order to connect to the Server.
//==============================================================================
public class Connection
{
	//===========================================================================
	// Debug mode flag
	//===========================================================================
	private boolean debug = false;

	//===========================================================================
	// Configuration variables
	//===========================================================================
	private String        propfilename;
	/**
	 * Holds null if loading fails. That failure exits the VM in the constructor, so props is
	 * loaded on any Connection that is returned.
	 */
	private Properties    props;
	private String        baseurl;
	private String        login;
	private String        passwd;

	//==========================================================================
	// Method that just exposes the Login, nothing much.
	//==========================================================================
	public String getLogin()
	{
		return login;
	}

	//===========================================================================
	// Method that queries the configuration file for valid values
	//===========================================================================
	public String getProperty(String key, String defval)
	{
		return props.getProperty(key,defval);
	}

	//===========================================================================
	// Method that queries the configuration file for valid values
	//===========================================================================
	public String getProperty(String key)
	{
		return props.getProperty(key);
	}

	//==========================================================================
	// public Connection(String propfile)
	//
	// Main user-level constructor. Tries to detect the default property
	// block from the config file. To do this the property block is expected
	// to have a layout like this:
	//
	//     server.url
	//     server.login
	//     server.passwd
	//
	// The Connection will fail to be built if these fields are not present.
	//==========================================================================
	public Connection(String propfile)
	{
		this(propfile, null, false);
	}

	//==========================================================================
	// public Connection(String propfile, boolean debug)
	//
	// Same as above but allows for activating debug mode. Debug mode prints
	// a lot of information to stderr that is formatted such that it is never
	// confused with the server output.
	//==========================================================================
	public Connection(String propfile, boolean debug)
	{
		this(propfile, null, debug);
	}

	//==========================================================================
	// public Connection(String propfile, String ident)
	//
	// Secondary user-level constructor. Allows for sub-version selection.
	// The property block is detected in the config file. To do this
	// the property block is expected to have a layout like this:
	//
	//     server.url
	//     server_ident.login
	//     server_ident.passwd
	//
	// The Connection will fail to be built if these fields are not present.
	//==========================================================================
	public Connection(String propfile, String ident)
	{
		this(propfile, ident, false);
	}

	//==========================================================================
	// public Connection(String propfile, String ident, boolean debug)
	//
	// Same as above but allows for activating debug mode. Debug mode prints
	// a lot of information to stderr that is formatted such that it is never
	// confused with the server output.
	//==========================================================================
	public Connection(String propfile, String ident, boolean debug)
	{
		this.debug = debug;
		String pfx_login, pfx_passwd;
		// For example, ident "test" gives the keys "server_test.login" and "server_test.passwd",
		// while server.url is shared by every ident.
		pfx_login = ident == null? "server.login":"server_"+ident+".login";
		pfx_passwd = ident == null? "server.passwd":"server_"+ident+".passwd";

		// A load error or a missing property exits the VM through showMessage() with quit set. A
		// constructed Connection therefore always has non-null baseurl, login and passwd.
		try
		{
			setPropFileName(propfile);
			baseurl = props.getProperty("server.url");
			login = props.getProperty(pfx_login);
			passwd = props.getProperty(pfx_passwd);

			if (baseurl == null)
			{
				throw new Exception("Missing property server.url", true);
			}
			if (login == null)
			{
				throw new Exception("Missing property "+pfx_login, true);
			}
			if (passwd == null)
			{
				throw new Exception("Missing property "+pfx_passwd, true);
			}

			if (debug)
			{
				Exception ex = new Exception(
					"Successfully loaded property file: "+propfile,
					false);
				ex.showMessage("new Connection()");
			}
		}
		catch(Exception ex)
		{
			ex.showMessage("new Connection()");
		}
	}

	//==========================================================================
	// public void send(AbstractMessage msg, boolean block)
	//
	// When block is true, this function waits and resends the message
	// for as long as the server replies with a RETRY status, or until
	// the thread is interrupted.
	//==========================================================================
	public void send(AbstractMessage msg, boolean block)
	{
		boolean wantRetry;
		do
		{
			_send(msg);

			XMLInterface status = msg.getStatus();
			// A failed _send() exits the VM, so a status exists here. The literal-first equals
			// also tolerates a missing code.
			wantRetry = "RETRY".equals( status.getProperty("code") );

			if (wantRetry)
			{
				// 60 seconds is used when delay is missing or not an integer. For example, delay
				// "5" sleeps 5000 ms. The int product overflows above 2147483 seconds; a negative
				// or overflowed value makes sleep() throw, which is swallowed, and the message is
				// resent at once.
				int wait_seconds = 60;
				try
				{
					wait_seconds = Integer.parseInt(status.getProperty("delay"));
				}
				catch(java.lang.Exception ex)
				{
					// Do nothing. Wait for the default waiting time if
					// we couldn't get a valid value.
				}

				// With block false the message is sent once, and the RETRY status is left in
				// msg.getStatus() for the caller.
				if (block)
				{
					// An interrupt is kept on the thread and ends the wait, leaving the RETRY status
					// in msg.getStatus().
					try { Thread.sleep(1000 * wait_seconds); }
					catch(InterruptedException ex) { Thread.currentThread().interrupt(); return; }
					catch(java.lang.Exception ex) {}
				}
			}
		}
		while(block && wantRetry);
	}

	//==========================================================================
	// public void send(AbstractMessage msg)
	//
	// The behaviour of this function is blocking (it only returns when
	// it finishes execution).
	//==========================================================================
	public void send(AbstractMessage msg)
	{
		send(msg, true);
	}

	//==========================================================================
	// private void _send(AbstractMessage msg)
	//==========================================================================
	private void _send(AbstractMessage msg)
	{
		try
		{
			//==================================================================
			// Get RAW response
			//==================================================================
			String xmlresult;
			try
			{
				// ==============================================================
				// Send & recv HTTP GET message
				// ==============================================================
				String pathinfo = msg._getPathInfo();
				// The one-argument URLEncoder.encode() uses the platform default charset.
				// Credentials come first, followed by the message's own parameters.
				String querystr =
					"login="+URLEncoder.encode(login)+"&"+
					"passwd="+URLEncoder.encode(passwd);
				// The separator is always added, so a message with an empty query string, such as
				// EngageMessage, ends the URL with "&".
				querystr += "&";
				// This resets the message's reply state and runs _validate(). A validation failure
				// is a package Exception, which is rethrown below and exits the VM.
				querystr += msg.getQueryString();

				if (debug)
				{
					Exception ex = new Exception(
						"Sending message:\n"+
						msg.info(),
						false);
					ex.showMessage("Connection.send()");
				}

				// Pieces are joined with no separator. Every path info starts with "/", so
				// server.url should not end with one.
				URL url = new URL(baseurl+pathinfo+"?"+querystr);

				URLConnection con = url.openConnection();
				con.setDoOutput(false);
				con.setDoInput(true);

				//==============================================================
				// Read raw XML response from the server.
				//==============================================================
				// The reply is always decoded as UTF-8, whatever charset the server declares.
				BufferedReader br = new BufferedReader(
					new InputStreamReader(con.getInputStream(), "UTF-8"));

				StringWriter  sw = new StringWriter();
				String        str;

				// readLine() strips line terminators and every line gets "\n" back, so CRLF
				// becomes LF and the text always ends with a newline.
				while( (str = br.readLine()) != null)
				{
					sw.write(str);
					sw.write("\n");
				}
				br.close();

				xmlresult = sw.toString();
			}
			catch(Exception ex)
			{
				// Rethrow
				throw ex;
			}
			catch(java.lang.Exception ex)
			{
				// Only non-package exceptions reach this clause, because the narrower clause above
				// rethrows package Exceptions unchanged. That clause must stay first or the code
				// won't compile.
				throw new Exception("Unable to get reply from Server",ex,true);
			}
			// The raw reply is stored before parsing, so getXMLReply() holds it even when parsing
			// fails.
			msg.setXMLReply(xmlresult);

			//==================================================================
			// Build the DOM document.
			//==================================================================
			Document doc;
			try
			{
				DocumentBuilderFactory factory =
					DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder =
					factory.newDocumentBuilder();
				doc = builder.parse(new InputSource(new StringReader(xmlresult)));
			}
			catch(java.lang.Exception ex)
			{
				throw new Exception("Error parsing XML Reply",ex,true);
			}
			// Sets the status, then runs the subclass processing, which may throw and end the VM.
			msg.setDocument(doc);

			if (debug)
			{
				XMLInterface status = msg.getStatus();
				Exception ex = new Exception(
					"Got Reply with status: "+status.getProperty("code"),
					false);
				ex.showMessage("Connection.send()");
			}
		}
		catch(Exception ex)
		{
			// All exceptions thrown in this method carry quit, so any failure to send, parse or
			// process exits the VM here.
			ex.showMessage("Connection.send():\n"+msg.info());
		}
	}

	//========================================================================
	// private void setPropFileName(String filename) throws Exception
	//
	// Description:
	//     Replaces the config file name. It will always try to load this
	//     file and read its configuration. If fails to do so then it will
	//     throw an Exception.
	//==========================================================================
	private void setPropFileName(String filename) throws Exception
	{
		try
		{
			InputStream is    = new FileInputStream(filename);
			props             = new Properties();
			props.load(is);
			is.close();
			propfilename = filename;
		}
		catch( java.lang.Exception ex )
		{
			// A failed load leaves no partial Properties behind.
			props        = null;
			propfilename = null;
			throw new Exception(
					"Error Loading Property File: "+filename,
					ex, true
			);
		}
	}
}
