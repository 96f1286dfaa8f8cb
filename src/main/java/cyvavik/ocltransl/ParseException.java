/*
 * Unchecked exception with a message, thrown for a non-Integer objective function.
 */
package cyvavik.ocltransl;

public class ParseException extends RuntimeException
{
	public ParseException(String message)
	{
		super(message);
	}
}
