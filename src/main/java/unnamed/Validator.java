package unnamed;

/**
 * Validates email addresses and phone numbers.
 * 
 */
public class Validator {
	
	/**
	 * will validate email
	 * @param email
	 * @return success/failure
	 */
	public  static boolean isEmail(String email) {
		// Passes when '.' and '@' both occur anywhere in the string; their order is not checked.
		return email != null && email.contains(".") && email.contains("@");
	}


	/**
	 * Will validate phone number
	 * @param phoneNumber
	 * @return success/failure
	 */
	public static boolean isPhoneNumber(String phoneNumber) {
		// Only the length is checked, so any string of exactly 10 characters passes.
		return phoneNumber != null && phoneNumber.length() == 10;
	}
	
}
