package id.telepon.android;

/**
 * Interface for Caller ID Lookup Providers.
 */
@com.google.inject.ImplementedBy(HttpCallerIDLookup.class)
public interface CallerIDLookup {
	
	/**
	 * Signals that a lookup found nothing, so callers never get null; it carries no message or
	 * cause.
	 */
	class NoResultException extends Exception {

		private static final long serialVersionUID = 2604974702552015288L;		
	}
	
	/**
	 * Returns the caller information object for a given phone number.
	 * 
	 * @param phoneNumber The phone number for which caller ID information should be looked up.
	 * @return The caller information object representing the phone number.
	 * @throws NoResultException if no caller information is found.
	 */
	public CallerIDResult lookup(CharSequence phoneNumber) throws NoResultException;
	
	
}
