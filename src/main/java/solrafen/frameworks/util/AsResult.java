package solrafen.frameworks.util;

import com.jgoodies.validation.ValidationResult;

/**
 * Wrapper around a jgoodies ValidationResult that exposes only a few of its methods
 */
public class AsResult {

	/**
	 * The wrapped result is created in the constructor, so it is never null for this class's own
	 * methods.
	 */
	private ValidationResult result;
	
	/**
	 * Empty constructor
	 */
	public AsResult() {
		
		this.result = new ValidationResult();
	}
	
    /**
     * Create error
     */
    public void addError(String pText) {
        
    	// Each call adds one message, and size counts every error and warning added.
    	result.addError(pText);
    }
    
    /**
     * Create warning
     */
    public void addWarning(String pText) {
        result.addWarning(pText);
    }
	
    /**
     * Returns the number of messages
     * 
     * @return
     */
    public int size() {
        return result.size();
    }
	/**
     * Returns the messages as text
     * 
     * @return
     */
    public String getMessagesText() {
        return result.getMessagesText();
    }
	
}
