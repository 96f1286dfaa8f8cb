package cyvavik.ocltransl;

/**
 * Thrown for a construct the translator does not handle; unchecked like ParseException.
 */
public class NotImplementedException extends RuntimeException
{
	public NotImplementedException(String message)
	{
		// The message is what ModelTranslator.main prints before exiting with status 1.
		super(message);
	}
}
