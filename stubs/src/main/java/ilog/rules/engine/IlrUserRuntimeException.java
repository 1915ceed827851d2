/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

import java.lang.reflect.Member;

/**
 * A user exception thrown in a rule: where it was thrown, the member that threw it and the
 * exception it threw.
 */
public class IlrUserRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final boolean inActions;

	private final boolean inConditions;

	private final transient Member targetMember;

	private final Throwable targetException;

	/**
	 * @param message the detail message
	 * @param inActions thrown in the actions of a rule
	 * @param inConditions thrown in the conditions of a rule
	 * @param targetMember the member that threw, or null
	 * @param targetException the exception thrown, or null
	 */
	public IlrUserRuntimeException(String message, boolean inActions, boolean inConditions,
			Member targetMember, Throwable targetException) {
		super(message);
		this.inActions = inActions;
		this.inConditions = inConditions;
		this.targetMember = targetMember;
		this.targetException = targetException;
	}

	/** @return true if thrown in the actions of a rule */
	public boolean isInActions() {
		return inActions;
	}

	/** @return true if thrown in the conditions of a rule */
	public boolean isInConditions() {
		return inConditions;
	}

	/** @return the member that threw, or null */
	public Member getTargetMember() {
		return targetMember;
	}

	/** @return the exception thrown, or null */
	public Throwable getTargetException() {
		return targetException;
	}
}
