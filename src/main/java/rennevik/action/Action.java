/*
 * Lets configs and handlers report which kind of action they carry out.
 */
package rennevik.action;

public interface Action {
	
	public abstract ActionType getActionType();

}
