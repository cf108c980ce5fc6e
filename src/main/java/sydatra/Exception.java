package sydatra;

//==============================================================================
// class Exception extends java.lang.Exception
//
// Description:
//     Internal helper Exception for easily displaying Exceptions specific
//     to our implementation.
//==============================================================================
class Exception extends java.lang.Exception
{
	//===========================================================================
	// Data
	//===========================================================================
	private java.lang.Exception  ex;
	/**
	 * This is the caller's text. It is printed by showMessage() and differs from getMessage() when
	 * a cause is given.
	 */
	private String message;
	/**
	 * When true, showMessage() ends the VM after printing.
	 */
	private boolean quit;

	//==========================================================================
	// Exception(String message, java.lang.Exception ex, boolean quit)
	//==========================================================================
	Exception(String message, java.lang.Exception ex, boolean quit)
	{
		// getMessage() returns the cause's class name and message, not the given text. The cause
		// must be non-null, because it is dereferenced here.
		super(
			ex.getClass().getName()+" --> "+ex.getMessage(),
			ex
			);
		this.ex          = ex;
		this.message = message;
		this.quit    = quit;
	}

	//===========================================================================
	// Exception(String message, boolean quit)
	//===========================================================================
	Exception(String message, boolean quit)
	{
		super(message);
		this.ex          = null;
		this.message = message;
		this.quit    = quit;
	}

	//===========================================================================
	// void showMessage(String method)
	//
	// Description:
	//     Displays a formatted message about the execution context and
	//     Exception that triggered.
	//===========================================================================
	void showMessage(String method)
	{
		System.err.println();
		System.err.println("==========<sysdebug>===========");
		// The context line is printed only for real failures. A debug note, with no cause and quit
		// false, prints just its text.
		if (ex != null || quit)
		{
			System.err.println(
				"An Exception occurred while in: "+
				method
				);
		}

		System.err.println(message);
		if (ex != null)
		{
			System.err.println(
				"Java Exception is: "+
				ex.getClass().getName()
				);
			System.err.println(
				"Java Message is: "+
				ex.getMessage()
				);
		}

		if (quit)
		{
			System.err.println("Quitting the VM");
		}
		System.err.println("==========</sysdebug>==========");

		if (quit)
		{
			// The VM exits with status 1, and the code that threw the exception never regains
			// control.
			System.exit(1);
		}
	}
}
